/*
 * Shows the vehicle selection passed in through intent extras: the make image loaded from assets
 * at imgFilePath, the vehicle name, the engine name when tem_motor is true, and the tps name. It
 * then opens a warning dialog. OK only closes the dialog, while Cancel finishes the activity.
 * Opening and leaving the screen use slide animations.
 */
package com.allavan.rastherandroid.functions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavan.rastherandroid.R;
import com.allavan.rastherandroid.utils.Utils;

import java.io.IOException;

public class ActuatorsActivity extends Activity
{
	private String monnome, monid, veiid, veinome, motnome, motid, tpsnome, tpsid, sisid, sisnome, conid, connome, imgFilePath;
	private boolean tem_motor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.push_left_in,  R.anim.push_left_out);
		setContentView(R.layout.activity_actuators);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		//Recover the variables passed
		Bundle extras = getIntent().getExtras();
		// Callers must supply these extras, since getExtras() returns null when the intent carries
		// none.
		monnome = extras.getString("montadora_nome");
		monid = extras.getString("montadora_id");
		veiid = extras.getString("veiculo_id");
		veinome = extras.getString("veiculo_nome");
		imgFilePath = extras.getString("imgFilePath");
		tem_motor = extras.getBoolean("tem_motor");
		
		tpsid = extras.getString("tps_id");
		tpsnome = extras.getString("tps_nome");
		sisid = extras.getString("sis_id");
		sisnome = extras.getString("sis_nome");
		conid = extras.getString("con_id");
		connome = extras.getString("con_nome");
		
		if(tem_motor)
		{
			// The motor extras are read only when tem_motor is set, and otherwise motnome stays
			// null. The label at 397 is then hidden rather than filled.
			motid = extras.getString("motor_id");
			motnome = extras.getString("motor_nome");
		}
		
		ImageView img = (ImageView)findViewById(R.id.img_montadora_escolhida);
		 try {
			// The asset stream for imgFilePath is passed to Utils.decodeAndClose. If opening it
			// throws IOException, only the stack trace is printed and the image view keeps its
			// layout content.
			img.setImageBitmap(Utils.decodeAndClose(getResources().getAssets().open(imgFilePath)));
		} catch (IOException e) {
			e.printStackTrace();
		}
		 
		TextView vei_escolhido = (TextView)findViewById(R.id.motor_vei_escolhido);
		vei_escolhido.setText(veinome);
	
		TextView motor_escolhido = (TextView)findViewById(R.id.tps_motor_escolhido);
		if(tem_motor)
			motor_escolhido.setText(motnome);
		else
			motor_escolhido.setVisibility(View.GONE);
		
		TextView tps_escolhido = (TextView)findViewById(R.id.sistema_tps_escolhido);		
		tps_escolhido.setText(tpsnome);
		
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
		myAlertDialog.setTitle(getResources().getString(R.string.warning));
		myAlertDialog.setMessage(getResources().getString(R.string.actuators_warning));
		// The empty listener means OK just dismisses the dialog and leaves the screen open.
		myAlertDialog.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		myAlertDialog.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface arg0, int arg1) {
				// Cancel closes this screen and returns to whichever activity launched it.
				finish();
			}
		});
		myAlertDialog.show();
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		// Applies the right-slide pair while leaving, mirroring the left-slide pair used in
		// onCreate.
		overridePendingTransition(R.anim.push_right_in,  R.anim.push_right_out);
	}
}
