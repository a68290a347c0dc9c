/*
 * Shows the chosen automaker image, the vehicle, the engine and the system type name taken from
 * the intent extras, and opens a warning dialog as the screen appears. OK only dismisses the
 * dialog, while Cancel finishes the activity. Engine id and name are read only when "tem_motor" is
 * true; otherwise the engine view is hidden. Slide animations are set when the screen opens and
 * again in onPause.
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

public class ProgrammingActivity extends Activity
{
	private String monid;
	private String monnome;
	private String veinome;
	private String veiid;
	private String motnome;
	private String motid;
	private String tpsnome;
	private String tpsid;
	private String sisnome;
	private String sisid;
	private String connome;
	private String conid;
	private String imgFilePath;
	/**
	 * Set from the "tem_motor" extra; it controls both reading and showing the engine fields.
	 */
	private boolean tem_motor;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Slide-left animation for entering this screen.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

		setContentView(R.layout.activity_programming);
		this.getActionBar().setDisplayHomeAsUpEnabled(true);

		Bundle extras = this.getIntent().getExtras();		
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
		
		if ( tem_motor )
		{
			motid = extras.getString("motor_id");
			motnome = extras.getString("motor_nome");
		}
		
		ImageView img = (ImageView) findViewById(R.id.img_montadora_escolhida);		
		try
		{
			// The bitmap is read from the asset path in "imgFilePath"; on IOException only the
			// stack trace is printed and the image view keeps its layout content.
			img.setImageBitmap(Utils.decodeAndClose(getResources().getAssets().open(imgFilePath)));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		TextView vei_escolhido = (TextView) findViewById(R.id.motor_vei_escolhido);
		vei_escolhido.setText(veinome);

		TextView motor_escolhido = (TextView) findViewById(R.id.tps_motor_escolhido);
		if ( tem_motor )
		{
			motor_escolhido.setText(motnome);
		}
		else
		{
			// GONE removes the engine line from the layout instead of leaving a blank gap.
			motor_escolhido.setVisibility(View.GONE);
		}
		
		TextView tps_escolhido = (TextView) findViewById(R.id.sistema_tps_escolhido);
		tps_escolhido.setText(tpsnome);
		
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
		
		myAlertDialog.setTitle(getResources().getString(R.string.warning));
		myAlertDialog.setMessage(getResources().getString(R.string.programming_warning));
		// The empty listener means OK only dismisses the dialog, leaving the screen open.
		myAlertDialog.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener()
	    {
	    	@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
			}
	    });
	    
		myAlertDialog.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				ProgrammingActivity.this.finish();
			}
	    });
		
	    // The warning appears each time onCreate runs, before the user can act on the screen.
	    myAlertDialog.show();
	}
	
	/**********************************************************************************************/

	@Override
	protected void onPause()
	{
		super.onPause();
		// Sets the slide-right transition whenever the screen pauses, including when it is left.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
}
