/*
 * Shows live measures from a Bluetooth-connected module as horizontal bar graphs, two or four rows
 * per screen. The user can reorder them, pick up to two for full graphs, or save chosen values to
 * a report. onCreate reads the module's measure list from XML on a background task, then
 * startCommunicating asks the device which entries it supports. The Handler then runs a
 * data-frame/ack state machine that tells the device which rows are visible and keeps polling
 * their values. Pausing only changes the state, so the exchange stops when the next ack finds
 * nothing to send.
 */
package com.allavan.rastherandroid.functions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.allavan.rastherandroid.R;
import com.allavan.rastherandroid.SettingsActivity;
import com.allavan.rastherandroid.choice.PositionActivity;
import com.allavan.rastherandroid.controller.BluetoothService;
import com.allavan.rastherandroid.controller.XmlReader;
import com.allavan.rastherandroid.utils.Logger;
import com.allavan.rastherandroid.utils.Utils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class GraphicAnalysisActivity extends RastherListMeasuresActivity {
	
	/**
	 * Protocol states. START waits for the supported list. SET_VISIBLE waits for the ack to the
	 * visible-rows command. GET_VALUE polls values. PAUSED sends nothing after the next ack.
	 * FINISH closes the screen on the next ack. REPORT switches the device to the rows ticked for
	 * a report.
	 */
	private static final int STATE_START = 0;
	private static final int STATE_SET_VISIBLE = 1;
	private static final int STATE_GET_VALUE = 2;
	private static final int STATE_PAUSED = 3;
	private static final int STATE_FINISH = 4;
	private static final int STATE_REPORT = 5;
	/**
	 * Current protocol state. Lifecycle callbacks, menu actions and the handler all change it, and
	 * the handler reads it on every ack and every data frame.
	 */
	private int state;
	
	private static final String TYPE_ANALOGIC = "Analogic";
	private static final String TYPE_DIGITAL = "Digital";
	
	private Thread timeOutThread;
	/**
	 * Scroll position and row count sent with the last set-visible command. The GET_VALUE ack
	 * compares them with the live values to decide whether the device needs a new row list.
	 */
	private int lastFirstVisible;
	private int lastItemsShown;
	/**
	 * Positions in allItemsFromXml that the device reported as supported. After fillSupported it
	 * keeps only entries with the graph flag, in the same order as items.
	 */
	private ArrayList<Integer> supportedList;
	private Menu menu;
	/**
	 * Every measure described by the module XML, in file order. The device refers to measures by
	 * their position in this list.
	 */
	private ArrayList<Item> allItemsFromXml;
	/**
	 * Keeps the finish timeout loop in onBackPressed alive; finishActivity clears it.
	 */
	private boolean threadRunning;
	/**
	 * UI modes. makeListItemChanges draws selection rows while any of the first three is set, and
	 * onBackPressed and the OK button test them in this order.
	 */
	private boolean isOrdering = false;
	private boolean isChoosingGraphs = false;
	private boolean isChoosingToReport = false;
	/**
	 * Set when the user confirms a report selection. Together with the back-pressed flag below, it
	 * tells the PAUSED ack whether to save the values or just leave report mode.
	 */
	private boolean hasChosenToReport = false;
	private boolean isChoosingToReportBackPressed = false;
	
	/**
	 * Uptime in milliseconds when the finish timeout loop started.
	 */
	private long initFinishTimeOut;
	/**
	 * Alternates with each read. False means the next frame is data from the device; true means it
	 * is the ack for the last command sent.
	 */
	private boolean isReceivingAck;
	private boolean tryAgain;
	
	/**
	 * Rows offered in the graph picker, each a separate Item built from the one in items. Their
	 * "Man" boolean records which measures the user ticked.
	 */
	private ArrayList<Item> itemsAnalogic;
	
	/**
	 * Created with the activity, so it runs on the main thread and receives frames and events from
	 * BluetoothService.
	 */
	private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
	            case BluetoothService.MESSAGE_READ:
	            	@SuppressWarnings("unchecked")
					ArrayList<String> receivedMessage = (ArrayList<String>) msg.obj;
	            	// Ack branch: clear the flag so the next read is taken as data, then send
	            	// whatever the current state calls for next.
	            	if(isReceivingAck) {
						isReceivingAck = false;
						switch (state) {
						// The supported list has been shown, so the visible rows go out next.
						case STATE_START:
							state = STATE_SET_VISIBLE;
							sendSetVisible();
							break;
						// The device accepted the row list, so value polling starts.
						case STATE_SET_VISIBLE:
							state = STATE_GET_VALUE;
							sendGetValue();
							break;
						// If the user scrolled, or switched between two and four rows, since the
						// last row list, that list is sent again before polling. Otherwise another
						// poll goes out, which keeps values refreshing for as long as acks keep
						// arriving.
						case STATE_GET_VALUE:
							if (lastItemsShown == nOfItemsShown && lastFirstVisible == (firstVisible)) {
								sendGetValue();
							} else {
								state = STATE_SET_VISIBLE;
								sendSetVisible();
							}
							break;
						// No command is sent here, so the exchange stops. Only the report flow
						// acts. After a confirmed selection it either saves into an existing
						// report or asks the user to pick one. After back it just leaves report
						// mode, which restarts polling.
						case STATE_PAUSED:
							if(isChoosingToReport) {
								if(hasChosenToReport && !isChoosingToReportBackPressed) {
									hideWaitAlertDialog();
									if(!existReport()) {
										selectReport();
									}
									else {
										saveMeasuresToReport();
										returnFromReport();
									}
								}
								else {
									returnFromReport();									
								}
							}
							break;
						// The ack that follows a back press closes the screen; the timeout thread
						// covers the case where no ack comes.
						case STATE_FINISH:
							finishActivity();
							break;
						// Switches the device to the rows ticked for the report. The SET_VISIBLE
						// ack then starts polling them while a wait dialog is shown.
						case STATE_REPORT:
							state = STATE_SET_VISIBLE;
							sendSetVisibleToReport();
							showWaitAlertDialog();
							break;
						}
						break;
	            	} else {
		            	isReceivingAck = true;
	            	if(receivedMessage.size() > 4) {
		            	switch (state) {
						// The reply to 10 21 00 lists the supported indexes. The rows are built
						// and the progress dialog closed before the frame is acknowledged.
						case STATE_START:
							supportedList = getSupported(bluetoothService.cmd.getData(receivedMessage));
							fillSupported();
							dismissDialog();
							customAdapter.notifyDataSetChanged();
							bluetoothService.cmd.sendAck();
							break;
						case STATE_SET_VISIBLE:
							bluetoothService.cmd.sendAck();
							break;
						// A value frame updates one row, and the list is redrawn so its bar
						// follows.
						case STATE_GET_VALUE:
							setNewMeasure(bluetoothService.cmd.getData(receivedMessage));
							customAdapter.notifyDataSetChanged();
							bluetoothService.cmd.sendAck();
							break;
						// In these states the frame carries nothing this screen uses, but it is
						// still acknowledged so the device completes the exchange.
						case STATE_PAUSED:
							bluetoothService.cmd.sendAck();
							break;
						case STATE_FINISH:
							bluetoothService.cmd.sendAck();
							break;
						case STATE_REPORT:
							bluetoothService.cmd.sendAck();
							break;
						default:
							break;
		            	}
		            	break;
	            	}
	            	// Short frame: sending stops and a generic communication error is shown whose
	            	// OK closes the activity.
	            	pauseCommunication();
	            	showErrorPopUp("--");
	                break;
					}
	            // The link dropped: any open alert is dismissed before the connection-lost notice
	            // is shown.
	            case BluetoothService.MESSAGE_CONNECTION_LOST:
	            	dismissAlertDialog();
	            	showConnectionLost();
	                break;
	            // The device stopped answering; the user is asked whether to restart the protocol.
	            case BluetoothService.MESSAGE_XML_TIME_OUT:
	            	restartProtocol();
	            	break;
	            // After a protocol restart the next read is a data frame again, so the ack flag is
	            // reset before the supported list is requested.
	            case BluetoothService.MESSAGE_PROTOCOL_RESTARTED:
	            	isReceivingAck = false;
					startCommunicating();
	            	break;
	            case BluetoothService.MESSAGE_SCREENLIBSTART:
					startLibStartScreens(activityContext);
					break;
            }
        }
    };

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, handler, false);
		// START makes the first data frame be read as the supported list.
		state = STATE_START;
		
		setLabel(getResources().getString(R.string.bar_graphs));
		
		tryAgain = true;
		isReceivingAck = false;
		threadRunning = true;
		// Empty until readXml fills it. startCommunicating only runs after that task, so the
		// supported indexes are checked against the filled list.
		allItemsFromXml = new ArrayList<Item>();
		
		items = new ArrayList<Item>();
		itemsAnalogic = new ArrayList<Item>();
		
		// The progress dialog stays up until the supported list has arrived.
		showDialog();
		
		// XML parsing and database lookups run off the main thread; onPostExecute then starts the
		// protocol.
		new readXml().execute(this);
	}
    
    @Override
    public void onBackPressed() {
        // Back leaves the current selection mode first; only from the plain list does it close the
        // activity.
        if(isOrdering) {
        	returnFromOrder();
        }
        else if(isChoosingGraphs) {
        	returnFromGraphs();
        }
        else if(isChoosingToReport) {
        	// Pausing lets the next ack reach the PAUSED case, which sees this flag and leaves
        	// report mode without saving.
        	isChoosingToReportBackPressed = true;
        	pauseCommunication();
        }
        else {
        	// FINISH makes the next ack close the screen. The thread below closes it anyway if
        	// that ack is late.
        	state = STATE_FINISH;
	        timeOutThread = new Thread() {
				public void run() {
					
					initFinishTimeOut = SystemClock.uptimeMillis();
					
					// The check runs every 600 ms. The first check, right after start, is under
					// 500 ms, so a timeout close comes about 600 ms after back. The loop ends once
					// finishActivity clears threadRunning, whichever path called it.
					while(threadRunning) {
						if(SystemClock.uptimeMillis() > initFinishTimeOut + 500) {
							Logger.d("MensagensBluetooth", "Time Out bar Graphs");
							finishActivity();
						}
						
						try {
							sleep(600);
						} catch(InterruptedException e) { 
							e.printStackTrace();
						}
					}
				}
			};
			
			timeOutThread.start();
        }
    }
	
	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen closes the graph picker, which calls restartCommunication; the state
		// test below then sets the pause.
		if(isChoosingGraphs) {
			returnFromGraphs();
		}
		
		// Only active polling states are paused. PAUSED, FINISH and REPORT are left unchanged.
		if(state==STATE_START || state==STATE_SET_VISIBLE || state==STATE_GET_VALUE) {
			pauseCommunication();
		}
	};
	
	@Override
	protected void onStart() {
		super.onStart();
		// Resumes after a pause or after the lib start screens. The handler is set on
		// bluetoothService again before the row list goes out, so the reply comes back to this
		// screen.
		if(state==STATE_PAUSED || libStartScreens) {
			libStartScreens = false;
			bluetoothService.setHandler(handler);
			restartCommunication();
		}
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_measures, menu);
        this.menu = menu;
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// False is returned only when a screenshot fails; every other action returns true or
		// whatever the superclass returns.
		boolean retorno = true;
		switch (item.getItemId()) {
			case R.id.menu_save_screenshot:
				
				// Screenshot counter kept in shared preferences under "Print Count" and passed to
				// getScreenShot. It goes up by one only when the capture succeeds, so a failed
				// capture reuses the same number. If reading the preference throws, 0 is used.
				int contagem = 0;
				View viewMedidas = listView.getRootView();
				
				try {
					if (sharedPreferences.contains("Print Count")) {
						contagem = sharedPreferences.getInt("Print Count", 0);
					}
				} catch (NullPointerException e1) {
					Logger.d("TroubleCodes", "onOptionsItemSelected:: NULL POINTER NO COMMIT");
					e1.printStackTrace();
				}
				
				Boolean resScreenShot = Utils.getScreenShot(getApplicationContext(), viewMedidas, contagem);
				if(resScreenShot) {
					sharedPreferences.edit().putInt("Print Count", contagem+1).commit();
				}
				retorno = resScreenShot;
			break;
			case R.id.exit:
				exitApplication();
				break;
			case R.id.order:
				prepareToOrder();
				break;
			case R.id.graphs:
				// Full graphs open only on a large display. Otherwise polling pauses, and the
				// error popup's OK resumes it.
				if(bigScreen()) {
					chooseGraphs();
				}
				else {
	            	pauseCommunication();
	            	showScreenErrorPopUp();
				}
				break;
			case R.id.reports:
				chooseToReport();
				break;
			// Toggles every row in the report list, then redraws that list.
			case R.id.selecionarTodos:
				selectAllMeasures();
				customAdapterReport.notifyDataSetChanged();
				break;
			default:
				retorno = super.onOptionsItemSelected(item);
				break;
		}
		return retorno;
	}
	
	/**
	 * Explains that the display is too small for graphs. OK restarts the polling that the graphs
	 * menu action paused.
	 */
	private void showScreenErrorPopUp() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.graphics));
		builder.setMessage(getResources().getString(R.string.graphs_screen_error));
		builder.setIcon(getResources().getDrawable(android.R.drawable.stat_notify_error));
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				restartCommunication();
			}
		});
		AlertDialog screenErrorDialog = builder.create();
		screenErrorDialog.show();
	}
	
	/**
	 * Compares the default display size in pixels, as getMetrics returns it, against 480 wide and
	 * 786 high. For example, 480x800 passes and 800x480 does not.
	 */
	private boolean bigScreen() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
	
		float density  = getResources().getDisplayMetrics().density;
		float dpHeight = outMetrics.heightPixels;
		float dpWidth  = outMetrics.widthPixels;
		
		Logger.d("ScreenSize", "width: " + dpWidth + " - height: " + dpHeight);
		
		return dpWidth >= 480 && dpHeight >= 786;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Menu items are addressed by position. While ordering or choosing graphs, the first two
		// are disabled and hidden; otherwise both are enabled and shown.
		menu.getItem(0).setVisible(false);
		if(isOrdering || isChoosingGraphs) {
			menu.getItem(0).setEnabled(false);
			menu.getItem(0).setVisible(false);
			menu.getItem(1).setEnabled(false);
			menu.getItem(1).setVisible(false);
		} else {
			menu.getItem(0).setEnabled(true);
			menu.getItem(0).setVisible(true);
			menu.getItem(1).setEnabled(true);
	        menu.getItem(1).setVisible(true);
		}
		return true;
	}
	
	/**
	 * One OK button serves all three selection modes.
	 */
	public void onClickBtnDragOk(View view) {
		if(isOrdering) {
			returnFromOrder();
		}
		else if(isChoosingGraphs) {
			prepareToStartGraphs();
		}
		else if(isChoosingToReport) {
			
			// A report needs at least one ticked row. Confirming only sets REPORT; since polling
			// goes on during the report choice, the switch happens on the next ack.
			if(hasItemSelectedToReport()) {
				hasChosenToReport = true;
				state = STATE_REPORT;
			} 
			else {
				Toast.makeText(this, R.string.txt_selecione_aomenos_um, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	protected void initializeVariables() {
		// Four rows by default, and both row layouts point to the same resource. Rows 0 to 3 count
		// as visible, so the first set-visible command lists the first four items.
		haveDigital = false;
		maxItems = 4;
		
		rowLayoutId2 = R.layout.row_graphic_analysis_2;
		rowLayoutId4 = R.layout.row_graphic_analysis_2;
		rowLayoutIdOrder = R.layout.row_order;
		rowLayoutIdGraph = R.layout.row_choose_graph;
		rowLayoutIdReport = R.layout.row_choose_report;
		
		rowLayoutIdFirst = rowLayoutId4;
		
		nOfItemsShown = maxItems;
		
		lastItemsShown = nOfItemsShown;
		lastFirstVisible = 0;
		lastVisible = maxItems - 1;
	}
	
	@Override
	protected void startNextActivity(int position) {}

	/**
	 * Text sizes are fractions of usableScreenHeight. With two rows the name is 5% of it, 50 px on
	 * a 1000 px area; with four rows it is 4.2%, 42 px.
	 */
	protected float getNameSize() {
		return nOfItemsShown == 2 ? usableScreenHeight * 0.05f : usableScreenHeight * 0.042f;
	}
	
	protected float getUnitSize() {
		return nOfItemsShown == 2 ? usableScreenHeight * 0.05f : usableScreenHeight * 0.042f;
	}
	
	/**
	 * The measure text is 16% of the height with two rows and 11.1% with four, for example 160 px
	 * and 111 px on a 1000 px area.
	 */
	protected float getMeasureSize() {
		return nOfItemsShown == 2 ? usableScreenHeight * 0.16f : usableScreenHeight * 0.111f;
	}
	
	/**
	 * Two lines per label in two-row mode, one otherwise.
	 */
	protected int getMaxLine() {
		return nOfItemsShown == 2 ? 2 : 1;
	}
	
	@Override
	@SuppressWarnings("deprecation")
	protected void makeListItemChanges(View view, Item item, int position) {
		
		RelativeLayout relaLayout = (RelativeLayout) view.findViewById(R.id.relative_parent);
		if(!isOrdering && !isChoosingGraphs && !isChoosingToReport) {
			
			relaLayout.setMinimumHeight(itemHeight);
			
			// A value of "--" in Min or Max counts as unset and stays 0. When Min is set, the bar
			// starts at Min until a measure parses.
			boolean measureNull = false;
			boolean measureCmd20 = false;
			float measure = 0f;
			float measureMin = 0f;
			float measureMax = 0f;
			if(!item.getString("Min").equalsIgnoreCase("--")) {
				measureMin = Float.parseFloat(item.getString("Min"));
				measure = measureMin;
			}
			if(!item.getString("Max").equalsIgnoreCase("--")) {
				measureMax = Float.parseFloat(item.getString("Max"));
			}
			if(item.getString("Measure").equalsIgnoreCase("") && item.getString("Measure").equalsIgnoreCase("--")) {
				measureNull = true;
			}
			else if(item.getString("Measure").equalsIgnoreCase("?")){
				measureCmd20 = true;
			} 
			else {
				// Measures are stored with a comma as the decimal point. Dots are removed first,
				// then the comma becomes a dot, so "12,34" parses as 12.34 and "1.234,5" as
				// 1234.5. Text values fail to parse, so the row shows a blank measure.
				try {
					measure = Float.parseFloat(item.getString("Measure").replace(".","").replace(",", "."));
				}
				catch(Exception e) { 
					measureNull = true;
				}
			}
			
			float nameSize = getNameSize();
			float unitSize = getUnitSize();
			float measureSize = getMeasureSize();
			
			// A single line for the name, whatever the row count.
			int maxLine = 1;
			TextView nameTxt = (TextView) view.findViewById(R.id.txt_title);
			if(nameTxt != null) {
				nameTxt.setText(item.getString("Message value"));
				Logger.d("ERRO_BARGRAPHS", "posicao: "+position+" - name: "+item.getString("Message value"));
				nameTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameSize);
				nameTxt.setMaxLines(maxLine);
			}
			
			TextView measureTxt = (TextView) view.findViewById(R.id.txt_measure);
			if(measureTxt != null) {
				if(!measureNull) {
					measureTxt.setText(item.getString("Measure"));
					measureTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, measureSize);
				} else {
					measureTxt.setText(" ");
					measureTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, measureSize);
				}
			}
			
			TextView unitTxt = (TextView) view.findViewById(R.id.txt_unit);
			// The unit is not updated while the row shows "?".
			if(unitTxt != null && !item.getString("Measure").equalsIgnoreCase("?")) {
				unitTxt.setText(item.getString("Unit"));
				unitTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, unitSize);
			}
			
			ImageView orderImg = (ImageView) view.findViewById(R.id.img_order);
			if(orderImg != null) {
				orderImg.setVisibility(View.INVISIBLE);
			}
			
			RelativeLayout relativeLine2 = (RelativeLayout) view.findViewById(R.id.relative_line2);
			RelativeLayout.LayoutParams head_params = (RelativeLayout.LayoutParams) relativeLine2.getLayoutParams();
			
			// With two rows the second line is pushed down by 2.5% and 2% of the height. With four
			// rows the same amounts are used as negative margins, pulling it up.
			if(nOfItemsShown == 2) {
				head_params.setMargins(0, (int)(usableScreenHeight*0.025), 0, (int)(usableScreenHeight*0.02));
			} else {
				head_params.setMargins(0, (int)(-usableScreenHeight*0.025), 0, (int)(-usableScreenHeight*0.02));
			}
			
			relativeLine2.setLayoutParams(head_params);
						
			LinearLayout barGraphLayout = (LinearLayout) view.findViewById(R.id.linear_drawing);
			BarGraphView barGraphDraw;
			// A command 20 reply has no value, so the bar is drawn at Min and gets Min's color.
			if(measureCmd20) {
				barGraphDraw = new BarGraphView(view.getContext(), measureMin, measureMin, measureMax, Integer.parseInt(items.get(position).getString("Decimal Point")));
			}
			else {
				barGraphDraw = new BarGraphView(view.getContext(), measure, measureMin, measureMax, Integer.parseInt(items.get(position).getString("Decimal Point")));
			}
			// The old bar is removed before adding, so a reused row never holds two. The bar is
			// 10% of the height with two rows and 8.5% with four.
			barGraphLayout.removeAllViews();
			if(nOfItemsShown == 2) {
				barGraphLayout.addView(barGraphDraw, displayWidth, (int)(usableScreenHeight*0.1f));
			} else {
				barGraphLayout.addView(barGraphDraw, displayWidth, (int)(usableScreenHeight*0.085f));
			}
			
		} 
		else {
			
			// Selection form: a shorter row aligned to the bottom of its parent, with the measure
			// and unit hidden.
			relaLayout.setMinimumHeight(itemDragHeight);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) relaLayout.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			relaLayout.setLayoutParams(params);
			
			TextView nameTxt = (TextView) view.findViewById(R.id.txt_title);
			if(nameTxt != null) {
				nameTxt.setText(item.getString("Message value"));
				nameTxt.setMaxLines(1);
			}
			
			CheckBox chooseCheckBox = (CheckBox) view.findViewById(R.id.checkbox_title);
			if(chooseCheckBox != null) {
				chooseCheckBox.setText(item.getString("Message value"));
				chooseCheckBox.setMaxLines(1);
				// The tag carries the row position, which the listener uses to find the Item even
				// after the view is reused for another row.
				chooseCheckBox.setTag(position);
				// In graph mode the tick goes to itemsAnalogic; in report mode it goes to items.
				// The listener is set before setChecked, so restoring the stored state writes that
				// same value back to the row's Item.
				chooseCheckBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(isChoosingGraphs) {
							itemsAnalogic.get((Integer)buttonView.getTag()).addBoolean("Man", isChecked);
						}
						else if(isChoosingToReport) {
							items.get((Integer)buttonView.getTag()).addBoolean("REPCHECK", isChecked);
						}
					}
				});
				
				// A direct click on a report checkbox flips selectAllMeasure.
				chooseCheckBox.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(isChoosingToReport) {
							selectAllMeasure = !selectAllMeasure;
						}
					}
				});
				
				if(isChoosingGraphs) {
					chooseCheckBox.setChecked(item.getBoolean("Man"));
				}
				else if(isChoosingToReport) {
					chooseCheckBox.setChecked(item.getBoolean("REPCHECK"));
				}
			}
			
			TextView measureTxt = (TextView) view.findViewById(R.id.txt_measure);
			if(measureTxt != null) {
				measureTxt.setVisibility(View.INVISIBLE);
			}
			
			TextView unitTxt = (TextView) view.findViewById(R.id.txt_unit);
			if(unitTxt != null) {
				unitTxt.setVisibility(View.INVISIBLE);
			}
			
			if(isOrdering) {
				ImageView orderImg = (ImageView) view.findViewById(R.id.img_order);
				if(orderImg != null) {
					orderImg.setVisibility(View.VISIBLE);
				}
			}
		}
		
		// Even and odd positions alternate between two backgrounds.
		if(position % 2 == 0) {
			view.setBackgroundResource(R.drawable.row_background_1);
		} else {
			view.setBackgroundResource(R.drawable.row_background_2);
		}
	}

	/**
	 * Ordering happens on a separate drag list while polling is paused; returnFromOrder restarts
	 * it.
	 */
	private void prepareToOrder() {
		
		isOrdering = true;
		pauseCommunication();
		listView.setVisibility(View.GONE);
		listViewDrag.setVisibility(View.VISIBLE);
		customAdapterDrag.notifyDataSetChanged();
		setVisivilityMenuItens(false);
		
		Button okBtn = (Button) findViewById(R.id.btn_drag_ok);
		okBtn.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Restores the normal list and menu. The row list is sent again, so any new order reaches the
	 * device.
	 */
	private void returnFromOrder() {
		isOrdering = false;
		restartCommunication();
		listView.setVisibility(View.VISIBLE);
		listViewDrag.setVisibility(View.GONE);
		customAdapter.notifyDataSetChanged();
		ImageView titleRightImg = (ImageView) findViewById(R.id.img_title_right);
		titleRightImg.setVisibility(View.VISIBLE);
		setVisivilityMenuItens(true);
		Button okBtn = (Button) findViewById(R.id.btn_drag_ok);
		okBtn.setVisibility(View.GONE);
	}
	
	/**
	 * Clears all three report flags so the next report choice starts fresh, then restarts polling
	 * with the normal row list.
	 */
	private void returnFromReport() {
		isChoosingToReport = false;
        hasChosenToReport = false;
        isChoosingToReportBackPressed = false;
		restartCommunication();
		listView.setVisibility(View.VISIBLE);
		listViewReport.setVisibility(View.GONE);
		customAdapter.notifyDataSetChanged();
		setVisivilityMenuItens(true);
		Button okBtn = (Button) findViewById(R.id.btn_drag_ok);
		okBtn.setVisibility(View.GONE);
	}
	
	/**
	 * Pauses polling and shows the graph picker. It needs the menu from onCreateOptionsMenu;
	 * "select all" is hidden because it only acts on the report list.
	 */
	private void chooseGraphs() {
		
		isChoosingGraphs = true;
		pauseCommunication();
		listView.setVisibility(View.GONE);
		listViewGraph.setVisibility(View.VISIBLE);
		customAdapterGraph.notifyDataSetChanged();
		setVisivilityMenuItens(false);
		
        menu.findItem(R.id.selecionarTodos).setVisible(false);
        
		Button okBtn = (Button) findViewById(R.id.btn_drag_ok);
		okBtn.setVisibility(View.VISIBLE);
	}
	

	/**
	 * Unlike the other modes, polling goes on while the user ticks rows. The switch to the chosen
	 * rows happens after OK sets REPORT.
	 */
	private void chooseToReport() {
		isChoosingToReport = true;
		listView.setVisibility(View.GONE);
		listViewReport.setVisibility(View.VISIBLE);
		customAdapterReport.notifyDataSetChanged();
		setVisivilityMenuItens(false);
        menu.findItem(R.id.selecionarTodos).setVisible(true);
		Button okBtn = (Button) findViewById(R.id.btn_drag_ok);
		okBtn.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Closes the graph picker and restarts polling with the normal row list.
	 */
	private void returnFromGraphs() {
		isChoosingGraphs = false;
		restartCommunication();
		listView.setVisibility(View.VISIBLE);
		listViewGraph.setVisibility(View.GONE);
		customAdapter.notifyDataSetChanged();
		ImageView titleRightImg = (ImageView) findViewById(R.id.img_title_right);
		titleRightImg.setVisibility(View.VISIBLE);
		setVisivilityMenuItens(true);
		Button okBtn = (Button) findViewById(R.id.btn_drag_ok);
		okBtn.setVisibility(View.GONE);
	}
	
	/**
	 * Counts the ticked measures. With none, a warning is shown. With one or two, the graphs open
	 * directly. With more than two, a dialog names the first two in list order, and OK opens only
	 * those two; for example, three ticked measures give a two-graph screen of the first two.
	 */
	private void prepareToStartGraphs() {
		Logger.d("CHOOSING","prepareToStartGraphs()");
		
		int auxCount = 0;
		for(int i=0; i<itemsAnalogic.size(); i++) {
			if(itemsAnalogic.get(i).getBoolean("Man")) {
				auxCount++;
				Logger.d("CHOOSING","auxCount++ = "+auxCount);
			}
		}
		if(auxCount != 0) {
			if(auxCount > 2) {
				// At most two graphs are shown: offer the first two selected measures
				Logger.d("CHOOSING","aux > 2");
				final ArrayList<Integer> ids = new ArrayList<Integer>();
				ArrayList<String> names = new ArrayList<String>();
				
				for(int i=0;i<itemsAnalogic.size();i++) {
					if(itemsAnalogic.get(i).getBoolean("Man")) {
						ids.add(itemsAnalogic.get(i).getInt("Index"));
						names.add(itemsAnalogic.get(i).getString("Message value"));
					}
				}
				
				AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this); 
				  myAlertDialog.setTitle(getResources().getString(R.string.warning)); 
				  myAlertDialog.setMessage(getResources().getString(R.string.more_measures) +"\n-"+names.get(0)+"\n-"+names.get(1)); 
				  myAlertDialog.setPositiveButton(getResources().getString(R.string.ok), 
				    new DialogInterface.OnClickListener() { 
				     public void onClick(DialogInterface arg0, int arg1) { 
				    	 startGraphs(ids, 2);
				     } 
				  }); 
				  myAlertDialog.setNegativeButton(getResources().getString(R.string.cancel), 
						    new DialogInterface.OnClickListener() { 
						     public void onClick(DialogInterface arg0, int arg1) { 
						     } 
						  });
				  myAlertDialog.show();
			}
			else {
				Logger.d("CHOOSING","aux == 1 ou aux == 2");
				ArrayList<Integer> ids = new ArrayList<Integer>();
				
				for(int i=0;i<itemsAnalogic.size();i++) {
					if(itemsAnalogic.get(i).getBoolean("Man")) {
						ids.add(itemsAnalogic.get(i).getInt("Index"));
					}
				}
				Logger.d("CHOOSING","ids.size: "+ids.size());
				startGraphs(ids, ids.size());
			}
		}
		else {
			Logger.d("CHOOSING","aux == 0");
			AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this); 
			  myAlertDialog.setTitle(getResources().getString(R.string.warning)); 
			  myAlertDialog.setMessage(getResources().getString(R.string.no_selected_measure)); 
			  myAlertDialog.setPositiveButton(getResources().getString(R.string.ok), 
			    new DialogInterface.OnClickListener() { 
			     public void onClick(DialogInterface arg0, int arg1) { 
			     } 
			  }); 
			  myAlertDialog.show();
		}
	}
	
	/**
	 * Writes into the activity's shared extras bundle, so the graph activity also receives the
	 * extras this screen got. "Graph 1" and "Graph 2" hold the "Index" values, which are XML
	 * positions. Size must be 1 or 2, with at least that many ids.
	 */
	private void startGraphs(ArrayList<Integer> ids, int size) {
    	Intent intent = new Intent(this, MeasuresGraphsActivity.class);
    	extras.putInt("Number of Graphs", size);
    	if(size == 1) {
    		Logger.d("CHOSSING","passando grafico 1: " + String.valueOf(ids.get(0)));
    		extras.putInt("Graph 1", ids.get(0));
    	}
    	else {
    		Logger.d("CHOSSING","passando grafico 1: " + String.valueOf(ids.get(0)));
    		extras.putInt("Graph 1", ids.get(0));
    		Logger.d("CHOSSING","passando grafico 2: " + String.valueOf(ids.get(1)));
    		extras.putInt("Graph 2", ids.get(1));
    	}
    	intent.putExtras(extras);
    	startActivity(intent);
	}
	
	/**
	 * Reads one localized string. The table argument picks UNIT, VALUE or STATE, the size picks
	 * the column variant, and the language picks ES, EN or PT, with any other value falling back
	 * to PT. Returns the first column of the first row, or null when no row matches or no branch
	 * applies, for example UNIT with size SHORT.
	 */
	private String getStringDB(String table, String search, String size, int language) {
		Cursor cursorReturn = null;
		String auxReturn = null;
		try {
			if(size.equalsIgnoreCase("MED")) {
				if(table.equalsIgnoreCase("UNIT")) {
					if(language == SettingsActivity.IDIOMA_POS_ESPANHOL) {
						cursorReturn = searchDataBase(db, "UNIT_TAB", new String[] {"UNIT_ES_MED"}, new String[] {"UNIT_IDX"}, new String[] {search}, null);
					}
					else if (language == SettingsActivity.IDIOMA_POS_INGLES) {
						cursorReturn = searchDataBase(db, "UNIT_TAB", new String[] {"UNIT_EN_MED"}, new String[] {"UNIT_IDX"}, new String[] {search}, null);
					}
					else {
						cursorReturn = searchDataBase(db, "UNIT_TAB", new String[] {"UNIT_PT_MED"}, new String[] {"UNIT_IDX"}, new String[] {search}, null);
					}
				}
				if(table.equalsIgnoreCase("VALUE")) {
					if(language == SettingsActivity.IDIOMA_POS_ESPANHOL) {
						cursorReturn = searchDataBase(db, "VALUE_TAB", new String[] {"VALUE_ES_MED"}, new String[] {"VALUE_IDX"}, new String[] {search}, null);
					}
					else if (language == SettingsActivity.IDIOMA_POS_INGLES) {
						cursorReturn = searchDataBase(db, "VALUE_TAB", new String[] {"VALUE_EN_MED"}, new String[] {"VALUE_IDX"}, new String[] {search}, null);
					}
					else {
						cursorReturn = searchDataBase(db, "VALUE_TAB", new String[] {"VALUE_PT_MED"}, new String[] {"VALUE_IDX"}, new String[] {search}, null);
					}
				}
			}
			else if(size.equalsIgnoreCase("LONG")) {
				if(table.equalsIgnoreCase("UNIT")) {
					if(language == SettingsActivity.IDIOMA_POS_ESPANHOL) {
						cursorReturn = searchDataBase(db, "UNIT_TAB", new String[] {"UNIT_ES_LONG"}, new String[] {"UNIT_IDX"}, new String[] {search}, null);
					}
					else if (language == SettingsActivity.IDIOMA_POS_INGLES) {
						cursorReturn = searchDataBase(db, "UNIT_TAB", new String[] {"UNIT_EN_LONG"}, new String[] {"UNIT_IDX"}, new String[] {search}, null);
					}
					else {
						cursorReturn = searchDataBase(db, "UNIT_TAB", new String[] {"UNIT_PT_LONG"}, new String[] {"UNIT_IDX"}, new String[] {search}, null);
					}
				}
				if(table.equalsIgnoreCase("VALUE")) {
					if(language == SettingsActivity.IDIOMA_POS_ESPANHOL) {
						cursorReturn = searchDataBase(db, "VALUE_TAB", new String[] {"VALUE_ES_LONG"}, new String[] {"VALUE_IDX"}, new String[] {search}, null);
					}
					else if (language == SettingsActivity.IDIOMA_POS_INGLES) {
						cursorReturn = searchDataBase(db, "VALUE_TAB", new String[] {"VALUE_EN_LONG"}, new String[] {"VALUE_IDX"}, new String[] {search}, null);
					}
					else {
						cursorReturn = searchDataBase(db, "VALUE_TAB", new String[] {"VALUE_PT_LONG"}, new String[] {"VALUE_IDX"}, new String[] {search}, null);
					}
				}
			}
			// Digital states are read from STATE_TAB, in every size
			if(table.equalsIgnoreCase("STATE")) {
				// Example: Spanish with size "long" gives the column STATE_ES_LONG.
				String column = "STATE_" + (language == SettingsActivity.IDIOMA_POS_ESPANHOL ? "ES" : language == SettingsActivity.IDIOMA_POS_INGLES ? "EN" : "PT") + "_" + size.toUpperCase();
				cursorReturn = searchDataBase(db, "STATE_TAB", new String[] {column}, new String[] {"STATE_IDX"}, new String[] {search}, null);
			}
			
			if(cursorReturn == null)
				return null;
			
			// The cursor is closed in the finally block on every path, including when
			// searchDataBase or a read throws.
			startManagingCursor(cursorReturn);
			cursorReturn.moveToFirst();
			
			if(cursorReturn.getCount() > 0)
				auxReturn = cursorReturn.getString(0);
			else 
				auxReturn = null;
		}
		finally {
			if(cursorReturn != null) {
				stopManagingCursor(cursorReturn);
				cursorReturn.close();
			}
		}
		return auxReturn;
	}
	
	/**
	 * Turns each XML entry into an Item with its texts resolved from the database. XML order is
	 * kept, so a position in the result is the index the device uses.
	 */
	private ArrayList<Item> fillDataMeasures() throws Resources.NotFoundException, XmlPullParserException, IOException {
		ArrayList<Item> returnItem = new ArrayList<Item>();
		
		ArrayList<Item> itemsXml = new ArrayList<Item>();
		String min = null, max = null,
				analisisGraph = null, man = null, type = null, msgValue = null,
				unit = null, dp = null;
		
		itemsXml = XmlReader.getXmlDataValue(Utils.getXmlParserFromModule(this, extras.getString("Module XML")), this);
		
		for(int i=0; i<itemsXml.size(); i++) {
			
			min = null; max = null;
			analisisGraph = null; man = null; type = null; msgValue = null;
			unit = null; dp = null;
			
			// Name lookup: preferred language first, then the default language
			msgValue = getStringDB("VALUE", itemsXml.get(i).getString("Message"), "MED", sharedPreferences.getInt("Language Position", 0));
			
			if(msgValue == null || msgValue.equals("")) {
				msgValue = getStringDB("VALUE", itemsXml.get(i).getString("Message"), "LONG", sharedPreferences.getInt("Language Position", 0));
				if(msgValue == null || msgValue.equals("")) {
					msgValue = getStringDB("VALUE", itemsXml.get(i).getString("Message"), "MED", 0);
					if(msgValue == null || msgValue.equals("")) {
						msgValue = getStringDB("VALUE", itemsXml.get(i).getString("Message"), "LONG", 0);
					}
				}
			}
			
			type = itemsXml.get(i).getString("Typename");
			
			// The unit is resolved only in the preferred language and only at MED size; when
			// nothing matches, null is stored.
			if(itemsXml.get(i).getString("Unit")!=null)
				unit = getStringDB("UNIT", itemsXml.get(i).getString("Unit"), "MED", sharedPreferences.getInt("Language Position", 0));
			
			dp = itemsXml.get(i).getString("Decimal Point");
			min = itemsXml.get(i).getString("Min");
			max = itemsXml.get(i).getString("Max");
			analisisGraph = itemsXml.get(i).getString("Analisis Graph Flag");
			man = itemsXml.get(i).getString("Man");
			
			// When the XML has no "Man" text, the long description of the message is used;
			// showPopUp displays this text.
			if(man==null || man.equals("")) {
				man = getStringDB("VALUE", itemsXml.get(i).getString("Message"), "LONG", sharedPreferences.getInt("Language Position", 0));
			}
			
			returnItem.add(itemConstructor(msgValue, type, unit, dp, min, max, analisisGraph, man));
		}
		return returnItem;
	}
	
	/**
	 * Takes exactly eight strings, in this order: name, type, unit, decimal point, min, max, graph
	 * flag and Man text. Measure starts empty, and both checkbox flags start false.
	 */
	protected Item itemConstructor (String ... strings) {
		Item item = new Item();
		
		item.addString("Message value", strings[0]);
		item.addString("Typename", strings[1]);
		item.addString("Unit", strings[2]);
		item.addString("Decimal Point", strings[3]);

		
		item.addString("Min", strings[4]);
		item.addString("Max", strings[5]);
		item.addString("Analisis Graph Flag", strings[6]);
		item.addString("Man", strings[7]);
		item.addString("Measure", "");
		item.addBoolean("Man", false);
		item.addBoolean("REPCHECK", false);
		
		return item;
	}
	
	/**
	 * Field 2 is the count in hex, and the indexes follow from field 3. Example: fields "03",
	 * "05", "1A", "FF" read 5, 26 and 255; with 40 XML items, 255 is dropped.
	 */
	private ArrayList<Integer> getSupported(ArrayList<String> message){
		int i, index = 2;
		ArrayList<Integer> supportedIndex = new ArrayList<Integer>();
		
		int size = Integer.parseInt(message.get(index), 16);
		index++;
		if (size > 0) {
			
			for(i=index; i< size + 3 ; i++) {
				if(Integer.parseInt(message.get(i), 16) < allItemsFromXml.size()) {
					supportedIndex.add(Integer.parseInt(message.get(i), 16));
				}
			}
		}
		
		return supportedIndex;
	}
	
	/**
	 * Rebuilds items and itemsAnalogic from supportedList, keeping only entries whose graph flag
	 * is "true". The other entries are removed from supportedList too, with i stepped back so the
	 * entry that slides into place is not skipped. Afterwards position n in items matches position
	 * n in supportedList, which sendSetVisible relies on.
	 */
	private void fillSupported() {
		items.clear();
		itemsAnalogic.clear();
		for(int i=0; i < supportedList.size(); i++) {
			if(supportedList.get(i) < allItemsFromXml.size()) {
				if(allItemsFromXml.get(supportedList.get(i)).getString("Typename").equalsIgnoreCase(TYPE_ANALOGIC) || allItemsFromXml.get(supportedList.get(i)).getString("Typename").equalsIgnoreCase("AnalogicVAG")) {
					Item newItem = new Item();
					newItem = allItemsFromXml.get(supportedList.get(i));
					newItem.addInt("Index", supportedList.get(i));
				}
				
				if(allItemsFromXml.get(supportedList.get(i)).getString("Analisis Graph Flag").equalsIgnoreCase("true")) {
					Item newItem = new Item();
					newItem = allItemsFromXml.get(supportedList.get(i));
					newItem.addInt("Index", supportedList.get(i));
					// items holds the XML Item itself with "Index" added, so values written to a
					// row also land in allItemsFromXml. itemsAnalogic gets a separate Item built
					// from it.
					itemsAnalogic.add(new Item(newItem));
					items.add(newItem);
				}
				else {
					Logger.d("ERRO_BARGRAPHS", "------- id"+i+" analisis graphs false "+supportedList.get(i)+": "+allItemsFromXml.get(supportedList.get(i)).getString("Message value"));
					supportedList.remove(i);
					i--;
				}
			}
			else {
				Logger.d("Rasther Log", "index maior que 38");
			}
		}
		
		// A fresh adapter is made over the rebuilt itemsAnalogic each time the supported list
		// arrives.
		customAdapterGraph = new CustomListViewAdapter(this, rowLayoutIdGraph, itemsAnalogic);
		listViewGraph.setAdapter(customAdapterGraph);
		customAdapterGraph.notifyDataSetChanged();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
			case CREATE_OR_CHOOSE_REPORT_REQUEST:
				// Only RESULT_OK saves. A single measure is saved when leituraContext is set,
				// otherwise all ticked rows; then the screen leaves report mode.
				if (resultCode == RESULT_OK) {
					if(leituraContext!=null) {
						saveMeasureToReport();
					}
					else {
						saveMeasuresToReport();
					}
					returnFromReport();
				}
				break;
		}
	}
	
	/**
	 * Builds the fields 10 25, then nOfItemsShown + 1 and nOfItemsShown in decimal, then the Index
	 * of each visible row as uppercase hex of its low byte; for example, Index 26 gives "1A". The
	 * loop stops at lastVisible or at the end of supportedList, whichever comes first.
	 */
	private void sendSetVisible() {
		ArrayList<String> nextMessage = new ArrayList<String>();
		
		nextMessage.add("10"); 
		nextMessage.add("25");
		nextMessage.add(String.valueOf(nOfItemsShown + 1));
		nextMessage.add(String.valueOf(nOfItemsShown));
		
		for(int i=firstVisible; i<=lastVisible && i < supportedList.size(); i++) {
			nextMessage.add(Integer.toHexString(items.get(i).getInt("Index") & 0xFF).toUpperCase());
		}
		
		// Remembered so the GET_VALUE ack can detect scrolling or a change in row count.
		lastFirstVisible = firstVisible;
		lastItemsShown = nOfItemsShown;
		Logger.d("Measures", "mudando "+nOfItemsShown+": "+firstVisible+" - "+lastVisible);
		bluetoothService.write(nextMessage);
	}
	
	/**
	 * Same command for the ticked rows, here with the counts in hex. It also sets
	 * measuresSelectedCount, which setNewMeasure counts down by one per value frame; polling
	 * pauses when the count reaches zero.
	 */
	private void sendSetVisibleToReport() {
		
		List<Item> itemSelect = new ArrayList<Item>();
		for(Item item : items) {
			if(item.getBoolean("REPCHECK")) {
				itemSelect.add(item);
			}
		}
		measuresSelectedCount = itemSelect.size();
		
		ArrayList<String> nextMessage = new ArrayList<String>();
		
		nextMessage.add("10"); 
		nextMessage.add("25");
		nextMessage.add(Integer.toHexString(itemSelect.size() + 1));
		nextMessage.add(Integer.toHexString(itemSelect.size()));
		
		for(Item item: itemSelect) {
			nextMessage.add(Integer.toHexString(item.getInt("Index") & 0xFF).toUpperCase());
		}
		
		bluetoothService.write(nextMessage);
	}
	
	/**
	 * 10 26 00 asks for values; the replies come back as data frames that setNewMeasure decodes.
	 */
	private void sendGetValue() {
		ArrayList<String> nextMessage = new ArrayList<String>();
				
		nextMessage.add("10"); 
		nextMessage.add("26");
		nextMessage.add("00");
		
		bluetoothService.write(nextMessage);
		
	}
	
	/**
	 * Field 3 is the measure's XML position, and the row whose Index equals it receives the
	 * decoded text. Field 1 tells a command 20 reply apart, and field 4 selects how the payload is
	 * read.
	 */
	private void setNewMeasure(ArrayList<String> receivedMessage) {
		try {
			if(Integer.parseInt(receivedMessage.get(3), 16) < allItemsFromXml.size()) {
				int index = 0, aux = 0;
				double value;
				String type, valueString = null, unit = null ;
				
				for(int i=0;i<items.size();i++) {
					Logger.d("measuresingles", "items.get(i).getString(ITEM_MSGVALUE): "+items.get(i).getString("Message value"));
					Logger.d("measuresingles", "allItemsFromXml.get(Integer.parseInt(receivedMessage.get(3),16)).getString(ITEM_MSGVALUE)"+allItemsFromXml.get(Integer.parseInt(receivedMessage.get(3),16)).getString("Message value"));
					if(items.get(i).getInt("Index") == Integer.parseInt(receivedMessage.get(3),16)) {
						index = i;
					}
				}
				
				
				// A frame whose field 1 is "20" carries no value. "?" marks the row, and
				// makeListItemChanges then draws the bar at Min.
				if(receivedMessage.get(1).equalsIgnoreCase("20")) {
					items.get(index).addString("Measure", "?");
					items.get(index).addString("Original Measure", "cmd20");
				}
				else {
					// Byte 4 holds the measure type
					type = receivedMessage.get(4);
					
					// Types 7, 8 and A, with or without a leading zero, are text. For example, a
					// length of 03 makes fields 6 to 8 each become one character from its hex
					// code.
					if(type.equals("7") || type.equals("8") || type.equalsIgnoreCase("A")
							|| type.equals("07") || type.equals("08") || type.equalsIgnoreCase("0A")) {
						// Text measure: byte 5 is the length, the characters follow
						int dataSize = Integer.parseInt(receivedMessage.get(5), 16);
						String text = "";
						for(int i = 6; i <dataSize +6; i++) {
							text = text + (char) Integer.parseInt(receivedMessage.get(i), 16);
						}
						items.get(index).addString("Measure", text);
						Logger.d("Measures", "TIPO STRING: " + text);
					}
					else {
						if(type.equalsIgnoreCase("B") || type.equals("C") || type.equalsIgnoreCase("0B")
								|| type.equalsIgnoreCase("0C")) {
							// VAG measure: byte 5 selects numeric (0), message (1) or text (other)
							String vagSubtype = receivedMessage.get(5);
							if(vagSubtype.equals("0") || vagSubtype.equals("00")) {
								// VAG number: fields 6 to 9 form a little-endian 32-bit value,
								// field 11 gives the number of decimals and field 10 the unit
								// index. Example: 10 27 00 00 with 2 decimals gives 10000 / 100,
								// shown as "100,00".
								int highBytes = 0x01000000 * Integer.parseInt(receivedMessage.get(9),16) + Integer.parseInt(receivedMessage.get(8),16)*0x10000 +
										Integer.parseInt(receivedMessage.get(7),16) * 0x100;
								
								value = Integer.parseInt(receivedMessage.get(6),16) + highBytes;
								
								int dpVag = Integer.parseInt(receivedMessage.get(11),16);
								value = value / Math.pow(10, dpVag);
								
				                DecimalFormat decimalFormat = new DecimalFormat();
				                DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
			                     otherSymbols.setDecimalSeparator(',');
			                     otherSymbols.setGroupingSeparator('.');
			                     decimalFormat.setDecimalFormatSymbols(otherSymbols);
			                     decimalFormat.setGroupingUsed(false);
			                     decimalFormat.setMaximumFractionDigits(dpVag);
			                     decimalFormat.setMinimumFractionDigits(dpVag);
			                    
			                    valueString = decimalFormat.format(value);
			                    
			                    Cursor cursorXmlDataUnit = null;
			                    
			                    try {
									// The unit comes from the Portuguese long column whatever the
									// language setting. The cursor is closed in the finally block.
									cursorXmlDataUnit = searchDataBase(db, "UNIT_TAB", new String[] {"UNIT_PT_LONG"}, new String[] {"UNIT_IDX"}, new String[] {String.valueOf(Integer.parseInt(receivedMessage.get(10), 16))}, null);
		
									startManagingCursor(cursorXmlDataUnit);
									cursorXmlDataUnit.moveToFirst();
									
									if(cursorXmlDataUnit.getCount() > 0)
										unit = cursorXmlDataUnit.getString(0);
									else 
										unit = null;
									
									stopManagingCursor(cursorXmlDataUnit);
			                    }
			                    finally {
			                    	cursorXmlDataUnit.close();
			                    }
								
								items.get(index).addString("Measure", valueString);
								items.get(index).addString("Unit", unit);
								Logger.d("Measures", "TIPO VAG 0: " + valueString);
							}
							else if(vagSubtype.equals("1") || vagSubtype.equals("01")) {
								int indexValueMessage = Integer.parseInt(receivedMessage.get(7),16);
								// Field 7 picks a row of MeasuresActivity.msgsVag, and the
								// language position picks the column.
								String message = MeasuresActivity.msgsVag[indexValueMessage][sharedPreferences.getInt("Language Position", 0)];
								items.get(index).addString("Measure", message);
								Logger.d("Measures", "TIPO VAG 1: " + indexValueMessage);
							}
							else {
								int vagTextLength = Integer.parseInt(receivedMessage.get(6),16);
								String vagText = "";
								
								if(vagTextLength > 0) {
									Logger.d("Measures", "msgsVag: " + MeasuresActivity.msgsVag[3][sharedPreferences.getInt("Language Position", 0)]);
									// Reads up to the given length, stopping early at a zero byte.
									for(int i = 7; i < vagTextLength + 7 && Integer.parseInt(receivedMessage.get(i),16) != 0; i++) {
										vagText = vagText + (char) Integer.parseInt(receivedMessage.get(i),16);									
									}
									
									// A text made only of spaces is shown as the default message
									for(int i = 0; i < vagText.length(); i++) {
										if(vagText.charAt(i) == ' ') {
											if(i == vagText.length() - 1) {
												vagText = MeasuresActivity.msgsVag[0][sharedPreferences.getInt("Language Position", 0)];
											}
										}
										else {
											break;
										}
									}
								}
								else {
									vagText = MeasuresActivity.msgsVag[0][sharedPreferences.getInt("Language Position", 0)];
								}								
								
								items.get(index).addString("Measure", vagText);
								Logger.d("Measures", "TIPO VAG 2: " + vagText);	
							}
						}
						else if(type.equals("0") || type.equals("1") || type.equals("2") || type.equals("9")
								|| type.equals("4") || type.equals("5") || type.equals("6") || type.equals("D")
								|| type.equals("E") || type.equals("00") || type.equals("01") || type.equals("02")
								|| type.equals("09") || type.equals("04") || type.equals("05") || type.equals("06")
								|| type.equals("0D") || type.equals("0E")) {
							// Numeric measure: little-endian bytes from byte 5 on
							value = 0;
							
							// Every field from 5 to the end of the frame is added as a base-256
							// digit, lowest first, so 2C 01 gives 44 + 1 * 256 = 300.
							for(int i=5;i<receivedMessage.size();i++) {
								value += Integer.parseInt(receivedMessage.get(i), 16)*Math.pow(256, aux);
								aux++;
							}
							Logger.d("DEBUG1", "valueaux: "+value);
							
							// A last byte of 0x80 or more is taken as negative, in two's
							// complement over the bytes sent. FE FF sums to 65534, then
							// 65536 - 65534 = 2, stored as -2.
							if(Integer.parseInt(receivedMessage.get(receivedMessage.size()-1), 16) >= 128) {
								
								// aux now equals the number of bytes summed, so 256^aux is the
								// modulus for that width.
								value = Math.pow(256, aux) - value;
								
								Logger.d("DEBUG1", "dentro do if: "+value);
								value = 0 - value;
								Logger.d("DEBUG1", "dentro do if: "+value);
							}
							
							// Types other than Analogic and Digital show the raw number as
							// String.valueOf prints it, for example "300.0".
							valueString = String.valueOf(value);
							if((items.get(index).getString("Typename")).equals(TYPE_ANALOGIC)) {
								Logger.d("Measures", "Tipo Analogico: " + value);
								// Example: raw 1234 with Decimal Point "2" becomes 12.34,
								// formatted as "12,34" with exactly two decimals and no grouping.
								value = value / Math.pow(10, Integer.parseInt(items.get(index).getString("Decimal Point")));
								
				                DecimalFormat decimalFormat = new DecimalFormat();
				                DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
			                     otherSymbols.setDecimalSeparator(',');
			                     otherSymbols.setGroupingSeparator('.');
			                     decimalFormat.setDecimalFormatSymbols(otherSymbols);
			                     decimalFormat.setGroupingUsed(false);
			                     decimalFormat.setMaximumFractionDigits(Integer.parseInt(items.get(index).getString("Decimal Point")));
			                     decimalFormat.setMinimumFractionDigits(Integer.parseInt(items.get(index).getString("Decimal Point")));
				                
			                    valueString = decimalFormat.format(value);
							}
							else if((items.get(index).getString("Typename")).equals(TYPE_DIGITAL)) {
		                        // A Digital value names a state, looked up by its integer value in
		                        // the LONG, then MED, then SHORT column. "Not Found." is stored
		                        // only when the last lookup returns null.
		                        valueString = getStringDB("STATE", String.valueOf((int)value), "LONG", sharedPreferences.getInt("Language Position", 0));
		                        if(valueString == null || valueString.equals("")) {
		                        	valueString = getStringDB("STATE", String.valueOf((int)value), "MED", sharedPreferences.getInt("Language Position", 0));
		                        }
		                        if(valueString == null || valueString.equals("")) {
		                        	valueString = getStringDB("STATE", String.valueOf((int)value), "SHORT", sharedPreferences.getInt("Language Position", 0));
		                        }
		                        if(valueString == null) {
		                        	valueString = "Not Found.";
		                        }
		                        
		                        Logger.d("Measures", "Tipo Digital: " + value);
							}
							Logger.d("Measures", "valueString: "+valueString);
							
							items.get(index).addString("Measure", valueString);	
							// "Original Measure" keeps the scaled number as double text next to
							// the displayed string.
							items.get(index).addString("Original Measure", String.valueOf(value));
						}
						
					}
				}
				
				// During a report capture each value frame counts down the selected rows; at zero
				// polling pauses, and the PAUSED ack then saves the values.
				if(isChoosingToReport && hasChosenToReport) {
					measuresSelectedCount--;
					if(measuresSelectedCount==0) {
						pauseCommunication();
					}
				}
			}
		}
		catch (Exception e) {
			showErrorPopUp("Erro!");
		}
	}
	
	/**
	 * Asks whether to retry after a timeout. Retry shows the progress dialog, resumes sending and
	 * hands the error to bluetoothService; the PROTOCOL_RESTARTED message then calls
	 * startCommunicating. Giving up returns to PositionActivity.
	 */
	private void restartProtocol() {
		
		DialogInterface.OnClickListener onClickListenerPositive = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface arg0, int arg1) {
		    	showDialog();
                bluetoothService.resumeSending();
                bluetoothService.handleError5000Message(false); 
                Logger.d("caiao","handle error 5000");
		    }
		};
		
		DialogInterface.OnClickListener onClickListenerNegative = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface arg0, int arg1) {
				dismissDialog();
                communicatingIndex = -2;
                backToPosition();
                isReceivingAck = true;
		    }
		};
		
		alertDialog = Utils.showRetryPopUp(
				getResources().getString(R.string.error_popup_title),
				getResources().getString(R.string.try_again_question), 
				this, 
				onClickListenerPositive, 
				onClickListenerNegative);
		alertDialog.show();
	}
	
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP brings back an existing PositionActivity in the task, closing the
	 * activities above it, and passes on the same extras.
	 */
	private void backToPosition() {
		Intent positionIntent = new Intent(this, PositionActivity.class);
		positionIntent.putExtras(extras);
		positionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(positionIntent);
	}
	
	@Override
	protected void pauseCommunication() {
		state = STATE_PAUSED;
	}
	
	@Override
	protected void restartCommunication() {
		state = STATE_SET_VISIBLE;
		bluetoothService.resumeSending();
		sendSetVisible();
	}
	
	/**
	 * 10 21 00 requests the supported list. The byte timeout is 400 here, and finishActivity sets
	 * it to 800.
	 */
	protected void	startCommunicating() {
		ArrayList<String> message = Utils.createMessageFromString("10 21 00");
		
    	 state = STATE_START;
    	 
		 bluetoothService.setHandler(handler);
		 bluetoothService.resumeSending();
		 bluetoothService.setByteTimeOut(400);
	     bluetoothService.write(message);
	}
	
	@Override
	protected void finishActivity() {
		dismissDialog();
    	bluetoothService.pauseSending();
    	bluetoothService.setByteTimeOut(800);
		threadRunning = false;
		dismissAlertDialog();
    	dismissDialog();
		finish();
	}
	
	@SuppressWarnings("unused")
	@Override
	protected void showPopUp(final View view, final int position) {
		try {
			  AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this); 
			  myAlertDialog.setTitle("TITULO"); 
			  myAlertDialog.setMessage(items.get(position).getString("Man")); 
			  myAlertDialog.setPositiveButton(getResources().getString(R.string.ok), 
			    new DialogInterface.OnClickListener() { 
			     public void onClick(DialogInterface arg0, int arg1) { 
			     } 
			  }); 
			  myAlertDialog.show(); 
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * With "--" the message is just the communication error text; any other value is appended to
	 * it. OK closes the activity either way.
	 */
	private void showErrorPopUp(String message) {
		DialogInterface.OnClickListener onClickListenerPositive = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface arg0, int arg1) {
		    	finishActivity();
		    }
		};
		
		if(!message.equalsIgnoreCase("--")) {
			alertDialog = Utils.showErrorPopUp(
					getResources().getString(R.string.error_popup_title),
					getResources().getString(R.string.communication_error)+message,
					this, 
					onClickListenerPositive);
			alertDialog.show();
		}
		else {
			alertDialog = Utils.showErrorPopUp(
					getResources().getString(R.string.error_popup_title),
					getResources().getString(R.string.communication_error),
					this, 
					onClickListenerPositive);
			alertDialog.show();
		}
	}
	
	/**
	 * Fills allItemsFromXml in the background. Exceptions are only printed and "success" is
	 * returned anyway, so if parsing fails, startCommunicating runs with the empty list from
	 * onCreate.
	 */
	private class readXml extends AsyncTask <Context, String, String> {
		protected String doInBackground(Context... _context) {
			try {
				allItemsFromXml = fillDataMeasures();
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return "success";
		}
		
		protected void onPostExecute(String result) {
			if(result.equals("success")) {
				startCommunicating();
			}
		}
	}
	
	/**
	 * Shows or hides the five main menu items together; it needs the menu from
	 * onCreateOptionsMenu.
	 */
	private void setVisivilityMenuItens(boolean value) {
		menu.findItem(R.id.menu_save_screenshot).setVisible(value);
		menu.findItem(R.id.order).setVisible(value);
		menu.findItem(R.id.graphs).setVisible(value);
		menu.findItem(R.id.reports).setVisible(value);
		menu.findItem(R.id.exit).setVisible(value);
	}
	
	/**
	 * Draws one bar. The outer frame spans the row, an inner frame marks the Min to Max range, and
	 * a filled rectangle shows the measure, colored by where it falls.
	 */
	private class BarGraphView extends View {
		
		private int textSize = usableScreenHeight / 28;
		private int borderHeight = usableScreenHeight / 24;
		private int borderSize = 2;
		private float valueMin, valueMax;
		private int dp;
		
		private int divider = 5;
		/**
		 * With displayWidth 480, the bar is split into sections of (480 - 20) / 5 = 92 px,
		 * starting after the 10 px offset.
		 */
		private int minMaxOffset = (displayWidth - 20)/divider;
		private int barOffset = 10;
		private int valueRectWidth, barColor;
		
		private DecimalFormat decimalFormat = new DecimalFormat();
		private Paint paint = new Paint();

		public BarGraphView(Context context, float measured, float min, float max, int dp) {
			super(context);
			valueMin = min;
			valueMax = max;
			this.dp = dp;
			
			// A measure of -1 is drawn as 0.
			if(measured != -1f) {
				setValueRectWidth(measured);
			}
			else {
				setValueRectWidth(0);
			}
			
			Logger.d("erro bargraphs ingles", "measured: "+measured);
		}
		
		@SuppressWarnings("deprecation")
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);			
			
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(barColor);
			// The filled part runs from barOffset to valueRectWidth, one pixel inside the frame's
			// top and bottom.
			canvas.drawRect(barOffset, 1, valueRectWidth, borderHeight-1, paint);
			
			paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderSize);
            paint.setColor(Color.BLACK);
			canvas.drawRect(barOffset, 1, displayWidth - barOffset, borderHeight-1, paint);
            
            // Inner frame from minMaxOffset + barOffset to 4 * minMaxOffset + barOffset, which is
            // 102 to 378 px in the 480 px example.
            canvas.drawRect(minMaxOffset + barOffset, 1, minMaxOffset*(divider-1) + barOffset, borderHeight-1, paint);
            
            // The text size is recomputed on each draw, replacing the field's initial value, so it
            // follows the current row count.
            if(nOfItemsShown == 2) {
            	textSize = (int) (usableScreenHeight * 0.06f);
            }
            else {
            	textSize = (int) (usableScreenHeight * 0.036f);
            }
            
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setTextSize(textSize);
            
            decimalFormat.setGroupingUsed(false);

            decimalFormat.setMaximumFractionDigits(dp);  
            decimalFormat.setMinimumFractionDigits(dp);
            
            // Min and Max labels sit under the ends of the inner frame. Each is shifted left by a
            // sixth of the text size per character of the raw float text and drawn 0.9 text
            // heights below the bar.
            canvas.drawText(decimalFormat.format(valueMin), minMaxOffset - String.valueOf(valueMin).length()*textSize/6, borderHeight+(textSize*9/10), paint);
            canvas.drawText(decimalFormat.format(valueMax), minMaxOffset*(divider-1) - String.valueOf(valueMax).length()*textSize/6, borderHeight+(textSize*9/10), paint);
		}
		
		/**
		 * Yellow below Min, red above Max, green inside the range; the width is then computed and
		 * the view redrawn.
		 */
		public void setValueRectWidth(float valueMeasured) {
			if(valueMeasured < valueMin) {
				barColor = Color.YELLOW;
			}
			else if(valueMeasured > valueMax) {
				barColor = Color.RED;
			}
			else {
				barColor = Color.GREEN;
			}
			
			// The min..max range spans the middle (divider - 2) sections of the bar
			valueRectWidth = (int) (((valueMeasured-valueMin)/(valueMax-valueMin)*(divider-2)+1)*(minMaxOffset) + barOffset); 
			
			// Clamped to half a section past the offset (56 px in the example) and to five
			// sections (470 px, the outer frame's right edge), so values far outside the range
			// still show as a short or a full bar.
			if(valueRectWidth < minMaxOffset/2 + barOffset) {
				valueRectWidth = minMaxOffset/2 + barOffset;
			}
			else if(valueRectWidth > minMaxOffset*5 + barOffset) {
				valueRectWidth = minMaxOffset*5 + barOffset;
			}
			invalidate();
		}
	}
}
