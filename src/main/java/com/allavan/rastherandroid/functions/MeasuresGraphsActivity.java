/*
 * Shows one or two live measurement graphs for values read from a device over a Bluetooth link,
 * each under a titled row. A background task loads the measurement definitions from the module's
 * XML and the database. The chosen items are then set up and a request and acknowledgement
 * exchange starts: a set-visible request whose first reply lists supported indexes, another
 * set-visible, then repeated get-value requests. Each get-value reply is decoded into the item's
 * Measure string and appended to its Graph. The handler alternates between reading each message as
 * data and as an acknowledgement, and the state field decides which request the next
 * acknowledgement sends. Pausing, reordering, leaving the screen and back presses only change that
 * state, so sending stops at the next acknowledgement rather than at once.
 */
package com.allavan.rastherandroid.functions;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.allavan.rastherandroid.R;
import com.allavan.rastherandroid.SettingsActivity;
import com.allavan.rastherandroid.choice.PositionActivity;
import com.allavan.rastherandroid.controller.BluetoothService;
import com.allavan.rastherandroid.controller.XmlReader;
import com.allavan.rastherandroid.model.Grafico;
import com.allavan.rastherandroid.utils.Graph;
import com.allavan.rastherandroid.utils.Logger;
import com.allavan.rastherandroid.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class MeasuresGraphsActivity extends RastherListMeasuresActivity {
	//States
	private final static int STATE_START = 0;
	/**
	 * Protocol states read by the handler: each acknowledgement sends the request that belongs to
	 * the current state, STATE_PAUSED sends nothing, and STATE_FINISH closes the screen.
	 */
	private final static int STATE_SET_VISIBLE = 1;
	private final static int STATE_GET_VALUE = 2;
	private final static int STATE_PAUSED = 3;
	private final static int STATE_FINISH = 4;
	//Graphics vars
	private ArrayList<Graph> graphs;
	/**
	 * One flag per graph, kept in the same order as graphs and items; each stays true until
	 * makeListItemChanges first attaches that chart to its row.
	 */
	private ArrayList<Boolean> firstGraphPaiting;
	private Menu menu;
	/**
	 * Set by pauseGraphs and cleared by resumeGraphs; updateMenu uses it to show either pause or
	 * resume, and to show reports only while paused.
	 */
	private boolean graphsArePaused;
	private final static String TYPE_ANALOGIC = "Analogic";
	/**
	 * True while the drag list replaces the normal list; a back press then leaves reorder mode
	 * instead of closing the screen.
	 */
	private boolean isDragging = false;

	private int state;
	/**
	 * When true, the next read message is taken as the device's acknowledgement and triggers the
	 * next request; when false, it is taken as a data reply. The handler flips it on every read
	 * message.
	 */
	private boolean isReceivingAck;
	private ArrayList<Item> allItemsFromXml;
	private ArrayList<Integer> supportedList;
	/**
	 * Keeps the back-press timeout thread looping; finishActivity clears it.
	 */
	private boolean threadRunning;
	private Thread timeOutThread;
	private final static long HOUR = 3600000;
	private final static int HOURS = 24;
	private final static long DAY = HOUR * HOURS;
	/**
	 * Snapshot of the first visible row and the row count, compared in STATE_GET_VALUE with
	 * firstVisible and nOfItemsShown to decide whether a new set-visible request is needed.
	 */
	private int lastFirstVisible;
	private int lastItemsShown;
	private long initFinishTimeOut;

	/**
	 * True while a report is being chosen, so that onStop does not pause and onStart does not
	 * restart the exchange.
	 */
	private boolean choosingReport = false;
	/**
	 * Bound to the looper of the thread that builds the activity, and drives the whole exchange
	 * from BluetoothService messages.
	 */
	private final Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// received message
			case BluetoothService.MESSAGE_READ:
				ArrayList<String> receivedMessage = (ArrayList<String>) msg.obj;
				if(isReceivingAck){
					isReceivingAck = false;
					switch(state){
					case STATE_START:
						state = STATE_SET_VISIBLE;
						sendSetVisible();
						break;
					case STATE_SET_VISIBLE:
						state = STATE_GET_VALUE;
						sendGetValue();
						break;
					case STATE_GET_VALUE:
						//checar se estao equivalentes os items mostrados e a atual posicao
						if(lastItemsShown != nOfItemsShown || lastFirstVisible != firstVisible){
							state = STATE_SET_VISIBLE;
							sendSetVisible();
						}else
							sendGetValue();
						break;
					// No request is sent, so polling stops here until restartCommunication sends
					// get-value again.
					case STATE_PAUSED:
						break;	
					// Closing waits for this acknowledgement so the last reply has been answered;
					// the back-press thread covers the case where none arrives.
					case STATE_FINISH:
						finishActivity();
						break;
					}
				}else{
					// Data reply: the flag flips so the following message is read as the
					// acknowledgement, and any reply of more than four tokens is answered with
					// sendAck.
					isReceivingAck = true;
					// A reply of four tokens or fewer counts as a communication error: polling is
					// paused, and the error dialog only offers to close the screen.
					if(receivedMessage.size() > 4){
						switch(state){
						case STATE_START:
							// The first reply after startCommunicating carries the supported
							// indexes, and the progress dialog shown in onCreate is closed here.
							supportedList = getSupported(bluetoothService.cmd.getData(receivedMessage));
							dismissDialog();
							customAdapter.notifyDataSetChanged();
							for(int  i = 0; i < items.size(); i++){
								Logger.d("Rasther Log","items " + i + ": " + items.get(i).getString("Message value"));
							}
							for(int  i = 0; i < allItemsFromXml.size(); i++){
								Logger.d("Rasther Log","all items " + i + ": " + allItemsFromXml.get(i).getString("Message value"));
							}
							bluetoothService.cmd.sendAck();
							break;
						case STATE_SET_VISIBLE:
							bluetoothService.cmd.sendAck();
							break;
						case STATE_GET_VALUE:
							// Decodes the value into the matching item and graph, then rebinds the
							// rows so the new text is shown.
							setNewMeasure(bluetoothService.cmd.getData(receivedMessage));
							customAdapter.notifyDataSetChanged();
							bluetoothService.cmd.sendAck();
							break;
						case STATE_PAUSED:
							bluetoothService.cmd.sendAck();
							break;
						case STATE_FINISH:
							bluetoothService.cmd.sendAck();
							break;
						}
					}else{
						pauseCommunication();
						showErrorPopUp("--");
					}
				}
				break;
			// connection lost
			case BluetoothService.MESSAGE_CONNECTION_LOST:
				// Closes any open alert before showing the lost-connection notice.
				dismissAlertDialog();
				showConnectionLost();
				break;
			// error 5000
			case BluetoothService.MESSAGE_XML_TIME_OUT:
				restartProtocol();
				break;
			// confirmation
			case BluetoothService.MESSAGE_PROTOCOL_RESTARTED:
				// After a restart, the exchange begins again from STATE_START with a data reply
				// expected, unless the graphs were paused in the meantime.
				if(state != STATE_PAUSED){
					isReceivingAck = false;
					startCommunicating();
				}
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState,handler,true);
		// Holds until the XML task finishes; startCommunicating then moves the state to
		// STATE_START.
		state = STATE_SET_VISIBLE;
		graphsArePaused = false;
		setLabel(getResources().getString(R.string.graphics));
		firstGraphPaiting = new ArrayList<Boolean>();
		isReceivingAck = false;
		threadRunning = true;
		
		allItemsFromXml = new ArrayList<Item>();
		items = new ArrayList<Item>();
		graphs = new ArrayList<Graph>();
		showDialog();
		// Loading runs off the main thread, and graphs and communication are set up in its
		// onPostExecute.
		new readXml().execute(this);
	}

	@Override
	public void onBackPressed() {
		// In reorder mode, back only returns to the normal list and restarts polling.
		if(isDragging){
			returnFromOrder();
		}else{
			// Asks the handler to close on the next acknowledgement, and starts a fallback timer
			// in case none arrives.
			state = STATE_FINISH;
			state = STATE_FINISH;
			timeOutThread = new Thread(){
				public void run(){
					initFinishTimeOut = SystemClock.uptimeMillis();
					// On the first pass no time has elapsed, so the thread sleeps 600 ms. On the
					// second pass, about 600 ms after the press, the 500 ms limit is passed and
					// finishActivity runs, which clears threadRunning and ends the loop.
					while(threadRunning){
						if(SystemClock.uptimeMillis() > 
								(initFinishTimeOut + 500)){
							Logger.d("MensagensBluetooth", "Time Out measures");
							finishActivity();
						}
						try {
							sleep(600);
						} catch (InterruptedException e) {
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
		// Leaving the screen while requests are flowing pauses them; while a report is being
		// chosen the state is left as it is.
		if((state == STATE_START || state == STATE_SET_VISIBLE || state == STATE_GET_VALUE)
				&& !choosingReport){
			pauseCommunication();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Polling resumes on return from a pause or when libStartScreens is set. A return from a
		// report choice only clears choosingReport and sends nothing.
		if(state == STATE_PAUSED || libStartScreens){
			libStartScreens = false;
			if(!choosingReport){
				restartCommunication();
			}else{
				choosingReport = false;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_measures_graphs, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_save_screenshot:
			// Screenshot number kept in preferences under Print Count. It starts at 0 and is only
			// raised after a successful capture, so each call passes the next unused number.
			int contagem= 0;
			View view = listView.getRootView();
			try {
				if(sharedPreferences.contains("Print Count")){
					contagem = sharedPreferences.getInt("Print Count", 0);
				}
			} catch (NullPointerException e) {
				Logger.d("TroubleCodes","onOptionsItemSelected:: NULL POINTER NO COMMIT");
				e.printStackTrace();
			}
			Boolean resScreenShot = Utils.getScreenShot(getApplicationContext(), view,contagem);
			if (resScreenShot){
				sharedPreferences.edit().putInt("Print Count", contagem + 1).commit();
			}
			// The menu event counts as handled only when the capture succeeded.
			handled = resScreenShot;
			break;
		case R.id.reports:
			// Set before the report screen may open. When no report exists, one is chosen first
			// and the graphs are saved in onActivityResult; otherwise they are saved at once.
			choosingReport = true;
			if(!existReport()){
				selectReport();
			}else{
				saveGraphToReport();
			}
			break;
		case R.id.pause:
			pauseGraphs();
			break;
		case R.id.resume:
			resumeGraphs();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case CREATE_OR_CHOOSE_REPORT_REQUEST:
			// Only a confirmed report choice saves the graphs; a cancelled choice saves nothing.
			if (resultCode == RESULT_OK) {
				saveGraphToReport();
			}
			break;
		}
	}
	
	private void saveGraphToReport(){
		// Saves the first graph's item and chart image to the available report, and the second as
		// well when two graphs exist; the toast wording follows that count.
		Grafico grafico = new Grafico(items.get(0));
		grafico.setBitmap(getBitMap(0));
		db.insertGraph(grafico, getReportAvaiable());
		if(graphs.size() > 1){
			Grafico grafico2 = new Grafico(items.get(1));
			grafico2.setBitmap(getBitMap(1));
			db.insertGraph(grafico2, getReportAvaiable());
			Toast.makeText(this, getString(R.string.txt_graficos_inseridos), Toast.LENGTH_LONG).show();
		}else{
			Toast.makeText(this, getString(R.string.txt_grafico_inserido), Toast.LENGTH_LONG).show();
		}
	}

	private Bitmap getBitMap(int position) {
		
		// With the drawing cache on, getDrawingCache returns a bitmap of the chart as it is drawn
		// now.
		graphs.get(position).getChart().setDrawingCacheEnabled(true);
		Bitmap bitmap = graphs.get(position).getChart().getDrawingCache();
		graphs.get(position).getChart().setDrawingCacheEnabled(true);
		
		return bitmap;
	}
	
	private void pauseGraphs(){
		// Sets the flag, stops polling at the next acknowledgement and pauses every graph. Each
		// chart is then put back into its layout at full width and half the usable height, and the
		// menu switches to resume and reports.
		graphsArePaused = true;
		pauseCommunication();
		for (int i = 0; i < graphs.size(); i++) {
			graphs.get(i).pause();
		}
		LinearLayout rela_layout = (LinearLayout)findViewById(R.id.linear_graph1);
		if(rela_layout != null){
			rela_layout.removeAllViews();
			rela_layout.addView(graphs.get(0).getChart(), displayWidth, usableScreenHeight/2);
		}
		if(graphs.size()>1){
			rela_layout = (LinearLayout)findViewById(R.id.linear_graph2);
			if(rela_layout != null){
				rela_layout.removeAllViews();
				rela_layout.addView(graphs.get(1).getChart(), displayWidth, usableScreenHeight/2);
			}
		}
		updateMenu();
	}
	
	private void resumeGraphs(){
		// Mirrors pauseGraphs, except that the second chart is only put back when its layout is
		// visible.
		graphsArePaused = false;
		restartCommunication();
		for (int i = 0; i < graphs.size(); i++) {
			graphs.get(i).start();
		}
		LinearLayout rela_layout = (LinearLayout)findViewById(R.id.linear_graph1);
		if(rela_layout != null){
			rela_layout.removeAllViews();
			rela_layout.addView(graphs.get(0).getChart(), displayWidth, usableScreenHeight/2);
		}
		if(graphs.size()>1){
			rela_layout = (LinearLayout)findViewById(R.id.linear_graph2);
			if(rela_layout != null){
				if(rela_layout.getVisibility() == View.VISIBLE){
					rela_layout.removeAllViews();
					rela_layout.addView(graphs.get(1).getChart(), displayWidth, usableScreenHeight/2);
				}
			}
		}
		updateMenu();
	}
	
	private void updateMenu(){
		// Needs the menu kept by onPrepareOptionsMenu, so it must not run before the menu is
		// prepared.
		if (graphsArePaused){
			menu.findItem(R.id.pause).setVisible(false);
			menu.findItem(R.id.resume).setVisible(true);
			menu.findItem(R.id.reports).setVisible(true);
		}else{
			menu.findItem(R.id.pause).setVisible(true);
			menu.findItem(R.id.resume).setVisible(false);
			menu.findItem(R.id.reports).setVisible(false);
		}
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		this.menu = menu;
		updateMenu();
		return true;
	}

	public void onClickBtnDragOk(View view){
		// Called by the OK button shown during reordering.
		returnFromOrder();
	}
	@Override
	protected void initializeVariables() {
		// At most two rows, one per graph; the visible-row snapshot starts at rows 0 and 1.
		maxItems = 2;
		rowLayoutId2 = R.layout.row_graphs_2;
		rowLayoutIdOrder = R.layout.row_order;
		
		rowLayoutIdFirst = rowLayoutId2;
		nOfItemsShown = maxItems;
		lastItemsShown = nOfItemsShown;
		lastFirstVisible = 0;
		lastVisible = maxItems-1;
	}

	@Override
	protected void startNextActivity(int position) {
	}

	@Override
	protected void makeListItemChanges(View row, Item item, int position) {
		// In normal mode, text sizes are derived from usableScreenHeight: title and unit get a
		// 24th of it and the measure a 9th, so 960 px gives 40 and 106 px. The row's measure is
		// fed to its graph, and the chart is attached only on the first bind. In drag mode,
		// measure and unit are hidden and the order handle is shown.
		Logger.d("caiao","position graphs: " + position);
		RelativeLayout rela_layout = (RelativeLayout)row.findViewById(R.id.relative_parent);
		TextView txt_title = (TextView)row.findViewById(R.id.txt_title);
		if(txt_title != null){
			txt_title.setText(item.getString("Message value"));
			txt_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, usableScreenHeight/24);
		}
		if(!isDragging){
			rela_layout.setMinimumHeight(itemHeight -2);
			/*Editar Layout*/
			TextView txt_measure = (TextView)row.findViewById(R.id.txt_measure);
			if(txt_measure != null){
				txt_measure.setText(item.getString("Measure"));
				txt_measure.setTextSize(TypedValue.COMPLEX_UNIT_PX, usableScreenHeight/9);
			}
			
			TextView txt_unit = (TextView)row.findViewById(R.id.txt_unit);
			if(txt_unit != null){
				txt_unit.setText(item.getString("Unit"));
				txt_unit.setTextSize(TypedValue.COMPLEX_UNIT_PX, usableScreenHeight/24);
			}
			
			ImageView img_order = (ImageView)row.findViewById(R.id.img_order);
			if(img_order != null){
				img_order.setVisibility(View.INVISIBLE);
			}
			
			Graph graph = graphs.get(position);
			Logger.d("chart","POSITION: " + position);
			// Measure holds the literal text null until a reply arrives, so nothing is plotted
			// before the first value.
			if(!item.getString("Measure").equalsIgnoreCase("null")){
				graph.addValue(Double.parseDouble(item.getString("Measure")));
			}
			// Attaches the chart to this row only on the first bind of the position, then clears
			// the flag for later rebinds.
			if(firstGraphPaiting.get(position)){
				Logger.d("chart","firstGraphPainting");
				/*LINEAR LAYOUT PODE SER NULL, SE PODE RETORNA-LO!*/
				LinearLayout linear_ = (LinearLayout)row.findViewById(R.id.linear_drawing);
				linear_.addView(graph.getChart(),displayWidth,usableScreenHeight/2);
				firstGraphPaiting.set(position, false);
			}
		}else{
			// Drag rows get the drag height, and the container is pinned to the bottom of the row.
			rela_layout.setMinimumHeight(itemDragHeight);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rela_layout.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rela_layout.setLayoutParams(params);		    
			
			TextView txt_measure = (TextView)row.findViewById(R.id.txt_measure);
			if(txt_measure != null){
				txt_measure.setVisibility(View.INVISIBLE);
			}
			
			TextView txt_unit = (TextView)row.findViewById(R.id.txt_unit);
			if(txt_unit != null){
				txt_unit.setVisibility(View.INVISIBLE);
			}
			
			ImageView img_order = (ImageView)row.findViewById(R.id.img_order);
			if(img_order != null){
				img_order.setVisibility(View.VISIBLE);
			}
		}
	}

	private void drawGraphs(){
		// Called once after loading. It puts graph 0 into linear_graph1 and any other into
		// linear_graph2, skipping a layout not found in the current view. Measure is still the
		// null text set by itemConstructor here, so normally no value is added.
		for (int i = 0; i < graphs.size(); i++) {
			Graph graph = graphs.get(i);
			Logger.d("chart","POSITION: " + i);
			if(!items.get(i).getString("Measure").equalsIgnoreCase("null")){
				graph.addValue(Double.parseDouble(items.get(i).getString("Measure")));
			}
			/*LINEAR LAYOUT PODE SER NULL, SE PODE RETORNA-LO!*/
			LinearLayout linear_ = null;
			if(i == 0){
				linear_ = (LinearLayout)findViewById(R.id.linear_graph1);
			}else{
				linear_ = (LinearLayout)findViewById(R.id.linear_graph2);
			}
			if(linear_ != null){
				linear_.addView(graph.getChart(),displayWidth,usableScreenHeight/2);
			}
				
		}
	}
	
	@Override
	protected void startListView(int listViewId, int rowTypeLayout){
		// The adapter works on the same items list that setNewMeasure updates, so
		// notifyDataSetChanged shows new values.
		customAdapter = new CustomListViewAdapter(this, rowTypeLayout, items);
		listView = (ListView) findViewById(listViewId);
			
	    listView.setAdapter(customAdapter);
	    // swallow scroll gestures so the list stays still
	    listView.setOnTouchListener(new View.OnTouchListener()
	    {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_MOVE){
					return true;
				}
				// Taps and all other events still reach the list.
				return false;
			}
	    });
	}

	private void setTextsHeights(View row, int list_size){
		TextView txt_measure = (TextView)row.findViewById(R.id.txt_measure);
		TextView txt_unit = (TextView)row.findViewById(R.id.txt_unit);
		ImageView img_order = (ImageView)row.findViewById(R.id.img_order);
		if(img_order != null && txt_measure != null || txt_unit != null){
			// Only a list size of 8 changes anything: the measure text becomes three tenths of
			// itemHeight, so 100 px rows give 30 px text.
			switch(list_size){
			case 8:
				txt_measure.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemHeight*3/10);
				break;
			}
		}
	}
	
	private void prepareToOrder(){
		// Pauses polling and swaps the normal list for the drag list, hiding the title's right
		// image and showing the OK button; returnFromOrder undoes each step and restarts polling.
		isDragging = true;
		pauseCommunication();
		listView.setVisibility(View.GONE);
		listViewDrag.setVisibility(View.VISIBLE);
		customAdapterDrag.notifyDataSetChanged();
		ImageView img_title_right = (ImageView)findViewById(R.id.img_title_right);
		img_title_right.setVisibility(View.INVISIBLE);
		Button okBtn = (Button)findViewById(R.id.btn_drag_ok);
		okBtn.setVisibility(View.VISIBLE);
	}
	
	private void returnFromOrder(){
		isDragging = false;
		restartCommunication();
		listView.setVisibility(View.VISIBLE);
		listViewDrag.setVisibility(View.GONE);
		customAdapter.notifyDataSetChanged();
		ImageView img_title_right = (ImageView)findViewById(R.id.img_title_right);
		img_title_right.setVisibility(View.VISIBLE);
		Button okBtn = (Button)findViewById(R.id.btn_drag_ok);
		okBtn.setVisibility(View.GONE);
	}

	@Override
	protected void showPopUp(View row, int position) {
		
	}
		
	/**
	 * Picks a column from the size (MED or LONG), the table (UNIT or VALUE) and the language
	 * (Spanish, English, or otherwise the Portuguese column). It then queries the row whose index
	 * column equals idString and returns that row's first column, or null when no row matches.
	 */
	private String getStringDB(String table, String idString, String size, int language){
		String unitStr = null;
		Cursor mCursor = null;
		
		if(size.equalsIgnoreCase("MED")){
			if(table.equalsIgnoreCase("UNIT")){
				if(language == SettingsActivity.IDIOMA_POS_ESPANHOL){
					mCursor = db.getEntries("UNIT_TAB", new String[] {
							"UNIT_ES_MED" }, new String[] {
							"UNIT_IDX" }, new String[] { idString },
							null);	
				}else if(language == SettingsActivity.IDIOMA_POS_INGLES){
					mCursor = db.getEntries("UNIT_TAB", new String[] {
							"UNIT_EN_MED" }, new String[] {
							"UNIT_IDX" }, new String[] { idString },
							null);
				}else{
					mCursor = db.getEntries("UNIT_TAB", new String[] {
							"UNIT_PT_MED" }, new String[] {
							"UNIT_IDX" }, new String[] { idString },
							null);
				}
			}if(table.equalsIgnoreCase("VALUE")){
				if(language == SettingsActivity.IDIOMA_POS_ESPANHOL){
					mCursor = db.getEntries("VALUE_TAB", new String[] {
							"VALUE_ES_MED" }, new String[] {
							"VALUE_IDX" }, new String[] { idString },
							null);	
				}else if(language == SettingsActivity.IDIOMA_POS_INGLES){
					mCursor = db.getEntries("VALUE_TAB", new String[] {
							"VALUE_EN_MED" }, new String[] {
							"VALUE_IDX" }, new String[] { idString },
							null);
				}else{
					mCursor = db.getEntries("VALUE_TAB", new String[] {
							"VALUE_PT_MED" }, new String[] {
							"VALUE_IDX" }, new String[] { idString },
							null);
				}
			}
		}else if(size.equalsIgnoreCase("LONG")){
			if(table.equalsIgnoreCase("UNIT")){
				if(language == SettingsActivity.IDIOMA_POS_ESPANHOL){
					mCursor = db.getEntries("UNIT_TAB", new String[] {
							"UNIT_ES_LONG" }, new String[] {
							"UNIT_IDX" }, new String[] { idString },
							null);	
				}else if(language == SettingsActivity.IDIOMA_POS_INGLES){
					mCursor = db.getEntries("UNIT_TAB", new String[] {
							"UNIT_EN_LONG" }, new String[] {
							"UNIT_IDX" }, new String[] { idString },
							null);
				}else{
					mCursor = db.getEntries("UNIT_TAB", new String[] {
							"UNIT_PT_LONG" }, new String[] {
							"UNIT_IDX" }, new String[] { idString },
							null);
				}
			}if(table.equalsIgnoreCase("VALUE")){
				if(language == SettingsActivity.IDIOMA_POS_ESPANHOL){
					mCursor = db.getEntries("VALUE_TAB", new String[] {
							"VALUE_ES_LONG" }, new String[] {
							"VALUE_IDX" }, new String[] { idString },
							null);	
				}else if(language == SettingsActivity.IDIOMA_POS_INGLES){
					mCursor = db.getEntries("VALUE_TAB", new String[] {
							"VALUE_EN_LONG" }, new String[] {
							"VALUE_IDX" }, new String[] { idString },
							null);
				}else{
					mCursor = db.getEntries("VALUE_TAB", new String[] {
							"VALUE_PT_LONG" }, new String[] {
							"VALUE_IDX" }, new String[] { idString },
							null);
				}
			}
		}
		// Hands the cursor to the activity to manage rather than closing it here.
		startManagingCursor(mCursor);
		mCursor.moveToFirst();
		if(mCursor.getCount() > 0){
			unitStr = mCursor.getString(0);
		}
		
		return unitStr;
	}
	
	private ArrayList<Item> fillDataMeasures() throws Resources.NotFoundException, XmlPullParserException, IOException {
		// Builds one Item per XML entry, in file order.
		ArrayList<Item> ret_item = new ArrayList<Item>();
		ArrayList<Item> xmlData = new ArrayList<Item>();
		xmlData = XmlReader.getXmlDataValue(Utils.getXmlParserFromModule(this, extras.getString("Module XML")), this);
		for(int i = 0; i < xmlData.size(); i++){
			String typeString = null;
			// A value name that comes back null or empty falls back first to the medium text for
			// language position 0, then to the long text for language position 0.
			String valueString = getStringDB("VALUE", xmlData.get(i).getString("Message"), "MED",sharedPreferences.getInt("Language Position", 0));		
			if (valueString == null || valueString.equals("")){
				valueString = getStringDB("VALUE", xmlData.get(i).getString("Message"), "MED",0);
				if(valueString == null || valueString.equals("")){
					valueString = getStringDB("VALUE", xmlData.get(i).getString("Message"), "LONG",0);
				}
			}
			Logger.d("dezao2","Unit: " + xmlData.get(i).getString("Unit"));
			// Units are looked up only in the current language and only when the entry has one;
			// otherwise the unit stays null.
			if(xmlData.get(i).getString("Unit") != null){
				typeString = getStringDB("UNIT", xmlData.get(i).getString("Unit"), "MED",sharedPreferences.getInt("Language Position", 0));
				Logger.d("dezao2","unit found: " + typeString);
			}
			ret_item.add(itemConstructor(
					valueString,
					xmlData.get(i).getString("Typename"),
					typeString,
					xmlData.get(i).getString("Decimal Point"),
					xmlData.get(i).getString("Min"),
					xmlData.get(i).getString("Max"),
					xmlData.get(i).getString("Analisis Graph Flag")));
		}
		return ret_item;
	}
	protected Item itemConstructor(String... strings){
		// Expects at least seven strings in this fixed order. Measure starts as the literal text
		// null, which the drawing code checks before parsing.
		Item item = new Item();
		item.addString("Message value", strings[0]);
		item.addString("Typename", strings[1]);
		item.addString("Unit", strings[2]);
		item.addString("Decimal Point", strings[3]);
		item.addString("Min", strings[4]);
		item.addString("Max", strings[5]);
		item.addString("Analisis Graph Flag", strings[6]);
		item.addString("Measure", "null");
		return item;
	}
	
	private ArrayList<Integer> getSupported(ArrayList<String> message){
		ArrayList<Integer> supportedIndex = new ArrayList<Integer>();
		// Token 2 is the hex count and tokens 3 to count+2 are hex indexes; indexes not below the
		// number of XML items are dropped. For example, tokens 03, 00, 05, 7F with 10 items give
		// count 3 and keep 0 and 5.
		int index = 2;
		int size = Integer.parseInt(message.get(index), 16);
		index++;
		if(size > 0){
			for(int i = index; i < size+3; i++){
				if(Integer.parseInt(message.get(i), 16) < allItemsFromXml.size()){
					supportedIndex.add(Integer.parseInt(message.get(i), 16));
				}
			}
			return supportedIndex;
		}else{
			return supportedIndex;
		}
	}

	private void fillSupported(){
		// Graph 1 and Graph 2 in the extras are indexes into allItemsFromXml. The selected Item
		// objects go into items, a Graph built from that item's name, limits and unit goes into
		// graphs, and a true flag goes into firstGraphPaiting. All three lists stay aligned, with
		// position 0 for graph 1 and position 1 for graph 2.
		items.add(allItemsFromXml.get(extras.getInt("Graph 1")));
		// adicionar graficos
		// aceitar 1 ou 2 graficos
		graphs.add(new Graph(this,allItemsFromXml.get(extras.getInt("Graph 1")).getString("Message value"),
				allItemsFromXml.get(extras.getInt("Graph 1")).getString("Min"),
				allItemsFromXml.get(extras.getInt("Graph 1")).getString("Max"),
				allItemsFromXml.get(extras.getInt("Graph 1")).getString("Unit")));
		firstGraphPaiting.add(true);
		
		if(extras.getInt("Number of Graphs") > 1){
			items.add(allItemsFromXml.get(extras.getInt("Graph 2")));
			// adicionar graficos
			// aceitar 1 ou 2 graficos
			graphs.add(new Graph(this,allItemsFromXml.get(extras.getInt("Graph 2")).getString("Message value"),
					allItemsFromXml.get(extras.getInt("Graph 2")).getString("Min"),
					allItemsFromXml.get(extras.getInt("Graph 2")).getString("Max"),
					allItemsFromXml.get(extras.getInt("Graph 2")).getString("Unit")));
			firstGraphPaiting.add(true);
		}
	}
	
	private void sendSetVisible(){
		ArrayList<String> nextMessage = new ArrayList<String>();
		// Request 10 25. The third token is the graph count plus one, which for one or two graphs
		// equals the number of tokens after it. Then comes the count, then each graph index as
		// upper-case hex of its low byte; graphs 3 and 17 give 10, 25, 3, 2, 3, 11.
		nextMessage.add("10");
		nextMessage.add("25");
		nextMessage.add(String.valueOf(extras.getInt("Number of Graphs")+1));
		nextMessage.add(String.valueOf(extras.getInt("Number of Graphs")));
		nextMessage.add(Integer.toHexString(extras.getInt("Graph 1") & 0xff).toUpperCase());
		if(extras.getInt("Number of Graphs") > 1){
			nextMessage.add(Integer.toHexString(extras.getInt("Graph 2") & 0xff).toUpperCase());
		}
		Logger.d("Measures","mudando graficos " + nOfItemsShown + ": " + firstVisible + " - " + lastVisible);
		bluetoothService.write(nextMessage);
		Logger.d("Measures","SendSetVisible");
	}
	private void sendGetValue(){
		ArrayList<String> nextMessage = new ArrayList<String>();
		// Get-value request 10 26 00; each acknowledgement in STATE_GET_VALUE sends it again.
		nextMessage.add("10");
		nextMessage.add("26");
		nextMessage.add("00");
		bluetoothService.write(nextMessage);
		Logger.d("Measures","SendGetValue");
	}
	
	private void setNewMeasure(ArrayList<String> data){
		int positionArray = 0;
		// Token 3 is the hex item index, matched against Graph 1 and then Graph 2 to find the row;
		// replies for any other index are ignored. Token 4 is the value type, accepted with or
		// without a leading zero.
		if(data.size()>3){
			if(Integer.parseInt(data.get(3),16) == extras.getInt("Graph 1")){
				positionArray = 0;
			}else if(Integer.parseInt(data.get(3),16) == extras.getInt("Graph 2")){
				positionArray = 1;
			}else{
				return;
			}
			
			if(positionArray < items.size() && positionArray >= 0){
				int size = Integer.parseInt(data.get(2),16) - 2;
				int i = 0;
				String type = data.get(4);
				
				if(type.equals("7") || type.equals("8") || type.equalsIgnoreCase("A")|| type.equals("07") || type.equals("08") || type.equalsIgnoreCase("0A")){
					// For text types, token 5 is the character count, and each following token is
					// one character code in hex.
					int stringSize = Integer.parseInt(data.get(5),16);
					String convert = "";
					for(int num = 6; num < stringSize+6; num++){
						convert += String.valueOf((char)Integer.parseInt(data.get(num),16));
					}
					items.get(positionArray).addString("Measure", convert);
		
					Logger.d("Measures","TIPO STRING: " + convert);
				}else if(type.equalsIgnoreCase("B") || type.equals("C") || type.equalsIgnoreCase("0B")||type.equalsIgnoreCase("0C")){
					// Subtype 0 is a 32-bit little-endian number in tokens 6 to 9, divided by ten
					// to the power in token 11, with its unit looked up by token 10 in the
					// Portuguese long unit column. For example, 10 27 00 00 with decimals 02 gives
					// 10000 / 100 = 100.0.
					if(data.get(5).equals("0") || data.get(5).equals("00")){
						int n01MSB = 16777216*Integer.parseInt(data.get(9),16)
								+ Integer.parseInt(data.get(8),16)*65536
								+ Integer.parseInt(data.get(7),16)*256;
						double value = Integer.parseInt(data.get(6),16) + n01MSB;
						value = value/Math.pow(10, Integer.parseInt(data.get(11),16));
						Cursor mCursor = db.getEntries("UNIT_TAB", new String[] {
								"UNIT_PT_LONG" }, new String[] {
								"UNIT_IDX" }, new String[] { data.get(10) },
								null);
						mCursor.moveToFirst();
						String unit = null;
						if(mCursor.getCount() > 0){
							unit = mCursor.getString(0);
						}
						mCursor.close();
						items.get(positionArray).addString("Measure", String.valueOf(value));
						items.get(positionArray).addString("Unit", unit);
						Logger.d("Measures","TIPO VAG 0: " + value);
					}else if(data.get(5).equals("1") || data.get(5).equals("01")){
						int n02MSB = Integer.parseInt(data.get(7),16)*256;
						double value = Integer.parseInt(data.get(6),16) + n02MSB;
						items.get(positionArray).addString("Measure", value + "");
						Logger.d("Measures","TIPO VAG 1: " + value);
					}else{
						int stringSize = Integer.parseInt(data.get(5),16);
						String convert = "";
						for(int num = 6; num < stringSize+6; num++){
							convert += String.valueOf((char)Integer.parseInt(data.get(num),16));
						}
						items.get(positionArray).addString("Measure", convert);
						
						Logger.d("Measures","TIPO VAG 2: " + convert);
					}
				}else if(type.equals("0") || type.equals("1") || type.equals("2") || type.equals("9") 
					|| type.equals("4") || type.equals("5") || type.equals("6") || type.equals("D") || type.equals("E")
					|| type.equals("00") || type.equals("01") || type.equals("02") || type.equals("09") 
					|| type.equals("04") || type.equals("05") || type.equals("06") || type.equals("0D") || type.equals("0E")){
					
					// Numeric types read every token from 5 to the end as little-endian bytes.
					double value = 0;
					
					int next_pos = 0;
					// little-endian bytes
			    	for(i = 5; i<data.size(); i++){
			    		value += (double)Integer.parseInt(data.get(i),16)*Math.pow(256, next_pos);
			    		next_pos++;
					}
			    	Logger.d("DEBUG1", "valueaux: " + value);
			    	// two's complement for negative values
			    	if(Integer.parseInt(data.get(data.size()-1),16)>=128){
			    		value = (Math.pow(256, next_pos) - value);
				    	Logger.d("DEBUG1", "dentro do if: " + value);
				    	value = 0 - value;
				    	Logger.d("DEBUG1", "dentro do if: " + value);
			    	}
			    	// Analogic items are scaled by their XML decimal point, so 1234 with 2 gives
			    	// 12.34.
			    	if(items.get(positionArray).getString("Typename").equals(TYPE_ANALOGIC)){
						value = value/Math.pow(10, Integer.parseInt(items.get(positionArray).getString("Decimal Point")));
					}
					items.get(positionArray).addString("Measure", String.valueOf(value));
				}
				Logger.d("Measures","atualizando: " + items.get(positionArray).getString("Message value")
						+ " valor: " + items.get(positionArray).getString("Measure"));
				drawNewMeasure(positionArray,items.get(positionArray).getString("Measure"));
			}
		}
		
	}
	private void drawNewMeasure(int position, String measure){
		// Text measures do not parse, so they are logged and the graph gets no point.
		try {
			graphs.get(position).addValue(Double.parseDouble(measure));
		} catch (NumberFormatException e) {
			Logger.d("Measures","not numeric: " + measure);
		}
	}
	
	@Override
	protected void pauseCommunication(){
		// Only the state changes; the next acknowledgement then sends nothing, which halts
		// polling.
		state = STATE_PAUSED;
	}
	
	@Override
	protected void restartCommunication(){
		// When isFree is false nothing is sent here, and the next acknowledgement to arrive sends
		// get-value because of the state.
		state = STATE_GET_VALUE;
		if(bluetoothService.isFree())
			sendGetValue();
	}
	
	protected void startCommunicating(){
		// STATE_START makes the handler read the reply to this set-visible request as the
		// supported-index list. The byte timeout is shortened to 400 here, and finishActivity sets
		// it back to 800.
		state = STATE_START;
		bluetoothService.setHandler(handler);
		bluetoothService.resumeSending();
		bluetoothService.setByteTimeOut(400);
		sendSetVisible();
	}
	
	@Override
	protected void finishActivity(){
		// Stops sending, restores the byte timeout, ends the back-press timeout thread and closes
		// any dialogs before finishing.
		bluetoothService.pauseSending();
		bluetoothService.setByteTimeOut(800);
		threadRunning = false;
		dismissAlertDialog();
		dismissDialog();
		finish();
	}
	
	private void restartProtocol() {

		// Retry shows the progress dialog, resumes sending and passes false to
		// handleError5000Message; the exchange restarts when MESSAGE_PROTOCOL_RESTARTED reaches
		// the handler.
		DialogInterface.OnClickListener onClickListenerPositive = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showDialog();
				bluetoothService.resumeSending();
				bluetoothService.handleError5000Message(false);
				Logger.d("caiao","handle error 5000");
			}
		};
	
		// Giving up closes the progress dialog, sets communicatingIndex to -2 and returns to the
		// position screen. isReceivingAck is set true so the next read message is taken as an
		// acknowledgement.
		DialogInterface.OnClickListener onClickListenerNegative = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismissDialog();
				communicatingIndex = -2;
				backToPosition();
				isReceivingAck = true;
			}
		};
		
		alertDialog = Utils.showRetryPopUp(
				getResources().getString(R.string.error_popup_title),
				getResources().getString(R.string.try_again_question), this, 
				onClickListenerPositive, onClickListenerNegative);
		alertDialog.show();
	}
	
	private void backToPosition() {
		// Passes the same extras on and clears the activities above an existing position screen.
		Intent intent = new Intent(this,PositionActivity.class);
		intent.putExtras(extras);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	/**
	 * Shows the communication error dialog, whose positive button closes the screen through
	 * finishActivity.
	 */
	private void showErrorPopUp(String messageCodeMzb){
		
		DialogInterface.OnClickListener onClickListenerPositive = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finishActivity();
			}
		};
		if(!messageCodeMzb.equalsIgnoreCase("--")){
			alertDialog = Utils.showErrorPopUp(
					getResources().getString(R.string.error_popup_title),
					getResources().getString(R.string.communication_error),
							this, onClickListenerPositive);
			alertDialog.show();
		}else{
			alertDialog = Utils.showErrorPopUp(
					getResources().getString(R.string.error_popup_title),
					getResources().getString(R.string.communication_error),
					this, onClickListenerPositive);
			alertDialog.show();
		}
	}
	/**
	 * Loads allItemsFromXml off the main thread, then on the main thread selects the graphs,
	 * places their charts and starts the exchange. That order matters because startCommunicating
	 * and the handler rely on graphs and items being filled.
	 */
	private class readXml extends AsyncTask<Context, String, String> {

		 @Override
		 protected String doInBackground(Context... obj) {
			try {
				allItemsFromXml = fillDataMeasures();
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		     // Always returns success, so parse errors are only printed and onPostExecute still
		     // runs with whatever allItemsFromXml holds.
		     return "success";
		 }
	
		 @Override
		 protected void onPostExecute(String result) {
			 if(result.equals("success")){
				fillSupported();
				drawGraphs();
				startCommunicating();
			 }
		} 
	}
}
