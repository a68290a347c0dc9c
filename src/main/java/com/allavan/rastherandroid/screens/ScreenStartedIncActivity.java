/*
 * Shows one analogue value from a device message as a list row with a coloured bar graph between a
 * received minimum and maximum, and lets the user choose increment, decrement or end.
 * onScreenCreate reads the module XML, picks the item indexed by message byte 3, decodes min and
 * max and adds one row to items. onScreenSend later decodes the current value and stores it
 * through setMeasure, which makes the adapter rebind the row through makeListItemChanges. The
 * runnable posted from onCreate fills usableScreenHeight, displayWidth and itemHeight, which row
 * sizing and BarGraphView both read.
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allavan.rastherandroid.R;
import com.allavan.rastherandroid.controller.XmlReader;
import com.allavan.rastherandroid.functions.RastherListActivity;
import com.allavan.rastherandroid.utils.Logger;
import com.allavan.rastherandroid.utils.Utils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class ScreenStartedIncActivity extends ScreenDefaultActivity {
	private TextView txtTitle;
	private TextView txtSubtitle;
	private TextView txtMin;
	private TextView txtMax;

	private Button cancelBtn;
	private Button okBtn;
	private Button incBtn;
	private Button decBtn;

	private ProgressBar progressBar1;
	private int maxProgress;

	// Global DB items
	public static final String ITEM_NAME = "Name";
	public static final String ITEM_MEASURE = "Measure";// value
	/**
	 * Shares the key "Man" with ITEM_MAN, so both names address the same entry of an Item.
	 */
	public static final String ITEM_CHECKED = "Man";// with digital check
	public static final String ITEM_UNIT = "Unit";
	public static final String ITEM_ANALISIS_GRAPH = "Analisis Graph Flag";
	public static final String ITEM_MAX = "Max";
	public static final String ITEM_MIN = "Min";
	public static final String ITEM_INDEX = "Index";

	// View items
	public static final String ITEM_MSGVALUE = "Message value";
	public static final String ITEM_MSG = "Message";

	// Value of measure in long format
	public static final String ITEM_ORIGINAL_MEASURE = "Original Measure";

	// XML items
	public static final String ITEM_TYPE = "Typename";
	public static final String ITEM_DP = "Decimal Point";
	public static final String ITEM_MAN = "Man";

	// Last value of measure in digital format
	public static final String ITEM_DIG_LAST = "Digital Last Value";
	/**
	 * Height left for the list once status bar and header are removed; it stays zero until the
	 * runnable posted by getUsableScreenHeight has run, and it scales every text size, margin and
	 * bar height below.
	 */
	private int usableScreenHeight;

	private int displayWidth;

	/**
	 * A quarter of usableScreenHeight, used as the minimum height of the row.
	 */
	private int itemHeight;

	/**
	 * Next-state codes for the increment and decrement buttons; with SCREEN_CANCEL "00" and
	 * SCREEN_END "03" from setConstants, the four button codes are distinct.
	 */
	private final String SCREEN_INC = "01";
	private final String SCREEN_DEC = "02";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Findviews
		txtTitle = (TextView) findViewById(R.id.textView1);
		txtSubtitle = (TextView) findViewById(R.id.TextView02);
		txtMin = (TextView) findViewById(R.id.text_center);
		txtMax = (TextView) findViewById(R.id.TextView01);
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		incBtn = (Button) findViewById(R.id.button1);
		decBtn = (Button) findViewById(R.id.button2);
		okBtn = (Button) findViewById(R.id.button3);
		cancelBtn = (Button) findViewById(R.id.button4);

		// Cancel Button
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Ok Button
		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The handler only records the click and the chosen next state; it neither sends
				// anything nor closes the screen.
				clicked = true;
				nextState = SCREEN_END;
			}
		});
		// Incrememnt button
		incBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clicked = true;
				nextState = SCREEN_INC;
			}
		});
		// Decrement button
		decBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clicked = true;
				nextState = SCREEN_DEC;
			}
		});

		// Clear label
		setLabel("");

		// Get usable screeen height
		getUsableScreenHeight();

		// onScreenCreate adds at most one item to this list, and onScreenSend and setMeasure work
		// on items.get(0).
		items = new ArrayList<RastherListActivity.Item>();
		startListView(R.id.listView, R.layout.row_screen_direct_value);
	}

	// Screen height calculate
	protected void getUsableScreenHeight() {
		LinearLayout linear = (LinearLayout) findViewById(R.id.linear_parent);
		// Posting to the parent layout delays the work until the views are laid out, so getHeight
		// and getBottom return real sizes instead of zero.
		linear.post(new Runnable() {
			public void run() {
				Rect rect = new Rect();
				Window win = getWindow();
				win.getDecorView().getWindowVisibleDisplayFrame(rect);
				View v = win.findViewById(Window.ID_ANDROID_CONTENT);
				// Status bar height
				Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				// Display height minus the content view's bottom plus the visible frame's top
				// gives the space above the content, e.g. 1280 - 1230 + 0 = 50 pixels.
				int statusBarHeight = display.getHeight() - v.getBottom() + rect.top;
				// Screen Height
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				int screenHeight = metrics.heightPixels;
				int screenWidth = metrics.widthPixels;

				int headerHeight;
				RelativeLayout labelRelative =(RelativeLayout)findViewById(R.id.relative_label);
				RelativeLayout headerRelative = (RelativeLayout) findViewById(R.id.relative_header);
				// The label row counts only when visible; in both cases 7dp is added, converted to
				// pixels with the current density.
				if(labelRelative.getVisibility() == View.VISIBLE){
					headerHeight = (int) ( headerRelative.getHeight()	+ labelRelative.getHeight() + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics()));
				}else{
					headerHeight = (int) (headerRelative.getHeight()
							+ TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
									7, getResources().getDisplayMetrics()));
				}

				// For example 1280 - 50 - 230 = 1000 pixels, which gives an itemHeight of 250.
				usableScreenHeight = screenHeight - statusBarHeight - headerHeight;

				displayWidth = screenWidth;
				itemHeight = (usableScreenHeight) / 4;
			}
		});
	}

	@Override
	void onScreenCreate(ArrayList<String> receivedMessage) {
		// set next state to be special screen length defined
		setNextState(SCREEN_NONE);

		ArrayList<RastherListActivity.Item> xmlData = new ArrayList<RastherListActivity.Item>();

		try {
			// On a parse failure the exception is only printed and xmlData stays empty, so the
			// index check below returns without adding a row.
			xmlData = XmlReader.getXmlDataValue(Utils.getXmlParserFromModule(ScreenStartedIncActivity.this, extras.getString("Module XML")), ScreenStartedIncActivity.this);
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// The title is skipped only when bytes 1 and 2 are both "FF". The id is
		// little-endian: bytes "34","12" give 0x1234 = 4660.
		if (!receivedMessage.get(1).equals("FF") || !receivedMessage.get(2).equals("FF")) {
			int message = (Integer.parseInt(receivedMessage.get(2), 16) * 256) + Integer.parseInt(receivedMessage.get(1), 16);

			// set Screen label
			txtTitle.setText(getStringDB("INFO", Integer.toString(message), "LONG"));
		}

		// get message values
		int auxName = Integer.parseInt(receivedMessage.get(3), 16);
		if (auxName >= xmlData.size()) {
			return;
		}
		// Value, minimum and maximum are four-byte little-endian fields at bytes 6-9, 12-15 and
		// 16-19; value bytes "10","27","00","00" give 0x2710 = 10000.
		int valueUpper = Integer.parseInt(receivedMessage.get(9), 16)*16777216 + Integer.parseInt(receivedMessage.get(8), 16)*65536+ Integer.parseInt(receivedMessage.get(7), 16)*256;
		double value = Integer.parseInt(receivedMessage.get(6), 16) + valueUpper;
		int dpInt = Integer.parseInt(xmlData.get(auxName).getString(ITEM_DP));
		int minUpper = Integer.parseInt(receivedMessage.get(15), 16)*16777216 + Integer.parseInt(receivedMessage.get(14), 16) *65536 + Integer.parseInt(receivedMessage.get(13), 16)*256;
		double minValue = Integer.parseInt(receivedMessage.get(12), 16) + minUpper;
		int maxUpper = Integer.parseInt(receivedMessage.get(19), 16)*16777216 + Integer.parseInt(receivedMessage.get(18), 16)*65536 + Integer.parseInt(receivedMessage.get(17), 16) * 256;
		double maxValue = Integer.parseInt(receivedMessage.get(16), 16) + maxUpper;

		// Decimal point conversion
		value = value / Math.pow(10, dpInt);
		minValue = minValue / Math.pow(10, dpInt);
		maxValue = maxValue / Math.pow(10, dpInt);

		// Configure format to display on screen
		DecimalFormat df = new DecimalFormat();
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
		otherSymbols.setDecimalSeparator(',');
		otherSymbols.setGroupingSeparator('.');
		df.setDecimalFormatSymbols(otherSymbols);
		df.setGroupingUsed(false);
		df.setMaximumFractionDigits(dpInt);
		df.setMinimumFractionDigits(dpInt);
		df.format(value);
		String minValueString = df.format(minValue);
		String maxValueString = df.format(maxValue);

		// set ITEM
		RastherListActivity.Item itemToAdd = itemConstructor(getStringDB("VALUE", xmlData.get(auxName).getString("Message"), "LONG"),// nameVal//name
				"",// measureVal//measure
				getStringDB("VALUE", xmlData.get(auxName).getString("Message"), "LONG"),// msgVal//msgValue
				xmlData.get(auxName).getString("Typename"),// typenameVal//type
				getStringDB("UNIT", xmlData.get(auxName).getString("Unit"), "LONG"),// unitVal//unit
				xmlData.get(auxName).getString("Decimal Point"),// dpVal
				"",// manVal
				"",// analisisGraphFlag //true or false
				minValueString,// minVal
				maxValueString);// maxVal
		items.add(itemToAdd);
	}

	@Override
	void onScreenReceive(ArrayList<String> receivedMessage) {
		// Screen without receive message
	}

	@Override
	void onScreenSend(ArrayList<String> receivedMessage) {
		// Actual value 
		int aux = Integer.parseInt(receivedMessage.get(0), 16);
		if (aux > 4 && aux < receivedMessage.size() && !items.isEmpty()) {
			String valueAux = "";
			for (int i = 0; i < aux; i++) {
				// Each hex byte becomes one char, so valueAux.charAt(i) holds the numeric value of
				// message byte i + 1.
				valueAux = valueAux + (char) Integer.parseInt(receivedMessage.get(i + 1), 16);
			}

			// Payload bytes 1-4 (message bytes 2-5) form a little-endian number and payload byte 0
			// is not used; 0x10, 0x27, 0x00, 0x00 give 10000.
			double value = (valueAux.charAt(4) * 16777216) + (valueAux.charAt(3) * 65536) + (valueAux.charAt(2) * 256) + (valueAux.charAt(1));

			// Decimal point conversion

			value = value / Math.pow(10, Integer.parseInt(items.get(0).getString(ITEM_DP)));

			// Configure format to display on screen
			DecimalFormat df = new DecimalFormat();
			DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
			otherSymbols.setDecimalSeparator(',');
			otherSymbols.setGroupingSeparator('.');
			df.setDecimalFormatSymbols(otherSymbols);
			df.setGroupingUsed(false);
			df.setMaximumFractionDigits(Integer.parseInt(items.get(0).getString(ITEM_DP)));
			df.setMinimumFractionDigits(Integer.parseInt(items.get(0).getString(ITEM_DP)));
			String valueString = df.format(value);

			setMeasure(valueString);
		}
	}

	@Override
	void onScreenEnd(ArrayList<String> receivedMessage) {
		// Screen without receive message
	}

	@Override
	void setConstants() {

		layoutResId = R.layout.activity_screen_started_inc;

		// Screen Pairs
		SCREEN_CANCEL = "00";
		SCREEN_END = "03";
		SCREEN_NONE = "FF";

	}

	@Override
	protected void makeListItemChanges(View v, final RastherListActivity.Item item, int pos) {
		// All sizes are fractions of usableScreenHeight, so with 1000 pixels the measure text is
		// 111 pixels and the other texts are 42.
		float infoTextSizeAnalysis = usableScreenHeight * 0.042F;
		float unitTextSizeAnalysis = usableScreenHeight * 0.042F;
		float measureTextSizeAnalysis = usableScreenHeight * 0.111F;
		int lines = 1;

		RelativeLayout analysis = (RelativeLayout) v.findViewById(R.id.relative_analysis);
		analysis.setVisibility(View.VISIBLE);
		analysis.setMinimumHeight(itemHeight);
		// HIDE MEASURE
		RelativeLayout measureRelative = (RelativeLayout) v.findViewById(R.id.relative_measures);
		measureRelative.setVisibility(View.GONE);
		
		// Message Value
		TextView nameTxt = (TextView) v.findViewById(R.id.txt_title_a);
		if (nameTxt != null) {
			nameTxt.setText(item.getString(ITEM_MSGVALUE));
			nameTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, infoTextSizeAnalysis);
			nameTxt.setMaxLines(lines);
		}
		TextView measureTxt = (TextView) v.findViewById(R.id.txt_measure_a);
		if (measureTxt != null) {
			measureTxt.setText(item.getString(ITEM_MEASURE));
			measureTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, measureTextSizeAnalysis);
		}

		TextView unitTxt = (TextView) v.findViewById(R.id.txt_unit_a);
		if (unitTxt != null) {
			unitTxt.setText(item.getString(ITEM_UNIT));
			unitTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, unitTextSizeAnalysis);
		}

		RelativeLayout line2 = (RelativeLayout) v.findViewById(R.id.relative_line2);
		RelativeLayout.LayoutParams head_params = (RelativeLayout.LayoutParams) line2.getLayoutParams();
		// Negative margins of 2.5% above and 2% below pull the second line toward its neighbours.
		head_params.setMargins(0, (int) (-usableScreenHeight * 0.025), 0, (int) (-usableScreenHeight * 0.02));
		line2.setLayoutParams(head_params);

		// Bar graph container
		LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.linear_drawing);

		// -1 marks a measure not received yet
		float value;
		// The empty string from onScreenCreate becomes -1, and the BarGraphView constructor then
		// places the bar for 0; a parsed value of exactly -1 takes the same path.
		if(item.getString(ITEM_MEASURE).equals("")){
			value = -1;
		}else{
			// Values were formatted with a comma separator, so it is turned back into a dot for
			// Float.parseFloat: "100,00" parses to 100.0.
			value = Float.parseFloat((item.getString(ITEM_MEASURE)).replace(",", "."));
		}
		
		BarGraphView barGraphDraw = new BarGraphView(v.getContext(), value, Float.parseFloat((item.getString(ITEM_MIN)).replace(",", ".")), Float.parseFloat((item.getString(ITEM_MAX)).replace(",", ".")), Integer.parseInt(item.getString(ITEM_DP)));

		// Clearing first keeps a single graph in the container each time the row is bound.
		linearLayout.removeAllViews();
		// Full display width and 8.5% of the usable height.
		linearLayout.addView(barGraphDraw, displayWidth, (int) (usableScreenHeight * 0.085F));

	}

	/**
	 * Expects at least ten strings in the order name, measure, message value, type, unit, decimal
	 * point, man, analysis flag, min, max; fewer throws ArrayIndexOutOfBoundsException, and nulls
	 * become empty strings.
	 */
	protected RastherListActivity.Item itemConstructor(String... strings) {
		RastherListActivity.Item temp = new RastherListActivity.Item();

		temp.addString(ITEM_NAME, (strings[0] == null) ? "" : strings[0]);
		temp.addString(ITEM_MEASURE, (strings[1] == null) ? "" : strings[1]);
		temp.addString(ITEM_MSGVALUE, (strings[2] == null) ? "" : strings[2]);
		temp.addString(ITEM_TYPE, (strings[3] == null) ? "" : strings[3]);
		temp.addString(ITEM_UNIT, (strings[4] == null) ? "" : strings[4]);
		temp.addString(ITEM_DP, (strings[5] == null) ? "" : strings[5]);
		temp.addString(ITEM_MAN, (strings[6] == null) ? "" : strings[6]);
		temp.addString(ITEM_ANALISIS_GRAPH, (strings[7] == null) ? "" : strings[7]);
		temp.addString(ITEM_MIN, (strings[8] == null) ? "" : strings[8]);
		temp.addString(ITEM_MAX, (strings[9] == null) ? "" : strings[9]);
		temp.addString(ITEM_ORIGINAL_MEASURE, "");

		temp.addBoolean(ITEM_MAN, false);

		return temp;
	}

	/**
	 * Requires an existing row; notifyDataSetChanged makes the adapter rebind it, which rebuilds
	 * the bar through makeListItemChanges.
	 */
	public void setMeasure(String measure) {

		items.get(0).addString(ITEM_MEASURE, measure);

		customAdapter.notifyDataSetChanged();

	}


	/**
	 * Draws a strip split into five segments of minMaxOffset pixels: an inner frame over the
	 * middle three marks min to max, and a filled bar grows from the left edge to valueRectWidth.
	 */
	private class BarGraphView extends View {
		private float valueMin;
		private float valueMax;
		private int valueRectWidth;


		/**
		 * These initialisers read the outer fields when the view is built, so a view built before
		 * measurement has zero sizes; a display width of 520 gives a minMaxOffset of 100.
		 */
		private int textSize = usableScreenHeight / 28;
		private int barColor;
		private int borderHeight = usableScreenHeight / 24;
		private int borderSize = 2;
		private int divider = 5;
		private int minMaxOffset = (displayWidth - 20) / divider;
		private int dp;
		private int barOffset = 10;


		private DecimalFormat df = new DecimalFormat();
		private Paint paint = new Paint();

		public BarGraphView(Context context, float measured, float min, float max, int decimalPoint) {
			super(context);
			valueMin = min;
			valueMax = max;
			dp = decimalPoint;
			if (measured != -1) {
				this.setValueRectWidth(measured);
			} else {
				this.setValueRectWidth(0);
			}
			Logger.d("erro bargraphs ingles", "measured: " + measured);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(barColor);
			// The fill is drawn first so the black frames drawn after it stay visible on top.
			canvas.drawRect(barOffset, 1, valueRectWidth, borderHeight - 1, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(borderSize);
			paint.setColor(Color.BLACK);
			canvas.drawRect(barOffset, 1, displayWidth - barOffset, borderHeight - 1, paint);
			canvas.drawRect(minMaxOffset + barOffset, 1, (minMaxOffset * (divider - 1)) + barOffset, borderHeight - 1, paint);
			// Recomputed as 3.6% of the usable height, replacing the initial value.
			textSize = (int) (usableScreenHeight * 0.036F);
			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(true);
			paint.setTextSize(textSize);

			// This format keeps the default symbols, unlike the comma-based format of the list
			// text.
			df.setGroupingUsed(false);
			df.setMaximumFractionDigits(dp);
			df.setMinimumFractionDigits(dp);

			// The labels sit just below the strip under the ends of the inner frame, each shifted
			// left by a sixth of the text size per character of the plain float string as rough
			// centring.
			canvas.drawText(df.format(valueMin), minMaxOffset - (String.valueOf(valueMin).length() * textSize / 6), borderHeight + ((textSize * 9) / 10), paint);
			canvas.drawText(df.format(valueMax), (minMaxOffset * (divider - 1)) - (String.valueOf(valueMax).length() * textSize / 6), borderHeight + ((textSize * 9) / 10), paint);

		}

		public void setValueRectWidth(float valueMeasured) {
			// set bar Color

			if (valueMeasured < valueMin) {
				barColor = Color.YELLOW;
			} else if (valueMeasured > valueMax) {
				barColor = Color.RED;
			} else {
				barColor = Color.GREEN;
			}
			// Maps min to max onto the three middle segments: with minMaxOffset 100, min 0 and max
			// 100, a value of 50 gives 100 * (0.5 * 3 + 1) + 10 = 260, min gives 110 and max gives
			// 410.
			valueRectWidth = (int) (minMaxOffset * (((valueMeasured - valueMin) / (valueMax - valueMin)) * (divider - 2) + 1) + barOffset);

			// Clamped between half a segment and the full strip: 200 would give 710 and becomes
			// 510, and -100 gives -190 and becomes 60.
			if (valueRectWidth < (minMaxOffset / 2) + barOffset) {
				valueRectWidth = (minMaxOffset / 2) + barOffset;
			} else if (valueRectWidth > ((minMaxOffset * 5) + barOffset)) {
				valueRectWidth = (minMaxOffset * 5) + barOffset;
			}
			// Requests a redraw with the new width and colour.
			invalidate();

		}

	}

}
