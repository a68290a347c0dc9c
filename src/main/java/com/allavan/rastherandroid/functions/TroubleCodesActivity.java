package com.allavan.rastherandroid.functions;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.allavan.rastherandroid.R;
import com.allavan.rastherandroid.choice.PositionActivity;
import com.allavan.rastherandroid.controller.BluetoothService;
import com.allavan.rastherandroid.controller.CommunicationProtocol;
import com.allavan.rastherandroid.controller.XmlReader;
import com.allavan.rastherandroid.model.CodigoDefeito;
import com.allavan.rastherandroid.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that reads, shows and erases the trouble codes stored in the ECU
 */
@SuppressLint("HandlerLeak")
public class TroubleCodesActivity extends RastherListActivity {

	/**
	 * Keys into RastherListActivity.Item, the ones CodigoDefeito reads. DTC, MSG and COND of the
	 * module XML use the same names.
	 */
	public static final String ITEM_DTC = "DTC", ITEM_MSG = "Msg", ITEM_COND = "Cond", ITEM_SYMPTOM_MAN = "Symptom Man", ITEM_STATUS = "Status";
	/**
	 * Status byte of a code reply: 00 none, 01 past, 02 intermittent, 03 present, 04 pending,
	 * 05 permanent; any other value is shown as other.
	 */
	private static final int[] STATUS = { R.string.trouble_status_none, R.string.trouble_status_past, R.string.trouble_status_intermitent,
			R.string.trouble_status_present, R.string.trouble_status_pendent, R.string.trouble_status_permanent };

	/**
	 * DTC tables searched in order: the module, the global DTC module when set, then OBDII "1511".
	 */
	private ArrayList<ArrayList<RastherListActivity.Item>> dtcTables = new ArrayList<ArrayList<RastherListActivity.Item>>();
	private ArrayList<RastherListActivity.Item> symptoms;
	private int numberOfDtc;
	/**
	 * Set by the erase reply, so the ack after it shows the result instead of asking for a code.
	 */
	private boolean isErasing, eraseSucceeded;

	/**
	 * Every reply is followed by an ack turn. The request the reply answers is told by the last
	 * message sent: the count, a code, the ack, or else the erase request.
	 */
	private final Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BluetoothService.MESSAGE_READ:
				@SuppressWarnings("unchecked")
				ArrayList<String> data = bluetoothService.cmd.getData((ArrayList<String>) msg.obj);

				switch (bluetoothService.cmd.getSentCommand(bluetoothService.getSentMessage())) {
				case CommunicationProtocol.SENT_COUNT_DTC:
					// 50 00 01 NN: NN codes are stored
					numberOfDtc = Integer.parseInt(data.get(3), 16);
					bluetoothService.cmd.sendAck();
					break;

				case CommunicationProtocol.SENT_GET_DTC:
					items.add(getDtc(data));
					communicatingIndex++;
					bluetoothService.cmd.sendAck();
					break;

				case CommunicationProtocol.SENT_ACK:
					if (isErasing) {
						isErasing = false;
						showEraseResult();
					} else {
						startCommunication(communicatingIndex);
					}
					break;

				default:
					// Reply to "10 33 00". Status 00 is erased; 20 means the ECU did not erase.
					isErasing = true;
					eraseSucceeded = data.get(1).equals("00");
					bluetoothService.cmd.sendAck();
				}
			break;

			case BluetoothService.MESSAGE_CONNECTION_LOST:
				dismissAlertDialog();
				showConnectionLost();
			break;

			case BluetoothService.MESSAGE_XML_TIME_OUT:
				restartProtocol();
			break;

			case BluetoothService.MESSAGE_PROTOCOL_RESTARTED:
				// Read the codes again from the count
				initCommunication();
			break;

			case BluetoothService.MESSAGE_SCREENLIBSTART:
				startLibStartScreens(activityContext);
			break;

