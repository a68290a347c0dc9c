/*
 * Holds a named graph image with its id and date-time. It is loaded either from a database row or,
 * by name only, from a list item's "Message value". Rows store the image as compressed bytes,
 * which the cursor constructor decodes into a Bitmap and toContentValues encodes again.
 */
package com.allavan.rastherandroid.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.allavan.rastherandroid.functions.RastherListActivity;
import com.allavan.rastherandroid.utils.ExcludeFromJson;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

public class Grafico implements Serializable {

	private static final long serialVersionUID = 5793015618874847032L;

	private long id;
	private String nome;

	@ExcludeFromJson
	private Bitmap bitmap;
	private String dataHora;
	
	public Grafico(){
	}
	
	public Grafico(RastherListActivity.Item item){
		this.nome = item.getString("Message value");
	}
	
	public Grafico(Cursor cursor){
		// The stored blob is decoded at once, so every loaded row keeps a full Bitmap in memory.
		byte[] imgByte = cursor.getBlob(cursor.getColumnIndex("GRAPHICS_IMG"));
		this.id = cursor.getLong(cursor.getColumnIndex("GRAPHICS_ID"));
		this.nome = cursor.getString(cursor.getColumnIndex("GRAPHICS_NOME"));
		this.bitmap = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);
		this.dataHora = cursor.getString(cursor.getColumnIndex("GRAPHICS_DATAHORA"));
	}
	
	//Usado para salvar ou atualizar no banco de dados
	public ContentValues toContentValues() {
		// Objects built from a list item have no bitmap, so one must be set before saving. It is
		// re-encoded as JPEG at quality 50, so each load-and-save cycle loses some detail.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
		byte[] img = stream.toByteArray();
	
		ContentValues values = new ContentValues();
		values.put("GRAPHICS_NOME", this.nome);
		values.put("GRAPHICS_IMG", img);
		values.put("GRAPHICS_DATAHORA", this.dataHora);
		
		return values;
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public String getDataHora() {
		return dataHora;
	}

	public void setDataHora(String dataHora) {
		this.dataHora = dataHora;
	}
}
