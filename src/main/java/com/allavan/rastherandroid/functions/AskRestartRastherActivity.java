/*
 * Shows a screen with two click handlers: one returns to the previous screen through the base
 * class's goBack, the other starts UpgradeActivity with a string extra whose key and value are
 * both "recuperar interface lógica".
 */
package com.allavan.rastherandroid.functions;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.allavan.rastherandroid.R;
import com.allavan.rastherandroid.UpgradeActivity;

import unnamed.BaseActivity;

public class AskRestartRastherActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ask_restart_rasther);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	public void onClickBotaoRestartRastherVoltar(View v){
		this.goBack();
	}
	
	public void onClickBotaoRecuperarInterfaceLogica(View v){
		Intent it = new Intent(AskRestartRastherActivity.this, UpgradeActivity.class);
		it.putExtra("recuperar interface lógica", "recuperar interface lógica");
		startActivity(it);
	}

}