			default:
				// Ignore other messages
			}
		}
	};

	/* (non-Javadoc)
	 * @see com.allavan.rastherandroid.functions.RastherListActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing the handler lets the base class route messages to it.
		super.onCreate(savedInstanceState, handler);
		setLabel(getResources().getString(R.string.trouble_codes));
		libStartScreens = false;

		String module = extras.getString("Module XML");
		String globalModule = sharedPreferences.getString("Global DTC", "65535");
		dtcTables.add(readXml(module, false));
		// "65535" means no global DTC module
		if (!globalModule.equals("65535")) {
			dtcTables.add(readXml(globalModule, false));
		}
		dtcTables.add(readXml("1511", false));
		symptoms = readXml(module, true);

		initCommunication();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_trouble_codes, menu);
		return true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean resScreenShot = true;
		switch (item.getItemId()) {
			case R.id.menu_refresh:
				initCommunication();
				break;
			case R.id.menu_erase_memory:
				eraseMemory();
				break;
			case R.id.menu_save_screenshot:
				int contagem = sharedPreferences.getInt("Print Count", 0);
				resScreenShot = Utils.getScreenShot(getApplicationContext(), listView.getRootView(), contagem);
				if (resScreenShot) {
					sharedPreferences.edit().putInt("Print Count", contagem + 1).commit();
				}
				break;
			case R.id.menu_reports:
				// Without a report, one is chosen first. onActivityResult saves once request 1
				// returns RESULT_OK.
				if(!existReport()){
					selectReport();
				}else{
					saveTroubleCodesToReport();
				}
				break;
		default:
			resScreenShot = super.onOptionsItemSelected(item);
			break;
		}
		return resScreenShot;
	}

	protected void saveTroubleCodesToReport() {
		List<CodigoDefeito> codigoDefeitoList = new ArrayList<CodigoDefeito>();
		for (RastherListActivity.Item item : items) {
			codigoDefeitoList.add(new CodigoDefeito(item));
		}

		db.insertTroubleCode(codigoDefeitoList, getReportAvaiable());

		Toast.makeText(this, getString(R.string.txt_codigos_de_defeito_inseridos), Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The base keeps the report chosen; the codes are saved into it.
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CREATE_OR_CHOOSE_REPORT_REQUEST && resultCode == RESULT_OK) {
			saveTroubleCodesToReport();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Closes the screen 600 ms after Back, as EcuActivity does, so a reply on its way still
		// reaches this handler.
		handler.postDelayed(new Runnable() {
			public void run() {
				finishActivity();
			}
		}, 600L);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Back from the start screens: the ack goes now, and its reply asks for the code again.
		if (libStartScreens) {
			libStartScreens = false;
			bluetoothService.setHandler(handler);
			bluetoothService.resumeSending();
			bluetoothService.cmd.sendAck();
		}
	}

	/* (non-Javadoc)
	 * @see com.allavan.rastherandroid.RastherDefaultActivity#finishActivity()
	 */
	@Override
	protected void finishActivity() {
		bluetoothService.pauseSending();
		super.finishActivity();
	}

	/**
	 * Reads the DTC or the DTCSymptom list of a module. A missing or unreadable module gives an
	 * empty list, so its codes are only left without text.
	 */
	private ArrayList<RastherListActivity.Item> readXml(String module, boolean symptom) {
		try {
			if (symptom) {
				return XmlReader.getXmlDataSymptom(Utils.getXmlParserFromModule(this, module), this);
			}
			return XmlReader.getXmlDataDtc(Utils.getXmlParserFromModule(this, module), this);
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<RastherListActivity.Item>();
		}
	}

	/**
	 * Parses a code reply, 50 00 LL ST Lc code... Ls symptom...: after the status ST, the item of
	 * the DtcShow screen, the ASCII code and symptom each after its length. The texts come from the
	 * first DTC table holding the code, or INFO 26 when none does; a symptom the module's
	 * DTCSymptom list numbers shows its text.
	 */
	RastherListActivity.Item getDtc(ArrayList<String> data) {
		RastherListActivity.Item item = new RastherListActivity.Item();
		int status = Integer.parseInt(data.get(3), 16);
		int length = Integer.parseInt(data.get(4), 16);
		String code = ascii(data, 5, length);
		item.addString(ITEM_DTC, code);
		item.addString(ITEM_STATUS, getString(status < STATUS.length ? STATUS[status] : R.string.trouble_status_other));
		item.addString(ITEM_MSG, getStringDB("INFO", "26", "LONG"));

		search:
		for (ArrayList<RastherListActivity.Item> table : dtcTables) {
			for (RastherListActivity.Item xmlDtc : table) {
				if (code.equalsIgnoreCase(xmlDtc.getString(ITEM_DTC))) {
					String msg = getStringDB("DTC", xmlDtc.getString(ITEM_MSG), "LONG");
					if (!msg.equals("")) {
						item.addString(ITEM_MSG, msg);
					}
					item.addString(ITEM_COND, getStringDB("CONDDTC", xmlDtc.getString(ITEM_COND), "LONG"));
					break search;
				}
			}
		}

		String symptomNumber = ascii(data, 6 + length, Integer.parseInt(data.get(5 + length), 16));
		item.addString(ITEM_SYMPTOM_MAN, symptomNumber);
		for (RastherListActivity.Item symptom : symptoms) {
			if (symptomNumber.equals(symptom.getString("Symptom Number"))) {
				item.addString(ITEM_SYMPTOM_MAN, symptom.getString(ITEM_SYMPTOM_MAN));
				break;
			}
		}
		return item;
	}

	/**
	 * The characters of length hex bytes from index from.
	 */
	private static String ascii(ArrayList<String> data, int from, int length) {
		String text = "";
		for (int i = 0; i < length; i++) {
			text += (char) Integer.parseInt(data.get(from + i), 16);
		}
		return text;
	}

	/**
	 * No next window for this screen
	 */
	protected void startNextActivity(int position) {
		/** Not necessary */
	}

	/**
	 * Shows each code as the report stores it: code, status, message with condition, symptom.
	 */
	protected void makeListItemChanges(View v, RastherListActivity.Item item, int position) {
		CodigoDefeito codigoDefeito = new CodigoDefeito(item);
		((TextView) v.findViewById(R.id.row_type3_defect)).setText(codigoDefeito.getCodigo());
		((TextView) v.findViewById(R.id.row_type3_presente)).setText(codigoDefeito.getStatus());
		((TextView) v.findViewById(R.id.row_type1_txt)).setText(codigoDefeito.getDescricao());
		((TextView) v.findViewById(R.id.row_type2_txt)).setText(codigoDefeito.getSintoma());
	}

	/**
	 * Asks the number of codes, "10 31 00", after 500 ms off the UI thread as EcuActivity does.
	 */
	private void initCommunication() {
		// A new list, so the one shown stays untouched until the new one is complete.
		items = new ArrayList<RastherListActivity.Item>();
		communicatingIndex = 0;
		numberOfDtc = 0;
		isErasing = false;
		showDialog();
		final ArrayList<String> message = Utils.createMessageFromString("10 31 00");
		Thread thread = new Thread() {
		    public void run() {
		        try {
		            sleep(500);
		            bluetoothService.setHandler(handler);
		            bluetoothService.resumeSending();
		    		bluetoothService.write(message);

		        } catch (Exception e) {
		            e.printStackTrace();
		        }
		    }
		};
		thread.start();
	}

	/**
	 * Asks code number index, "10 32 01 II" with the index in hex, or shows the list once all are
	 * read.
	 */
	private void startCommunication(int index) {
		if (index >= numberOfDtc) {
			if (items.isEmpty()) {
				RastherListActivity.Item item = new RastherListActivity.Item();
				item.addString(ITEM_MSG, getResources().getString(R.string.no_troubles_found));
				items.add(item);
			}
			dismissDialog();
			startListView(R.id.listview, R.layout.row_type3);
		} else {
			String aux = Integer.toHexString(index).toUpperCase();
			if (aux.length() == 1) {
				aux = "0" + aux;
			}
			bluetoothService.write(Utils.createMessageFromString("10 32 01 " + aux));
		}
	}

	/**
	 * After confirmation sends "10 33 00", as DiagnosticActivity.eraseMemory does.
	 */
	private void eraseMemory() {
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
		myAlertDialog.setTitle(getResources().getString(R.string.erase_memory));
		myAlertDialog.setMessage(getResources().getString(R.string.erase_memory_question));
		myAlertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				showDialog();
				bluetoothService.setHandler(handler);
				bluetoothService.resumeSending();
				bluetoothService.write(Utils.createMessageFromString("10 33 00"));
			}});
		myAlertDialog.setNegativeButton(getResources().getString(R.string.cancel), null);
		myAlertDialog.show();
	}

	/**
	 * Tells whether the codes were erased; OK reads them again.
	 */
	private void showEraseResult() {
		dismissDialog();
		alertDialog = Utils.showMessagePopUp(getResources().getString(R.string.erase_memory),
				getResources().getString(eraseSucceeded ? R.string.dtc_sucess : R.string.dtc_error), this,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						initCommunication();
					}
				});
		alertDialog.show();
	}

	/**
	 * Method to restart protocol after error.
	 */
	private void restartProtocol() {
		// OK
		DialogInterface.OnClickListener onClickListenerPositive = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				// Disconnected from vehicle, restart password communication
				showDialog();
				bluetoothService.resumeSending();
				bluetoothService.handleError5000Message(false);
			}
		};

		// Cancel
		DialogInterface.OnClickListener onClickListenerNegative = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				backToPosition();
			}
		};

		dismissDialog();

		alertDialog = Utils.showRetryPopUp(getResources().getString(R.string.error_popup_title), getResources().getString(R.string.try_again), this,
				onClickListenerPositive, onClickListenerNegative);

		alertDialog.show();
	}

	/**
	 * Method to return to Vehicle Position activity.
	 */
	private void backToPosition() {
		Intent intent = new Intent(this, PositionActivity.class);
		intent.putExtras(extras);
		// CLEAR_TOP returns to an existing PositionActivity and drops the activities above it,
		// this one included.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
}
