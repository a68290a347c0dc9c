/*
 * Runs one single-wheel suspension test over Bluetooth and returns a rounded efficiency value to
 * the caller. onCreate points the shared Bluetooth service at this activity's handler and sends
 * mpuStart. The start reply carries the device buffer size and launches a polling thread, which
 * requests a read every 10 ms once the previous reply has been handled, or after about 50 idle
 * ticks. Each read reply is split into acceleration samples that UnderCalc appends to the plotted
 * series. When UnderCalc rejects a sample after plotting has begun, status becomes PAUSED, the
 * thread sends mpuStop, and the stop reply runs calculate and starts a new capture. Capture or
 * back sets STOPED, and that stop reply finishes the activity with the result.
 */
package com.allavan.rastherandroid;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allavan.rastherandroid.controller.BluetoothService;
import com.allavan.rastherandroid.model.UnderVehicleType;
import com.allavan.rastherandroid.under.PosicaoUnderTest;
import com.allavan.rastherandroid.under.UnderCalc;
import com.allavan.rastherandroid.under.UnderCommunicationStatus;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class UnderRodaUnicaActivity extends RastherDefaultActivity {

	/** Extra com a posicao do under testada */
	public static final String POSICAO_UNDER_EXTRA = "POSICAO_UNDER_EXTRA";

	/** Extra com o valor do zeta devolvido */
	public static final String ZETA_EXTRA = "ZETA_EXTRA";

	/** Variaveis Gerais para Calculados do under */
	private double [] acc = new double[3]; /** Valores de aceleracao lidos de cada amostra */
	/**
	 * The polling thread does not advance its timeout while this is true, so a read reply still
	 * being processed is not requested again.
	 */
	private boolean calculating; /** Verd: Calculo de dados ta ativo Fals: Calculo de dados parado, pode enviar mais dados para calcular */
	/**
	 * Offset sent with each mpuRead. It advances by the entries received, modulo fifoSize: with
	 * fifoSize 1024 and index 1020, a reply of 12 entries gives 8.
	 */
	private int fifoIndex; /** Armazena a posicao da memoria de dados */
	/**
	 * Taken from the start reply. Zero makes the handler send mpuStart again instead of polling,
	 * which also keeps the modulo above from dividing by zero.
	 */
	private int fifoSize = 0; /** Tamanho total da memoria */
	/**
	 * Written by the handler on the UI thread and read in the polling thread's loop condition,
	 * hence volatile.
	 */
	private volatile UnderCommunicationStatus communicationStatus;
	private ArrayList<String> data;

	/** Variaveis de controle com o PIC do under */
	private ThreadCommunication threadCommunication; /** Thread para ler os dados */
	/**
	 * Set by the handler through setReadTrue and cleared by the polling thread just before it
	 * sends the next request.
	 */
	private boolean canRead; /** Verd: Pode ler Fals: Aguardando resposta */
	/**
	 * Once true, battery reads stop and the next sample UnderCalc rejects ends the capture.
	 */
	private boolean plot; /** Verd se comecou a plotar */
	private final int methodCalcDamp = 1; /** Metodo de calculo do zeta (1 = meia potencia) */
	private final double filterQ = 0.707; /** Define o valor de Filtro Q - Usado para o algoritmo de realizar o filtro (flat pass band, so the four passes keep the peak zeta is read from) */

	/** Variaveis dados dos testes */
	private Double zeta = Double.NaN;
	private PosicaoUnderTest posicaoUnderTest;
	private UnderVehicleType vehicleType;
	private final int startType = 3; /** Tipo usado no calculo da FFT */
	private final double timeZero = 0.05; /** Valor passado na configuracao do calculo */

	/** Variaveis do Grafico */
	private GraphicalView chartView;
	private XYMultipleSeriesDataset dataset;
	private XYSeries series;
	private XYSeries seriesFiltro;
	private XYSeries seriesFFT;
	private XYSeries seriesFiltroFFT;
	private LinearLayout chart;

	/** Variaveis da Activity View */
	private ProgressBar zetaBar;
	private TextView zetaText;
	private LinearLayout llLimites;
	private TextView tvLimZero;
	private TextView tvLimReprovado;
	private TextView tvLimAprovado;
	private TextView tvLimCem;

	/** Variaveis Gerais */
	private UnderCalc underCalc;
	private boolean returnZeta = false;
	/**
	 * Holds one entry per consecutive read reply whose button flag is 1. verifyButtonAction clears
	 * it when the flag drops.
	 */
	private List<Boolean> clickTrueList = new ArrayList<Boolean>(); /** Lista de numero de clicks do under */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The base class receives the handler as well as the Bluetooth service below.
		super.onCreate(savedInstanceState, handler);
		setContentView(R.layout.under_roda_unica);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// Canceled is the default, so leaving without a capture reports no value.
		setResult(RESULT_CANCELED);

		// The extra is an index into the enum's values, so the default 0 selects the first
		// constant.
		vehicleType = UnderVehicleType.values()[getIntent().getIntExtra("VEHICLE_TYPE_PARAM", 0)];
		RastherDefaultActivity.bluetoothService.setHandler(handler);
		RastherDefaultActivity.bluetoothService.resumeSending();

		posicaoUnderTest = (PosicaoUnderTest) getIntent().getSerializableExtra(UnderRodaUnicaActivity.POSICAO_UNDER_EXTRA);
		setTitle(getChartTitle());

		batteryTension = getIntent().getIntExtra("BATTERY_EXTRA", 0);

		underCalc = new UnderCalc();
		zetaBar = (ProgressBar) findViewById(R.id.zetaBar);
		zetaText = (TextView) findViewById(R.id.zetaText);
		chart = (LinearLayout) findViewById(R.id.chart);
		llLimites = (LinearLayout) findViewById(R.id.llLimites);
		tvLimZero = (TextView) findViewById(R.id.tvLimZero);
		tvLimReprovado = (TextView) findViewById(R.id.tvLimReprovado);
		tvLimAprovado = (TextView) findViewById(R.id.tvLimAprovado);
		tvLimCem = (TextView) findViewById(R.id.tvLimCem);

		loadGraph();
		loadLimits();
		// Started last because replies reach the handler, which uses the views, series and
		// UnderCalc set up above.
		startCommunication();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_under_roda_unica, menu);
		this.menu = menu;
		verifyBattery(batteryTension);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
		}

		return true;
	}

	private void startCommunication() {
		// Called again before every new capture, so UnderCalc gets the same configuration for each
		// run.
		underCalc.dataConfig(timeZero, 1.0);
		fifoIndex = 0;
		plot = false;
		canRead = true;
		calculating = false;
		// INIT means no polling thread runs yet. The start reply decides between polling, retrying
		// or stopping.
		this.communicationStatus = UnderCommunicationStatus.INIT;
		RastherDefaultActivity.bluetoothService.mpuStart();
	}

	/**
	 * Only changes status. The polling thread, or the start response if no thread runs yet, sends
	 * mpuStop, and the stop response finishes the activity.
	 */
	private void stopComnnunication() {
		this.communicationStatus = UnderCommunicationStatus.STOPED;
	}

	private void setZeta(int z) {
		// A negative value marks "no result". calculate passes -1 when zeta is null or NaN.
		if (z < 0) {
			zetaBar.setProgress(0);
			zetaText.setText(getString(R.string.under_none_value));
		} else {
			zetaText.setTextColor(UnderSettingsActivity.getColorSuspensao(z, vehicleType, this, sharedPreferences));
			zetaBar.setProgressDrawable(UnderSettingsActivity.getProgressStyleSuspensao(z, vehicleType, this, sharedPreferences));
			zetaBar.setProgress(z);
			zetaText.setText(String.valueOf(z));
		}
	}

	private String getChartTitle(){
		String title;

		switch (posicaoUnderTest) {
			case DIANTEIRA_ESQUERDA:
				title = getString(R.string.under_dianteira_esquerda);
				break;
			case TRASEIRA_ESQUERDA:
				title = getString(R.string.under_traseira_esquerda);
				break;
			case DIANTEIRA_DIREITA:
				title = getString(R.string.under_dianteira_direita);
				break;
			case TRASEIRA_DIREITA:
				title = getString(R.string.under_traseira_direita);
				break;
			default:
				title = getString(R.string.under_none_value);
				break;
		}
		return title;
	}

	private void loadGraph() {
		series = new XYSeries(getString(R.string.eficiencia));
		dataset = new XYMultipleSeriesDataset();
		dataset.addSeries(series);

		XYSeriesRenderer renderer = new XYSeriesRenderer();
		renderer.setLineWidth(3);
		renderer.setColor(Color.WHITE);

		XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
		mRenderer.addSeriesRenderer(renderer);
		mRenderer.setApplyBackgroundColor(true);
		mRenderer.setShowGrid(true);
		mRenderer.setBackgroundColor(Color.BLACK);
		mRenderer.setZoomButtonsVisible(false);
		mRenderer.setZoomEnabled(false, false);
		mRenderer.setPanEnabled(false, false);
		mRenderer.setPanLimits(new double[]{0, 99999999, 0, 99999999});

		chartView = ChartFactory.getLineChartView(this, dataset, mRenderer);
		chart.addView(chartView, 0);
	}

	private void loadLimits(){
		llLimites.setVisibility(View.VISIBLE);

		int limReprovado = UnderSettingsActivity.getLimSuspensaoReprovado(vehicleType, sharedPreferences);
		int limAprovado = UnderSettingsActivity.getLimSuspensaoAprovado(vehicleType, sharedPreferences);

		tvLimReprovado.setText(String.valueOf(limReprovado));
		tvLimAprovado.setText(String.valueOf(limAprovado));

		tvLimZero.setVisibility(View.VISIBLE);
		tvLimCem.setVisibility(View.VISIBLE);

		// Weights make the bands proportional to the 0–100 scale. With limits 40 and 60 the
		// weights are 40, 20, 20 and 20.
		tvLimZero.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, limReprovado));
		tvLimReprovado.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, limAprovado - limReprovado));
		tvLimAprovado.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (100 - limAprovado) / 2.0f));
		tvLimCem.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (100 - limAprovado) / 2.0f));
	}

	private void setResultAndfinish() {
		Intent intent = new Intent();
		intent.putExtra("BATTERY_EXTRA", batteryTension);
		// A result is returned only after a capture that produced a number. Back press or
		// connection loss leaves returnZeta false.
		if(returnZeta && zeta != null && !zeta.isNaN()){
			intent.putExtra(UnderRodaUnicaActivity.ZETA_EXTRA, (int) Math.round(zeta));
			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_CANCELED, intent);
		}
		finish();
	}

	private class ThreadCommunication extends Thread {
		private int timeout = 0; /** Timeout de cada leitura */
		private int timeBateria = 0; /** Contador para verificar o nivel de bateria a cada certa quantidade de tempo */

		@Override
		public void run() {
			while (communicationStatus == UnderCommunicationStatus.STARTED) {
				timeBateria++;
				// 50 ticks of 10 ms give about 500 ms before an unanswered read is sent again.
				if (!calculating)
					timeout++;

				if (canRead || timeout > 50) {
					canRead = false;
					calculating = false;
					timeout = 0;
					// About every 5 s (500 ticks) a battery read replaces the data read, but only
					// before plotting begins.
					if (timeBateria > 500 && !plot) {
						timeBateria = 0;
						RastherDefaultActivity.bluetoothService.mpuReadBattery();
					} else {
						RastherDefaultActivity.bluetoothService.mpuRead(fifoIndex);
					}
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// PAUSED and STOPED both send mpuStop. STOPED first waits up to about 500 ms for any
			// pending reply, so the stop is not mixed with an outstanding read.
			if (communicationStatus == UnderCommunicationStatus.PAUSED || communicationStatus == UnderCommunicationStatus.STOPED) {

				if (communicationStatus == UnderCommunicationStatus.STOPED) {
					timeout = 0;
					while (!canRead && timeout <= 50) {
						try {
							timeout++;
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				RastherDefaultActivity.bluetoothService.mpuStop();
			}
		}
	}

	/**
	 * Created as a field initializer, so it runs on the UI thread. After a connection loss it
	 * still goes on to parse the message.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case BluetoothService.MESSAGE_CONNECTION_LOST:
					stopComnnunication();
					setResultAndfinish();
					break;
			}

			// A null result lets the thread send its next request.
			data = RastherDefaultActivity.bluetoothService.cmd.getDataOrNull((ArrayList<String>) msg.obj);
			if (data == null) {
				setReadTrue();
			} else if (RastherDefaultActivity.bluetoothService.cmd.isMpuReadBatteryResponse(data.get(0))) {
				verifyBattery(RastherDefaultActivity.bluetoothService.cmd.get4DigitInt(data));
				setReadTrue();
			} else if (RastherDefaultActivity.bluetoothService.cmd.isMpuTestResponse(data.get(0))) {
				if (RastherDefaultActivity.bluetoothService.cmd.isMpuStartResponse(data.get(0))) {
					fifoSize = RastherDefaultActivity.bluetoothService.cmd.get4DigitInt(data);
					// Capture or back arrived before polling began. No thread exists to send the
					// stop, so it is sent here.
					if (communicationStatus == UnderCommunicationStatus.STOPED) {
						RastherDefaultActivity.bluetoothService.mpuStop();
					} else if(fifoSize == 0){
						startCommunication();
					} else {
						communicationStatus = UnderCommunicationStatus.STARTED;
						// A fresh series per capture replaces the previous plot, including the
						// filtered series calculate left in the dataset.
						series = new XYSeries(getString(R.string.eficiencia));
						dataset.clear();
						dataset.addSeries(series);

						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						threadCommunication = new ThreadCommunication();
						threadCommunication.start();
					}
				} else if (RastherDefaultActivity.bluetoothService.cmd.isMpuReadResponse(data.get(0))) {
					// Two entries are excluded from the sample data, and data.get(1) carries the
					// button flag. Each sample spans six entries, with the three accelerations
					// read at offsets 1, 3 and 5 of its group. For example, 14 entries give
					// sizeData 12, which is two samples.
					int sizeData = data.size() - 2;
					if (sizeData > 0) {
						calculating = true;
						// The flag is parsed as hex. A short press, as judged by
						// verifyButtonAction, ends the capture as if the capture button were used.
						if (verifyButtonAction(Integer.parseInt(data.get(1), 16) == 1)) {
							capturar(null);
							data = null;
							setReadTrue();
						} else {
							fifoIndex = (fifoIndex + sizeData) % fifoSize;

							for (int i = 0; i < sizeData / 6; i++) {
								acc[0] = underCalc.getDataAcc(data, 1 + i * 6);
								acc[1] = underCalc.getDataAcc(data, 3 + i * 6);
								acc[2] = underCalc.getDataAcc(data, 5 + i * 6);
								if (underCalc.dataProcess(acc, 0, series)) {
									chartView.repaint();
									if (!plot){
										plot = true;
									}
								} else if (plot) {
									communicationStatus = UnderCommunicationStatus.PAUSED;
									data = null;
									return;
								}
							}
							data = null;
							setReadTrue();
						}
					} else {
						setReadTrue();
					}
				} else if (RastherDefaultActivity.bluetoothService.cmd.isMpuStopResponse(data.get(0))) {
					// After a paused capture the result is computed and a new capture starts at
					// once. After STOPED the activity ends.
					if (communicationStatus == UnderCommunicationStatus.PAUSED) {
						calculate();
						startCommunication();
					} else if (communicationStatus == UnderCommunicationStatus.STOPED) {
						setResultAndfinish();
					}
				}
			} else {
				setReadTrue();
			}
		}
	};

	private void setReadTrue() {
		canRead = true;
	}

	/**
	 * Reports a click only when the flag falls after at most seven consecutive true replies. Three
	 * trues then a false returns true; ten trues then a false returns false. The list is cleared
	 * either way.
	 */
	private boolean verifyButtonAction(boolean add) {
		boolean clicked = false;
		int enabled = 7;

		if (add) {
			clickTrueList.add(add);
		} else if(clickTrueList.size() != 0) {
			if(clickTrueList.size() <= enabled)
				clicked = true;

			clickTrueList.clear();
		}
		return clicked;
	}

	/**
	 * Order matters. Take the FFT of the raw series to find the peak frequency, filter at twice
	 * that frequency with Q 0.707, then take the FFT of the filtered series. Zeta comes from that
	 * last FFT and is converted by efficiency. The chart then shows only the filtered series.
	 */
	private void calculate() {
		seriesFFT = underCalc.dataFFT(series, startType);
		double freq = underCalc.dataMaxFrequency(seriesFFT);
		seriesFiltro = underCalc.dataFilter(series, (2 * freq), filterQ, false);
		seriesFiltroFFT = underCalc.dataFFT(seriesFiltro, startType);
		dataset.clear();
		dataset.addSeries(seriesFiltro);
		chartView.repaint();
		zeta = underCalc.dataCalc(seriesFiltroFFT, methodCalcDamp);
		zeta = underCalc.efficiency(zeta);
		// The rounded value drives both the bar and the text, and -1 shows the "none" string.
		setZeta(zeta == null || zeta.isNaN() ? -1 : (int) Math.round(zeta.doubleValue()));
	}

	/**
	 * The View parameter lets the layout bind this as a click handler. The handler also calls it
	 * with null on a button-flag click.
	 */
	public void capturar(View view) {
		returnZeta = true;
		stopComnnunication();
	}

	@Override
	public void onBackPressed() {
		// The activity does not finish here. It ends when the stop reply reaches the handler.
		stopComnnunication();
	}
}
