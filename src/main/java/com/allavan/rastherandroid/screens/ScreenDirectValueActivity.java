/*
 * Shows a list of values that a server sends as hex-string byte messages, one row per item.
 * onScreenCreate reads the title and the item count, fills the list with placeholder rows and
 * requests SCREEN_CLEAR. Each onScreenSend message decodes one item, which is a signed decimal
 * with unit and optional limits, a state text, or a character label. addItem writes that item over
 * the next placeholder, in arrival order, using the shared counter countAdded. makeListItemChanges
 * lays out each row with sizes that getUsableScreenHeight computes after layout, and for decimals
 * with limits it adds a BarGraphView. The buttons only set clicked and nextState, apart from
 * cancel, which also calls onBackPressed.
 */
package com.allavan.rastherandroid.screens;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allavan.rastherandroid.R;
import com.allavan.rastherandroid.functions.RastherListActivity.Item;
import com.allavan.rastherandroid.utils.Logger;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

/*==========================================================*/
/*      Direct value main screen	                        */
/*==========================================================*/

public class ScreenDirectValueActivity extends com.allavan.rastherandroid.screens.ScreenDefaultActivity {
	
	/**
	 * State codes passed to setNextState: SCREEN_CLEAR after the placeholders are built,
	 * SCREEN_ITEM after an item arrives during SCREEN_NONE, and NEXT or PREV from the navigation
	 * buttons.
	 */
	private String SCREEN_CLEAR     = "FC";
	private String SCREEN_ITEM      = "FD";
	private String SCREEN_NEXT      = "01";
	private String SCREEN_PREV      = "02";
	
	/**
	 * Filled in by the runnable posted in getUsableScreenHeight; until it runs they stay 0, so
	 * rows or graphs built earlier get zero sizes.
	 */
	private int usableScreenHeight;
	private int displayWidth;
	private int itemHeight;
	
	/**
	 * Keys into each Item's maps; ITEM_CHECKED and ITEM_MAN share the same key text, one used for
	 * a boolean and one for a string.
	 */
	public static final String ITEM_NAME = "Name";
	public static final String ITEM_MEASURE = "Measure";
	public static final String ITEM_CHECKED = "Man";
	public static final String ITEM_MAN = "Man";
	public static final String ITEM_MSG = "Message";
	public static final String ITEM_MSGVALUE = "Message value";
	public static final String ITEM_DIG_LAST = "Digital Last Value";
	public static final String ITEM_INDEX = "Index";
	public static final String ITEM_UNIT = "Unit";
	public static final String ITEM_TYPE = "Typename";
	public static final String ITEM_DP = "Decimal Point";
	public static final String ITEM_MIN = "Min";
	public static final String ITEM_MAX = "Max";
	public static final String ITEM_ANALISIS_GRAPH = "Analisis Graph Flag";
	public static final String ITEM_ORIGINAL_MEASURE = "Original Measure";
	

    //Botoes da tela Variaveis Diretas
    private Button cancelarDirectValue;
    private Button okDirectValue;
    private Button avancarDirectValue; // Proximo
    private Button voltarDirectValue;    // Anterior
    
    /**
     * Index of the next placeholder that addItem overwrites; it grows by one per added item and
     * stops at items.size().
     */
    private int countAdded = 0;
    
    protected TextView txtTitle;    //titulo da tela

    /**
     * Item count from byte 4 of the create message; exactly this many placeholder rows are made.
     */
    private int total;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Initializes elements on screen

		txtTitle = (TextView) findViewById(R.id.txt_title_2);
		cancelarDirectValue = (Button) findViewById(R.id.button4);
		okDirectValue = (Button) findViewById(R.id.button3);
		avancarDirectValue = (Button) findViewById(R.id.button2);
		voltarDirectValue = (Button) findViewById(R.id.button1);
		
		// Cancel also calls onBackPressed; the other three buttons only record clicked and the
		// requested nextState.
		cancelarDirectValue.setOnClickListener(new View.OnClickListener() {
        
        	@Override
            public void onClick(View v) {
                clicked = true;
                onBackPressed();
            }
        });

