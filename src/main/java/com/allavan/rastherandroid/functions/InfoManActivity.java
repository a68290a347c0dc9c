/*
 * Shows the text passed in the "Man" extra under a header built from the vehicle and system
 * extras. From there the user can go back or move on to the screen chosen by the "cameFrom" extra.
 * onCreate stores the intent extras in a field before calling loadHeader, which reads them. The OK
 * button forwards the same extras to the next screen and finishes this one, while Cancel simply
 * goes back.
 */
package com.allavan.rastherandroid.functions;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavan.rastherandroid.R;
import com.allavan.rastherandroid.RastherDefaultActivity;
import com.allavan.rastherandroid.utils.Utils;

public class InfoManActivity extends RastherDefaultActivity
{
	//--- Attributes ---//
	private Button btnCancel;
	private Button btnOk;
	/**
	 * Intent extras captured in onCreate; loadHeader depends on this being set first.
	 */
	private Bundle extras;

	/******************************************************************************************/

	//--- Override ---//
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_info);

		//start content
		extras = this.getIntent().getExtras();

		// Runs after setContentView so the header views exist, and after extras is set.
		loadHeader();

		btnCancel = (Button) findViewById(R.id.button4);
		btnOk = (Button) findViewById(R.id.button3);

		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		btnOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startNextActivity();
			}
		});

		TextView infoTxt = ((TextView)findViewById(R.id.text_center));
		infoTxt.setText(extras.getString("Man"));

	}//onCreate()
	
	/******************************************************************************************/
	
	protected void startNextActivity()
	{
		Intent intent = null;
		String cameFrom = this.getIntent().getExtras().getString("cameFrom");
		// Matching ignores case, so "ajustes" also selects ItemsActivity; "Ajustes", "Atuadores"
		// and "Programacoes" all lead to the same ItemsActivity.
		if(cameFrom.equalsIgnoreCase("Defeitos"))
		{
			intent = new Intent(this, TroubleCodesActivity.class);
		}
		else if(cameFrom.equalsIgnoreCase("Leituras"))
		{
			intent = new Intent(this, MeasuresActivity.class);
		}
		else if(cameFrom.equalsIgnoreCase("Grafica"))
		{
			intent = new Intent(this, GraphicAnalysisActivity.class);
		}
		else if(cameFrom.equalsIgnoreCase("ECU"))
		{
			intent = new Intent(this, EcuActivity.class);
		}
		else if(cameFrom.equalsIgnoreCase("Ajustes"))
		{
			intent = new Intent(this, ItemsActivity.class);
		}
		else if(cameFrom.equalsIgnoreCase("Atuadores"))
		{
			intent = new Intent(this, ItemsActivity.class);
		}
		else if(cameFrom.equalsIgnoreCase("Programacoes"))
		{
			intent = new Intent(this, ItemsActivity.class);
		}
		
		// Passes every extra on, including "cameFrom" and the header fields, so the next screen
		// can rebuild the same context.
		intent.putExtras(this.getIntent().getExtras());
		
		this.startActivity(intent);
		// Finishing removes this screen from the back stack, so Back on the next screen skips it.
		finish();
	}
	
	protected void loadHeader()
	{
		// load title section
		String module ;
		// The presence of "Function ID" decides whether "Function Name" is shown.
		if ( extras.containsKey("Function ID") )
		{
			module = extras.getString("Function Name");
		}
		else
		{
			module = "";
		}

		TextView automaker = (TextView) findViewById(R.id.txt_title_automaker);
		// With function name "F" and automaker "A" the title is "F - A"; without a function it is
		// just "A".
		String text =  String.format("%s%s",
				(!module.isEmpty() ? module + " - " : ""),
				extras.getString("Automaker Name"));
		automaker.setText(text);
		automaker.setVisibility(View.VISIBLE);

		TextView vehicle = (TextView) findViewById(R.id.txt_title_vehicle);
		vehicle.setText(extras.getString("Vehicle Name"));
		vehicle.setVisibility(View.VISIBLE);

		// Bundle.getBoolean yields false when the key is absent, so the separator and engine name
		// stay hidden by default.
		if (extras.getBoolean("Engine Flag"))
		{
			TextView separator = (TextView) findViewById(R.id.txt_separator);
			separator.setVisibility(View.VISIBLE);

			TextView engine = (TextView) findViewById(R.id.txt_title_engine);
			engine.setText(extras.getString("Engine Name"));
			engine.setVisibility(View.VISIBLE);
		}

		ImageView systemTypeImg = (ImageView) findViewById(R.id.img_title_right);
		// The right-hand header icon is decoded from the asset path held in "System Type Image
		// Path".
		systemTypeImg.setImageBitmap(Utils.getBitmapFromAssets(this, extras.getString("System Type Image Path")));
		systemTypeImg.setVisibility(View.VISIBLE);
		TextView system = (TextView) findViewById(R.id.txt_subtitle);
		system.setText(extras.getString("System Name"));
		system.setVisibility(View.VISIBLE);
		system.setVisibility(View.VISIBLE);
	}
}
