/*
 * Lets the user choose a vehicle type, or reopen the last report with suspension data, before
 * opening the results screen, and keeps the battery indicator updated meanwhile. onResume loads
 * the latest such report from the database, shows its plate, and starts a thread that sends
 * mpuReadBattery about every 5 s. The handler passes battery replies to verifyBattery. Leaving for
 * another screen clears runThread so the thread exits, and the next onResume starts a new one.
 */
package com.allavan.rastherandroid;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allavan.rastherandroid.controller.BluetoothService;
import com.allavan.rastherandroid.db.DataBaseAdapter;
import com.allavan.rastherandroid.model.Relatorio;
import com.allavan.rastherandroid.model.UnderVehicleType;

import java.util.ArrayList;

public class UnderSelectTestActivity extends RastherDefaultActivity {

	/** Variaveis de controle de dados */
	private Relatorio relatorioAnterior;

	/** Variaveis da activity de controle */
	private boolean sendUnderStop = false;

	/**Variaveis da Activity de View */
	private TextView tvVeiculoAnterior;
	private LinearLayout linearLayoutVeiculoAnterior;

	/** Conexao com base de dados do sistemas */
	private DataBaseAdapter db;

	/** Variaveis do runnable da comunicacao */
	private volatile ThreadCommunication threadCommunication;
	/** Flag para controle da thread de comunicacao */
	private volatile boolean runThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.under_select_test);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		linearLayoutVeiculoAnterior = (LinearLayout) findViewById(R.id.veiculoAnterior);
		tvVeiculoAnterior = (TextView) findViewById(R.id.tvVeiculoAnterior);

		db = new DataBaseAdapter(this);
		db.open(DataBaseAdapter.DB_INDEX_REPORTS);
	}

	@Override
	protected void onResume() {
		// Reloaded on every resume, so a report saved by a test screen shows up on return.
		relatorioAnterior = db.getLastReportWithUnder();

		if(relatorioAnterior != null){
			linearLayoutVeiculoAnterior.setVisibility(View.VISIBLE);
			tvVeiculoAnterior.setText(new StringBuilder(getString(R.string.under_veiculo_anterior)).append(" : ").append(relatorioAnterior.getPlaca()).toString());
		}

		// A new thread is started on each resume because onPause ends the previous one.
		startCommunication();

		super.onResume();
	}

	@Override
	protected void onPause() {
		runThread = false;
		super.onPause();
	}

	private void startCommunication(){
		RastherDefaultActivity.bluetoothService.setHandler(handler);
		RastherDefaultActivity.bluetoothService.resumeSending();
		runThread = true;
		threadCommunication = new ThreadCommunication();
		threadCommunication.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_under_select_test, menu);
		this.menu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.settings:
				runThread = false;
				Intent intent = new Intent(this, UnderSettingsActivity.class);
				startActivity(intent);
				break;
		}

		return true;
	}

	/** Botao passeio selecionado */
	public void passeioSelected(View view) {
		startTest(UnderVehicleType.PASSEIO);
	}

	/** Botao utilitario selecionado */
	public void utilitarioSelected(View view) {
		startTest(UnderVehicleType.UTILITARIO);
	}

	/** Botao esportivo selecionado */
	public void esportivoSelected(View view) {
		startTest(UnderVehicleType.ESPORTIVO);
	}

	/** Botao anterior selecionado */
	public void anteriorSelected(View view) {
		startTest(relatorioAnterior);
	}

	@Override
	public void onBackPressed() {
		runThread = false;

		// The stop is sent only after a test was launched and while the connection state is
		// nonzero.
		if(sendUnderStop && RastherDefaultActivity.bluetoothService.getConnectionState() != 0){
			RastherDefaultActivity.bluetoothService.stopCommunicationToUnder();
		}

		super.onBackPressed();
	}

	public void inspecaoVisualAnteriorSelected(View view) {
		Intent intent = new Intent(this, UnderVisualInspection.class);
		intent.putExtra("REPORT_PARAM", relatorioAnterior);
		runThread = false;
		startActivity(intent);
	}

	private void startTest(UnderVehicleType vehicleType) {
		Intent intent = new Intent(this, UnderResultadosActivity.class);
		intent.putExtra("VEHICLE_TYPE_PARAM", vehicleType.value);
		intent.putExtra("BATTERY_EXTRA", batteryTension);
		runThread = false;
		startActivity(intent);
		sendUnderStop = true;
	}

	private void startTest(Relatorio relatorio) {
		Intent intent = new Intent(this, UnderResultadosActivity.class);
		intent.putExtra("REPORT_PARAM", relatorio);
		intent.putExtra("BATTERY_EXTRA", batteryTension);
		runThread = false;
		startActivity(intent);
		sendUnderStop = true;
	}

	private final Handler handler = new Handler() {
		private ArrayList<String> data;

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				// Connection loss goes through the back path, which stops the thread and leaves
				// the screen.
				case BluetoothService.MESSAGE_CONNECTION_LOST:
					onBackPressed();
					break;
			}

			data = RastherDefaultActivity.bluetoothService.cmd.getDataOrNull((ArrayList<String>) msg.obj);
			if (data != null && RastherDefaultActivity.bluetoothService.cmd.isMpuReadBatteryResponse(data.get(0))) {
				verifyBattery(RastherDefaultActivity.bluetoothService.cmd.get4DigitInt(data));
			}
		}
	};

	private class ThreadCommunication extends Thread {
		/**
		 * Starting at 200 makes the first pass exceed the limit, so battery is read at once. After
		 * that a read comes every 201 ticks of 25 ms, about 5 s.
		 */
		private int timeBateria = 200;

		@Override
		public void run() {
			// Comparing with the field makes an older thread exit once a newer one replaces it,
			// even if runThread was set true again in the meantime.
			while (runThread && threadCommunication == this) {
				timeBateria++;
				// Serve para verificar o nivel de bateria
				if(timeBateria > 200){
					timeBateria = 0;
					RastherDefaultActivity.bluetoothService.mpuReadBattery();
				}
				try {
					Thread.sleep(25);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