        okDirectValue.setOnClickListener(new View.OnClickListener() {
                
            @Override
            public void onClick(View v) {
            	clicked = true;
            	nextState = SCREEN_END;
            }
        });        
        
        avancarDirectValue.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	clicked = true;
            	nextState = SCREEN_NEXT;
            }
        });
        
        voltarDirectValue.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	clicked = true;
            	nextState = SCREEN_PREV;
            }
        });        
        
        setLabel("");
        
        // The measuring runnable is posted to the parent layout so that it runs after layout, when
        // the header and label heights are no longer 0.
        getUsableScreenHeight();
        
		// Initialize array of Items
		items = new ArrayList<Item>();
		
		// Start list view with correct ID and with correct layout
		startListView(R.id.listView, R.layout.row_screen_direct_value);
		
		// Cannot change elements from the listView
		listView.setClickable(false);
	}
	
	/**
	 * Height left for the list is the display height minus the top offset and the header (plus the
	 * label if visible, plus 7 dp); a quarter of it is one row. Example: 1280 - 50 - 200 = 1030,
	 * so itemHeight is 257.
	 */
	protected void getUsableScreenHeight(){
		
		LinearLayout linear = (LinearLayout) findViewById(R.id.linear_parent);
		linear.post(new Runnable(){
		    @Override
		    public void run() {
		        Rect rectgle = new Rect();
		        Window window = ScreenDirectValueActivity.this.getWindow();
		        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);             
		         int statusBarHeight = rectgle.top;
		         View txt = findViewById(android.R.id.content);
		         WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		         Display d = wm.getDefaultDisplay();
		                  // The part of the display below the content view's bottom is subtracted
		                  // from the display height, and the status bar height (top of the visible
		                  // frame) is added.
		                  int contentViewTop = 
		                        d.getHeight()- txt.getBottom()+statusBarHeight;
		                  
		        DisplayMetrics displaymetrics = new DisplayMetrics();
		        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		        int screenHeight = displaymetrics.heightPixels;
		        int screenWidth = displaymetrics.widthPixels;
		        
		        RelativeLayout labelRelative = (RelativeLayout) findViewById(R.id.relative_label);
		        RelativeLayout headerRelative = (RelativeLayout) findViewById(R.id.relative_header);
		        int headerLabelHeight;
		        
		        // Checks if label is visible or not
		        if (labelRelative.getVisibility() == View.VISIBLE){
		        	
		        	// The 7 dp margin is converted to pixels for the current screen density before
		        	// it is added.
		        	headerLabelHeight = (int) (headerRelative.getHeight()
			        		+ labelRelative.getHeight()
			        		+ TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7,
			        				getResources().getDisplayMetrics()));
		        }else{
		        	
		        	headerLabelHeight = (int) (headerRelative.getHeight()
			        		+ TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7,
			        				getResources().getDisplayMetrics()));
		        }
		        Logger.d("Rasther Log", "header relative height: " + headerRelative.getHeight());
		        usableScreenHeight = screenHeight - contentViewTop - headerLabelHeight;;
		        displayWidth = screenWidth;
		        
		        // Integer division, so four rows may leave up to 3 pixels unused.
		        itemHeight = usableScreenHeight / 4;
		        
		    }
		});

	}

	@Override
	void setConstants() {
		
		// Sets which layout will be used for this activity
		layoutResId = R.layout.activity_screen_direct_value;
		
		// Overrides the base class state codes for this screen.
		SCREEN_CANCEL   = "00";
		SCREEN_END      = "FE";
		SCREEN_NONE     = "FF";
		
	}
	
	
	/**
	 * Bytes 1 and 2 form a 16-bit message number with byte 2 as the high byte; "FF","FF" leaves
	 * the title unchanged. Example: "2A","01" gives 1*256+42 = 298, looked up as an INFO string.
	 */
	@Override
	void onScreenCreate(ArrayList<String> receivedMessage) {
		// Create screen operations (received from server)
		
		if(receivedMessage.get(1).equals("FF") && receivedMessage.get(2).equals("FF")){
    		
    	}else{
    		// Get title information from System DB
	        int message = ((Integer.parseInt(receivedMessage.get(2),16))*256) +
	        		Integer.parseInt(receivedMessage.get(1),16);
	        txtTitle.setText(getStringDB("INFO", Integer.toString(message), "LONG"));
    	}

		
		// Get total of messages to receive from server
		total = Integer.parseInt(receivedMessage.get(4), 16);
	
		// Initialize array of Items
		
		for(int i = 0; i < total; i++){
			// A placeholder has an empty name, which makeListItemChanges treats as loading,
			// showing only the "Carregando..." message text.
			items.add(itemConstructor(new String[]{"", "", "Carregando...", "", "", "", "", "", "", ""}));
		}

		setNextState(SCREEN_CLEAR);
	
	}

	@Override
	void onScreenReceive(ArrayList<String> receivedMessage) {
		// Receive screen operations (received from server)
	}

	/**
	 * Byte 0 must be nonzero; byte 2 is the item id, byte 3 the type, and bytes 4 and 5 form the
	 * message number, low byte first. An id already in the list is ignored, so repeated sends make
	 * no duplicate rows.
	 */
	@Override
	void onScreenSend(ArrayList<String> receivedMessage) {
		
		if(Integer.parseInt(receivedMessage.get(0),16) > 0){
			int item = Integer.parseInt(receivedMessage.get(2),16);
			int digital;
			int type = Integer.parseInt(receivedMessage.get(3),16);
			int analog;
			int msgNumber = (Integer.parseInt(receivedMessage.get(5),16)*256) +
					Integer.parseInt(receivedMessage.get(4),16);
			String msg = getStringDB("VALUE", Integer.toString(msgNumber), "LONG");
			
			Logger.d("SCREEN_VALUES", "item: " + item);
			Logger.d("SCREEN_VALUES", "tipo: " + type);
			Logger.d("SCREEN_VALUES", "msgNumber: " + msgNumber);
			Logger.d("SCREEN_VALUES", "msg: " + msg);
			
			// Verifies if measure exists in items
			if(!hasItem(item)){
				
				// The item was not on the arrayList, so it needs to be added
				Item i = new Item();
				switch(type){
				case 1: // It is a Real
					
					// A limits flag of 1 means that bytes 15-18 hold min and bytes 19-22 hold max;
					// the flag also becomes the item's graph flag.
					String limitsFlag = receivedMessage.get(14);
					
					analog = (Integer.parseInt(receivedMessage.get(7),16)*256) +
							Integer.parseInt(receivedMessage.get(6),16);
					String unidadeReal = getStringDB("UNIT", Integer.toString(analog), "LONG");
										
					// Bytes 8-11 form a 32-bit magnitude with the least significant byte first,
					// byte 12 is the sign and byte 13 the decimal places. Example:
					// "39","30","00","00", sign 0, dp 2 gives 12345 / 100 = 123.45, shown as
					// "123,45". A byte 11 of 80 or more wraps the int negative.
					digital = (Integer.parseInt(receivedMessage.get(11),16)*16777216) +
							(Integer.parseInt(receivedMessage.get(10),16)*65536) +
							(Integer.parseInt(receivedMessage.get(9),16)*256) +
							(Integer.parseInt(receivedMessage.get(8),16));
					
					int sign = Integer.parseInt(receivedMessage.get(12),16);
					
					double decimal = digital;
					// A sign byte of 1 marks the value negative.
					if(sign == 1){
						decimal = -decimal;
					}
					
					int dp = Integer.parseInt(receivedMessage.get(13),16);
					
					decimal = decimal / Math.pow(10, dp);
					
					// Comma decimal point, no grouping and exactly dp fraction digits;
					// setAnalysisItemChanges turns the comma back into a dot before parsing.
					DecimalFormat format = new DecimalFormat();
					DecimalFormatSymbols symbols = new DecimalFormatSymbols();
					symbols.setDecimalSeparator(',');
					symbols.setGroupingSeparator('.');
					format.setDecimalFormatSymbols(symbols);
					format.setGroupingUsed(false);
					format.setMaximumFractionDigits(dp);
					format.setMinimumFractionDigits(dp);
					
					String original_measured = format.format(decimal);
					
					String min_value = "";
					String max_value = "";
					
					if(Integer.parseInt(limitsFlag, 16) == 1){
						//tem limites de max e min
						
						int smin = (Integer.parseInt(receivedMessage.get(18),16)*16777216) +
								(Integer.parseInt(receivedMessage.get(17),16)*65536) +
								(Integer.parseInt(receivedMessage.get(16),16)*256) +
								(Integer.parseInt(receivedMessage.get(15),16));
						
						int smax = (Integer.parseInt(receivedMessage.get(22),16)*16777216) +
								(Integer.parseInt(receivedMessage.get(21),16)*65536) +
								(Integer.parseInt(receivedMessage.get(20),16)*256) +
								(Integer.parseInt(receivedMessage.get(19),16));
						
						// Limits use the same dp scaling but have no sign byte, so they are
						// negative only if the 32-bit sum wraps.
						double dsmax = smax;
						double dsmin = smin;
						
						dsmin = dsmin / Math.pow(10, dp);
						dsmax = dsmax / Math.pow(10, dp);
						
						min_value = format.format(dsmin);
						max_value = format.format(dsmax);
						
					}
					
					// Order matches itemConstructor: id, measure, message, type, unit, dp, empty
					// man, limits flag as graph flag, min, max.
					i = itemConstructor(new String[]{String.valueOf(item), original_measured, msg,
							String.valueOf(type), unidadeReal, String.valueOf(dp), "", String.valueOf(Integer.parseInt(limitsFlag, 16)),
							min_value, max_value});
					
					this.addItem(i);
					
					break;
				case 2: // It is a State
					// Bytes 6-7, low byte first, give a state number whose STATE string is shown
					// as the measure.
					int estado = (Integer.parseInt(receivedMessage.get(7),16)*256) +
							Integer.parseInt(receivedMessage.get(6),16);
					String estadoSelecionado = getStringDB("STATE", Integer.toString(estado), "LONG");

					i = itemConstructor(new String[]{String.valueOf(item), estadoSelecionado, msg,
							String.valueOf(type), "", "", "", "", "", ""});
					this.addItem(i);
					break;
				case 3: // It is a label
					// Byte 6 is the length and each following byte is one character code; a length
					// of 0 gives an empty label.
					int tamanho = Integer.parseInt(receivedMessage.get(6),16);
					String label = "";
					for(int j = 0; j < tamanho; j++){
						label = label + (char) Integer.parseInt(receivedMessage.get(j+7),16);
					}
					i = itemConstructor(new String[]{String.valueOf(item), label, msg,
							String.valueOf(type), "", "", "", "", "", ""});
					this.addItem(i);
					break;
				}
			}
			
			// An item moves the screen to SCREEN_ITEM only while the current state is SCREEN_NONE.
			if(currentState == SCREEN_NONE){
				setNextState(SCREEN_ITEM);
			}
			
		}
		
	}
	
	/**
	 * Compares each row's name with the id as text; placeholders have empty names, so they never
	 * match. The scan goes on after a match, but the result is the same.
	 */
	private boolean hasItem(int item){
		boolean hasItem = false;
		
		for(int i = 0; i < items.size(); i++){
			if(items.get(i).getString(ITEM_NAME).equals(String.valueOf(item))){
				hasItem = true;
			}
		}

		return hasItem;
	}

	@Override
	void onScreenEnd(ArrayList<String> receivedMessage) {
		// Nothing to do when screen ends
	}
	
	/**
	 * Items take placeholder slots in arrival order, not by id; once countAdded reaches
	 * items.size(), more items are dropped, though the adapter is still notified.
	 */
	public void addItem(Item i){
		Logger.d("SCREEN_DV", "item added!");
		if(countAdded < items.size()){
			items.set(countAdded, i);
			countAdded++;
		}
		customAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Three row forms: an empty name is loading, a graph flag of "1" shows the analysis layout
	 * with a bar, and anything else shows the plain measure layout. Example of plain sizes:
	 * itemHeight 257 gives 47.5 px for title and unit and 95 px for the measure.
	 */
	@Override
	protected void makeListItemChanges(View view, final Item listItem, int itemPos){
		
		float nameItemTextSize;
		float unitItemTextSize;
		float measuredTextSize;
		int maxLines;
		
		// Verifies if there are measure with or without Analise Graph
		if(listItem.getString(ITEM_NAME).equalsIgnoreCase("")){
			// Placeholder item, still loading
			
			RelativeLayout relative = (RelativeLayout) view.findViewById(R.id.relative_analysis);
			relative.setVisibility(View.GONE);
			
			RelativeLayout relative2 = (RelativeLayout) view.findViewById(R.id.relative_measures);
			relative2.setVisibility(View.VISIBLE);
			relative2.setMinimumHeight(itemHeight);
			
			TextView title = (TextView) view.findViewById(R.id.txt_title_m);
			title.setText(listItem.getString(ITEM_MSGVALUE));
			
		}else if(listItem.getString(ITEM_ANALISIS_GRAPH).equalsIgnoreCase("1")){
			// It has Analise Graph
			nameItemTextSize = usableScreenHeight * 0.042f;
			unitItemTextSize = usableScreenHeight * 0.042f;
			measuredTextSize = usableScreenHeight * 0.111f;
			maxLines = 1;
			
			RelativeLayout relative = (RelativeLayout) view.findViewById(R.id.relative_analysis);
			relative.setVisibility(View.VISIBLE);
			relative.setMinimumHeight(itemHeight);
			
			RelativeLayout relative2 = (RelativeLayout) view.findViewById(R.id.relative_measures);
			relative2.setVisibility(View.GONE);
			
			// Analysis
			TextView title = (TextView) view.findViewById(R.id.txt_title_a);
			title.setText(listItem.getString(ITEM_MSGVALUE));
			
			TextView measure = (TextView) view.findViewById(R.id.txt_measure_a);
			measure.setText(listItem.getString(ITEM_MEASURE));
			
			setAnalysisItemChanges(listItem,view,itemPos,nameItemTextSize,unitItemTextSize,measuredTextSize,maxLines);
						
		}else{
			// Does not have Analise Graph
			nameItemTextSize = itemHeight * 0.185f;
			unitItemTextSize = itemHeight * 0.185f;
			measuredTextSize = itemHeight * 0.37f;
			maxLines = 2;
			
			RelativeLayout relative = (RelativeLayout) view.findViewById(R.id.relative_analysis);
			relative.setVisibility(View.GONE);

			RelativeLayout relative2 = (RelativeLayout) view.findViewById(R.id.relative_measures);
			relative2.setVisibility(View.VISIBLE);
			relative2.setMinimumHeight(itemHeight);
			
			// Does not have Analysis
			TextView title = (TextView) view.findViewById(R.id.txt_title_m);
			title.setMaxLines(maxLines);
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameItemTextSize);
			title.setText(listItem.getString(ITEM_MSGVALUE));
			
			TextView measure = (TextView) view.findViewById(R.id.txt_measure_m);
			measure.setText(listItem.getString(ITEM_MEASURE));
			measure.setTextSize(TypedValue.COMPLEX_UNIT_PX, measuredTextSize);
			
			// State and label items have an empty unit, so the unit view is not set for them.
			if(!listItem.getString(ITEM_UNIT).equalsIgnoreCase("")){
				TextView unit = (TextView) view.findViewById(R.id.txt_unit_m);
				unit.setText(listItem.getString(ITEM_UNIT));
				unit.setMaxLines(1);
				unit.setTextSize(TypedValue.COMPLEX_UNIT_PX, unitItemTextSize);
			}
		}
		
	}

	/**
	 * Sets the analysis texts and sizes, pulls the second line up with negative margins, and
	 * rebuilds the bar graph each time the row is bound. Measure, min and max must parse as floats
	 * once the comma is replaced; rows reach here only with flag "1", where min and max were
	 * filled.
	 */
	private void setAnalysisItemChanges(Item listItem, View view, int itemPos, 
			float nameItemTextSize, float unitItemTextSize, float measuredTextSize, int maxLines){


		// Sets TextSize
		TextView nameItemTextView = (TextView) view.findViewById(R.id.txt_title_a);
		if(nameItemTextView != null){
			nameItemTextView.setText(listItem.getString(ITEM_MSGVALUE));
			nameItemTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameItemTextSize);
    		nameItemTextView.setMaxLines(maxLines);
    	}
    	
    	TextView measureTextView = (TextView) view.findViewById(R.id.txt_measure_a);
		if(measureTextView != null){
			measureTextView.setText(listItem.getString(ITEM_MEASURE));
			measureTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, measuredTextSize);
    	}
    	
    	TextView unitTextView = (TextView) view.findViewById(R.id.txt_unit_a);
    	// A measure of "?" leaves the unit view as it is.
    	if(unitTextView != null && !listItem.getString(ITEM_MEASURE).equalsIgnoreCase("?")){
    		unitTextView.setText(listItem.getString(ITEM_UNIT));
    		unitTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, unitItemTextSize);
    	}
    	
		// Gets layout parameters and margin to change parent layout margin
		RelativeLayout relativeLine2 = (RelativeLayout) view.findViewById(R.id.relative_line2); 
		RelativeLayout.LayoutParams head_params = (RelativeLayout.LayoutParams) relativeLine2.getLayoutParams();
		// Top margin is -2.5% and bottom margin -2% of the usable height, in pixels.
		head_params.setMargins(0, (int) (-usableScreenHeight * 0.025), 0, (int) (-usableScreenHeight * 0.02));
		relativeLine2.setLayoutParams(head_params);
		

		// code for draw the graph
		LinearLayout linear = (LinearLayout) view.findViewById(R.id.linear_drawing);

		BarGraphView barGraphs = new BarGraphView(view.getContext(), 
				Float.parseFloat(listItem.getString(ITEM_MEASURE).replace(",", ".")), 
				Float.parseFloat(listItem.getString(ITEM_MIN).replace(",", ".")), 
				Float.parseFloat(listItem.getString(ITEM_MAX).replace(",", ".")),
				Integer.parseInt(listItem.getString(ITEM_DP)));
		
		// The old graph is removed first so that a rebound row does not stack graphs; the new one
		// is display-wide and 8.5% of the usable height tall.
		linear.removeAllViews();
		linear.addView(barGraphs, displayWidth, (int) (usableScreenHeight * 0.085f));

	}
	
	/**
	 * Splits the bar width into divider sections of minMaxOffset pixels; the inner box from
	 * section 1 to section 4 marks min and max. Fields read the outer sizes when the view is
	 * built.
	 */
	private class BarGraphView extends View {
		private Paint paint = new Paint();
		private int valueRectWidth;
		private int textSize = usableScreenHeight/28;
    	private int borderHeight = usableScreenHeight/24;
    	private int borderSize = 2;
    	private int divider = 5;
    	/**
    	 * Example: a 720 px display gives (720 - 20) / 5 = 140 px per section, leaving barOffset
    	 * on each side.
    	 */
    	private int minMaxOffset = (displayWidth - 20)/divider;		//width of a section in pixels
    	private int barOffset = 10;		//distance from edges
    	private int dp;
    	private DecimalFormat decimalFormat = new DecimalFormat();
    	private float valueMin;
    	private float valueMax;
    	private int barColor;
    	
		public BarGraphView(Context context, float measured, float min, float max, int dp) {
			
			super(context);
			this.valueMin = min;
			this.valueMax = max;
			this.dp = dp;
			// A measured value of -1 draws the bar as if the value were 0.
			if(measured != -1){
				this.setValueRectWidth(measured);
			}else{
				this.setValueRectWidth(0);
			}
			
			Logger.d("erro bargraphs ingles", "measured: " + measured);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			// Draws the measure
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(barColor);
			// Filled part runs from the left edge to valueRectWidth, in the colour picked by
			// setValueRectWidth.
			canvas.drawRect(barOffset, 1, valueRectWidth, borderHeight - 1, paint);
			
			// Draws the bar graph 
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(borderSize);
			paint.setColor(Color.BLACK);
			canvas.drawRect(barOffset, 1, displayWidth - barOffset, borderHeight - 1, paint);
			
			// Inner box from minMaxOffset+barOffset to 4*minMaxOffset+barOffset, exactly where min
			// and max map in setValueRectWidth.
			canvas.drawRect(minMaxOffset + barOffset, 1, (minMaxOffset*(divider - 1) + barOffset), 
					borderHeight - 1, paint);
			
			// Values for Min and Max
			textSize = (int) (usableScreenHeight * 0.036f);
			
			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(true);
			paint.setTextSize(textSize);
			
			decimalFormat.setGroupingUsed(false);
			decimalFormat.setMaximumFractionDigits(dp);
			decimalFormat.setMinimumFractionDigits(dp);
			
			//draw Min
			canvas.drawText(decimalFormat.format(valueMin), 
					minMaxOffset - ((String.valueOf(valueMin).length()*textSize)/6), borderHeight +(textSize*9/10), paint);
			//draw Max
			canvas.drawText(decimalFormat.format(valueMax), 
					(minMaxOffset*(divider -1)) - (((String.valueOf(valueMax).length())*textSize)/6), 
					borderHeight + (textSize*9/10), paint);
		}
		
		/**
		 * Yellow below min, red above max, green in between. The value maps linearly so that min
		 * falls on section 1 and max on section 4. Example: sections of 140, min 0, max 100, value
		 * 50 gives (0.5*3+1)*140+10 = 360.
		 */
		public void setValueRectWidth(float valueMeasured){
			
			if(valueMeasured < valueMin){
				barColor = Color.YELLOW;
			}else if(valueMeasured > valueMax){
				barColor = Color.RED;
			}else{
				barColor = Color.GREEN;
			}

			// Do the calculation to set the width of the measure
			valueRectWidth = (int)(
								(
									(
										(
											(valueMeasured - valueMin) / (valueMax - valueMin)
										) * (divider - 2)
									) + 1
								) * minMaxOffset + barOffset
							);
			
			
			// If bar measure size is not in between limits, sets to the limits
			if(valueRectWidth < (minMaxOffset/2 + barOffset)){
				valueRectWidth = minMaxOffset/2 + barOffset;
			}else if(valueRectWidth > (minMaxOffset*5 + barOffset)){
				valueRectWidth = minMaxOffset*5 + barOffset;
			}
			
			// Requests a redraw so that onDraw uses the new width and colour.
			invalidate();
		}
	}
	
	/**
	 * Needs at least ten attributes in the order used by the callers, or indexing throws;
	 * ORIGINAL_MEASURE is always empty and ITEM_CHECKED false.
	 */
	protected Item itemConstructor(String... attributes){
		Item newItem = new Item();
		
		newItem.addString(ITEM_NAME, attributes[0]);
		newItem.addString(ITEM_MEASURE, attributes[1]);
		newItem.addString(ITEM_MSGVALUE, attributes[2]);
		newItem.addString(ITEM_TYPE, attributes[3]);
		newItem.addString(ITEM_UNIT, attributes[4]);
		newItem.addString(ITEM_DP, attributes[5]);
		newItem.addString(ITEM_MAN, attributes[6]);
		newItem.addString(ITEM_ANALISIS_GRAPH, attributes[7]);
		newItem.addString(ITEM_MIN, attributes[8]);
		newItem.addString(ITEM_MAX, attributes[9]);
		newItem.addString(ITEM_ORIGINAL_MEASURE, "");
		
		newItem.addBoolean(ITEM_CHECKED, false);
		
		return newItem;
	}

}
