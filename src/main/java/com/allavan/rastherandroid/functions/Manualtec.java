/*
 * Opens the ListaSensores activity from the bradedex library for a given file, passing "dir_edat"
 * as "disk" and the file path as "file_edat" through the stored context.
 */
package com.allavan.rastherandroid.functions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import br.com.bradedex.manualtec.ListaSensores;

import com.allavan.rastherandroid.utils.Logger;

public class Manualtec
{
	private Context context;
	
	public Manualtec(Context context)
	{
		this.context = context;		
	}
	
	public void open(String pathFile)
	{
		Intent listaSensores = new Intent(this.context, ListaSensores.class);
		Bundle params = new Bundle();
				
		// The directory key is fixed to "disk"; only the file path varies.
		params.putString("dir_edat", "disk");
		params.putString("file_edat", pathFile);

		Logger.d("Manualtec Params::", params.getString("dir_edat") + "/" + params.getString("file_edat"));
		
		listaSensores.putExtras(params);
		this.context.startActivity(listaSensores);
	}
}
