/*
 * Shows a scrollable upgrade-instructions screen whose OK button opens UpgradeActivity, passing on
 * the "recuperar interface lógica" extra only when it is non-empty; a header is shown only when
 * this screen was started with the Diag-update welcome extra.
 */
package com.allavan.rastherandroid;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import unnamed.BaseActivity;

public class InstructionsUpgradeActivity extends BaseActivity {

	public void onClickBtnOk(View v){
		prepareNavigation();

		Intent intent= new Intent(this, UpgradeActivity.class);

		// This reads the intent that started this screen, so the value is only relayed from one
		// screen to the next.
		String nomeInterfaceXML = getIntent().getStringExtra("recuperar interface l\u00f3gica");

		// repassa a interface logica para a proxima tela, se houver
		if(nomeInterfaceXML != null && !nomeInterfaceXML.isEmpty())
			intent.putExtra("recuperar interface l\u00f3gica", nomeInterfaceXML);

		startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_instructions_upgrade);

		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Rolagem de texto
		TextView mTextView = (TextView) this.findViewById(R.id.text_instructions_upgrade);
		mTextView.setMovementMethod(new ScrollingMovementMethod());
		
		// o header so aparece caso seja o update da versao do Diag
		TextView textViewHeader = (TextView) findViewById( R.id.header_text_instructions_upgrade); 
		// Only the presence of the extra counts: any non-null value, even an empty string, makes
		// the header visible.
		textViewHeader.setVisibility(
				getIntent().getStringExtra("Mensagem de boas vindas no update do Diag") != null ? View.VISIBLE: View.GONE
				);		
    }
	
}
