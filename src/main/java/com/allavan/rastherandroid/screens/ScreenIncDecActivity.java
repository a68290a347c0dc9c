/*
 * Shows an increment/decrement screen for one value read from a message of hex byte strings.
 * onCreate wires four buttons, three of which only set clicked and nextState (inc "01", dec "02",
 * end) while cancel calls onBackPressed, then posts a measurement of the free screen height that
 * later sizes every row element. onScreenCreate decodes the title, value, min and max, scales them
 * by the decimal places from the module XML and adds one list item; onScreenSend decodes a new
 * value, and setMeasure writes it into item 0 and refreshes the adapter. makeListItemChanges sizes
 * the row's texts from usableScreenHeight and adds a BarGraphView that places the value against
 * min and max. Because the size fields are set in the posted runnable, rows drawn before it runs
 * are sized from zeros.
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

/*funcao: Exibe a tela inc e dec
 * o caminho do xml do modulo vem nos extras
 */
public class ScreenIncDecActivity extends ScreenDefaultActivity {
	// criacao das strings pra montar a lista
	public static final String ITEM_NAME = "Name";
	public static final String ITEM_TYPE = "Typename";
	public static final String ITEM_MEASURE = "Measure";
	public static final String ITEM_ORIGINAL_MEASURE = "Original Measure";
	public static final String ITEM_MSG = "Message";
	public static final String ITEM_MSGVALUE = "Message value";
	public static final String ITEM_UNIT = "Unit";
	public static final String ITEM_INDEX = "Index";
	/**
	 * Holds the same key "Man" as ITEM_MAN, so both constants address one entry of an item.
	 */
	public static final String ITEM_CHECKED = "Man";
	public static final String ITEM_ANALISIS_GRAPH = "Analisis Graph Flag";
	public static final String ITEM_MAN = "Man";
	public static final String ITEM_MIN = "Min";
	public static final String ITEM_MAX = "Max";
	public static final String ITEM_DIG_LAST = "Digital Last Value";
	public static final String ITEM_DP = "Decimal Point";

	private TextView txtTitle;
	private TextView txtSubtitle;
	private TextView txtMin;
	private TextView txtMax = null;
	private ProgressBar progressBar1;
	private Button incBtn, decBtn, okBtn, cancelBtn;

	/**
	 * Codes written into nextState by the inc and dec buttons; the end, cancel and none codes are
	 * set in setConstants.
	 */
	private final String SCREEN_INC = "01";
	private final String SCREEN_DEC = "02";

	/**
	 * Set only inside the runnable posted by getUsableScreenHeight, so they read 0 until it has
	 * run.
	 */
	private int displayWidth;
	private int usableScreenHeight;

	/**
	 * A quarter of usableScreenHeight, used as the minimum height of the analysis block in each
	 * row.
	 */
	private int itemHeight;

	private int maxProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		txtTitle = (TextView) findViewById(R.id.textView1);
		txtSubtitle = (TextView) findViewById(R.id.TextView02);
		txtMin = (TextView) findViewById(R.id.text_center);
		txtMax = (TextView) findViewById(R.id.TextView01);
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);

		incBtn = (Button) findViewById(R.id.button1);
		decBtn = (Button) findViewById(R.id.button2);
		okBtn = (Button) findViewById(R.id.button3);
		cancelBtn = (Button) findViewById(R.id.button4);

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clicked = true;
				nextState = SCREEN_END;
			}
		});

		incBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clicked = true;
				nextState = SCREEN_INC;
			}
		});

		decBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clicked = true;
				nextState = SCREEN_DEC;
			}
		});

		setLabel("");
		// a variavel usableScreenHeight recebe a altura em que o layout pode
		// ser designado
		getUsableScreenHeight();
		// onScreenCreate appends the single item here and setMeasure and onScreenSend read index
		// 0, so this list must exist before any message is handled.
		items = new ArrayList<RastherListActivity.Item>();

		startListView(R.id.listView, R.layout.row_screen_direct_value);
	}

	/*
	 * Funcao para obter a altura livre da tela para usarmos para setar o tamanho dos componentes
	 */
	protected void getUsableScreenHeight() {
		LinearLayout linear = (LinearLayout) findViewById(R.id.linear_parent);
		// Posting to the layout's queue delays the measurement until the view has been laid out,
		// when getHeight on the header and label returns real sizes instead of 0.
		linear.post(new Runnable() {

			@Override
			public void run() {
				Rect rect = new Rect();
				Window win = getWindow();
				win.getDecorView().getWindowVisibleDisplayFrame(rect);
				// Status bar height
				int statusBarHeight = rect.top;
				// Get title bar height
				View v = win.findViewById(Window.ID_ANDROID_CONTENT);
				Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
						.getDefaultDisplay();
				// Offset of the content area from the display top. Example: display 1920, content
				// bottom 1920, status bar 63 gives 63.
				int contentViewTop = display.getHeight() - v.getBottom()
						+ statusBarHeight;

				// conseguindo a altura do dispositivo
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				int height = metrics.heightPixels;
				int width = metrics.widthPixels;

				// pegando os relative layout para tirar a sua altura
				RelativeLayout labelRelative = (RelativeLayout) findViewById(R.id.relative_label);
				RelativeLayout headerRelative = (RelativeLayout) findViewById(R.id.relative_header);

				// tirando a altura dos relativelayouts
				int totallabelHeight;
				// The label height counts only while it is visible; 7dp is added either way.
				// Example: header 120, label 80, density 3 gives 120 + 80 + 21 = 221.
				if (labelRelative.getVisibility() == View.VISIBLE) {
					totallabelHeight = (int) (headerRelative.getHeight()
							+ labelRelative.getHeight() + TypedValue
								.applyDimension(
										TypedValue.COMPLEX_UNIT_DIP, 7,
										getResources()
												.getDisplayMetrics()));

				} else {
					totallabelHeight = (int) (headerRelative.getHeight() + TypedValue
							.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7,
									getResources().getDisplayMetrics()));
				}

				// calculo do tamanho usavel
				usableScreenHeight = height - contentViewTop - totallabelHeight;

				// setando a altura e largura que o listview vai ter
				displayWidth = width;

				itemHeight = usableScreenHeight / 4;
			}
		});
	}

	/*
	 * Seta informações dos textViews baseado na mensagem recebida
	 */
	void onScreenCreate(ArrayList<String> receivedMessage) {
		// Resets the requested state to "FF" so no inc, dec or end action carries over into the
		// new screen.
		this.setNextState(SCREEN_NONE);

		ArrayList<RastherListActivity.Item> xmlData = new ArrayList<RastherListActivity.Item>();
		// processo de leitura do xml e tratamento dele
		try {
			// If reading the XML throws, xmlData stays empty and the later xmlData.get(auxName)
			// throws IndexOutOfBoundsException.
			xmlData = XmlReader
					.getXmlDataValue(
							Utils.getXmlParserFromModule(
									this, extras.getString("Module XML")), this);
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// verificando se possui tab
		if ((!receivedMessage.get(1).equals("FF") || !receivedMessage
				.get(2).equals("FF"))) {
			// Bytes 1 and 2 form a little-endian string id and the title is set only when they are
			// not both "FF". Example: "0A", "01" gives 1*256 + 10 = 266.
			int message = Integer.parseInt(receivedMessage
					.get(2), 16)
					* 256
					+ Integer.parseInt(receivedMessage
							.get(1), 16);
			txtTitle.setText(getStringDB("INFO", Integer.toString(message),
					"LONG"));
		}

		// pegando o index da string
		int auxName = Integer.parseInt(receivedMessage
				.get(3), 16);
		// calculo do valor a ser mostrado
		double value = Integer.parseInt(receivedMessage
				.get(9), 16)
				* 16777216
				+ Integer.parseInt(receivedMessage
						.get(8), 16)
				* 65536
				+ Integer.parseInt(receivedMessage
						.get(7), 16)
				* 256
				+ Integer.parseInt(receivedMessage
						.get(6), 16);

		// usando a informacao de casa decimal do xml
		int dpInt = Integer.parseInt(xmlData.get(auxName).getString(
				ITEM_DP));

		// calculo do minimo a ser mostrado
		double minValue = Integer.parseInt(receivedMessage
				.get(15), 16)
				* 16777216
				+ Integer.parseInt(receivedMessage
						.get(14), 16)
				* 65536
				+ Integer.parseInt(receivedMessage
						.get(13), 16)
				* 256
				+ Integer.parseInt(receivedMessage
						.get(12), 16);
		// calculo do maximo a ser mostrado
		double maxValue = Integer.parseInt(receivedMessage
				.get(19), 16)
				* 16777216
				+ Integer.parseInt(receivedMessage
						.get(18), 16)
				* 65536
				+ Integer.parseInt(receivedMessage
						.get(17), 16)
				* 256
				+ Integer.parseInt(receivedMessage
						.get(16), 16);

		// aplicando o valor da casa decimal nos calculos
		value = value / (Math.pow(10, dpInt));
		minValue = minValue / (Math.pow(10, dpInt));
		maxValue = maxValue / (Math.pow(10, dpInt));

		// aplicando nas strings o numero de decimais definido no xml
		DecimalFormat decimalFormat = new DecimalFormat();
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
		otherSymbols.setDecimalSeparator(',');
		otherSymbols.setGroupingSeparator('.');
		decimalFormat.setDecimalFormatSymbols(otherSymbols);
		decimalFormat.setGroupingUsed(false);
		decimalFormat.setMaximumFractionDigits(dpInt);
		decimalFormat.setMinimumFractionDigits(dpInt);

		String valueToShow = decimalFormat.format(value);
		String minValueToShow = decimalFormat.format(minValue);
		String maxValueToShow = decimalFormat.format(maxValue);

		// criacao do item
		RastherListActivity.Item itemToAdd = itemConstructor(getStringDB("VALUE", xmlData
				.get(auxName).getString(ITEM_MSG), "LONG"), "", getStringDB(
				"VALUE", xmlData.get(auxName).getString(ITEM_MSG), "LONG"),
				xmlData.get(auxName).getString(ITEM_TYPE), getStringDB("UNIT",
						xmlData.get(auxName).getString(ITEM_UNIT), "LONG"),
				xmlData.get(auxName).getString(ITEM_DP), "", "",
				minValueToShow, maxValueToShow);

		items.add(itemToAdd);
	}

	void onScreenReceive(ArrayList<String> receivedMessage) {

	}

	void onScreenSend(ArrayList<String> receivedMessage) {
		// tratamento do valor recebido
		int aux = Integer.parseInt(receivedMessage.get(0), 16);
		// Byte 0 is the count of following bytes, which are turned into chars; charAt(4) requires
		// the count to be at least 5.
		if (aux > 0) {
			String valueAux = "";
			for (int i = 0; i < aux; i++) {
				valueAux = valueAux
						+ (char) Integer.parseInt(receivedMessage.get(i + 1), 16);
			}
			// transformando o valor em string no valor correto
			double value = ((valueAux.charAt(4)) * 16777216
					+ (valueAux.charAt(3)) * 65536 + (valueAux.charAt(2))
					* 256 + (valueAux.charAt(1)));
			// Decimal places come from item 0, so onScreenCreate must have added it before any
			// value arrives.
			value = value
					/ (Math.pow(
							10.0,
							Integer.parseInt(items.get(0).getString(
									ITEM_DP))));
			// formatando a string para a apresentacao na tela
			DecimalFormat decimalFormat = new DecimalFormat();
			DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
			otherSymbols.setDecimalSeparator(',');
			otherSymbols.setGroupingSeparator('.');
			decimalFormat.setDecimalFormatSymbols(otherSymbols);
			decimalFormat.setGroupingUsed(false);
			decimalFormat.setMaximumFractionDigits(Integer.parseInt(items.get(0)
					.getString(ITEM_DP)));
			decimalFormat.setMinimumFractionDigits(Integer.parseInt(items.get(0)
					.getString(ITEM_DP)));
			String valueToShow = decimalFormat.format(value);
			this.setMeasure(valueToShow);
		}
	}

	void onScreenEnd(ArrayList<String> receivedMessage) {
	}

	/**
	 * Sets the layout and the end, cancel and none codes; the inc and dec codes are fixed fields.
	 */
	void setConstants() {
		layoutResId = R.layout.activity_screen_inc_dec;

		SCREEN_CANCEL = "00";
		SCREEN_END = "03";
		SCREEN_NONE = "FF";
	}

	/*
	 * Muda as alturas e textsizes
	 */
	@Override
	protected void makeListItemChanges(View view, RastherListActivity.Item item, int position) {
		// Text sizes in pixels scale with the usable height. Example: 1636 gives name and unit
		// about 68.7 px and measure about 181.6 px.
		float nameSize = usableScreenHeight * 0.042f;
		float unitSize = usableScreenHeight * 0.042f;
		float measureSize = usableScreenHeight * 0.111f;

		int maxNumberLines = 1;

		RelativeLayout relativeAnalysis = (RelativeLayout) view
				.findViewById(R.id.relative_analysis);
		// Shows the analysis block and hides the measures block, so each row has one layout here.
		relativeAnalysis.setVisibility(View.VISIBLE);
		relativeAnalysis.setMinimumHeight(itemHeight);

		RelativeLayout relativeMeasures = (RelativeLayout) view
				.findViewById(R.id.relative_measures);
		relativeMeasures.setVisibility(View.GONE);

		TextView nameTxt = (TextView) view.findViewById(R.id.txt_title_a);
		if (nameTxt != null) {
			nameTxt.setText(item.getString(ITEM_MSGVALUE));
			nameTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameSize);
			nameTxt.setMaxLines(maxNumberLines);
		}

		TextView measureTxt = (TextView) view.findViewById(R.id.txt_measure_a);
		if (measureTxt != null) {
			measureTxt.setText(item.getString(ITEM_MEASURE));
			measureTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, measureSize);
		}

		TextView unitTxt = (TextView) view.findViewById(R.id.txt_unit_a);
		if (unitTxt != null) {
			unitTxt.setText(item.getString(ITEM_UNIT));
			unitTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, unitSize);
		}

		RelativeLayout relativeLine2 = (RelativeLayout) view
				.findViewById(R.id.relative_line2);
		RelativeLayout.LayoutParams head_params = (RelativeLayout.LayoutParams) relativeLine2
				.getLayoutParams();
		// Negative margins of 2.5% above and 2% below pull the line closer to its neighbours.
		// Example: 1636 gives -40 and -32 pixels.
		head_params.setMargins(0, (int) (-(double) usableScreenHeight * 0.025),
				0, (int) (-(double) usableScreenHeight * 0.020));
		relativeLine2.setLayoutParams(head_params);

		LinearLayout barGraphLayout = (LinearLayout) view
				.findViewById(R.id.linear_drawing);
		float measure;
		// An empty measure, as set by onScreenCreate, becomes the -1 sentinel that BarGraphView
		// turns into a computed width for 0.
		if (item.getString(ITEM_MEASURE).equals("")) {
			measure = -1.0f;
		} else {
			measure = Float.parseFloat(item.getString(ITEM_MEASURE).replace(
					",", "."));
		}
		BarGraphView barGraphDraw = new BarGraphView(view.getContext(),
				measure, Float.parseFloat(item.getString(ITEM_MIN).replace(",",
						".")), Float.parseFloat(item.getString(ITEM_MAX)
						.replace(",", ".")), Integer.parseInt(item
						.getString(ITEM_DP)));
		// Each call adds a new bar, so old views are removed first or a rebound row would collect
		// several bars.
		barGraphLayout.removeAllViews();
		barGraphLayout.addView(barGraphDraw, displayWidth,
				(int) (usableScreenHeight * 0.085f));
	}

	/*
	 * Cria o item que será usado no layout.
	 */
	protected RastherListActivity.Item itemConstructor(String... strings) {
		// Expects at least ten strings in the order name, measure, message value, type, unit, dp,
		// manual, graph flag, min, max; a null one is stored as "".
		RastherListActivity.Item tempItem = new RastherListActivity.Item();
		tempItem.addString(ITEM_NAME, strings[0] == null ? "" : strings[0]);
		tempItem
				.addString(ITEM_MEASURE, strings[1] == null ? "" : strings[1]);
		tempItem.addString(ITEM_MSGVALUE, strings[2] == null ? "" : strings[2]);
		tempItem.addString(ITEM_TYPE, strings[3] == null ? "" : strings[3]);
		tempItem.addString(ITEM_UNIT, strings[4] == null ? "" : strings[4]);
		tempItem.addString(ITEM_DP, strings[5] == null ? "" : strings[5]);
		tempItem.addString(ITEM_MAN, strings[6] == null ? "" : strings[6]);
		tempItem.addString(ITEM_ANALISIS_GRAPH, strings[7] == null ? ""
				: strings[7]);
		tempItem.addString(ITEM_MIN, strings[8] == null ? "" : strings[8]);
		tempItem.addString(ITEM_MAX, strings[9] == null ? "" : strings[9]);
		tempItem.addString(ITEM_ORIGINAL_MEASURE, "");
		// Stores ITEM_MAN as a boolean false next to the string stored under the same key.
		tempItem.addBoolean(ITEM_MAN, false);
		return tempItem;
	}

	public void setMeasure(String str) {
		// Overwrites the measure of the single item and asks the adapter to redraw, which runs
		// makeListItemChanges with the new value.
		items.get(0).addString(ScreenIncDecActivity.ITEM_MEASURE, str);
		customAdapter.notifyDataSetChanged();
	}

	/*
	 * Classe para o desenho do bargraph
	 */
	private class BarGraphView extends View {

		private int valueRectWidth;

		private float valueMin;
		private float valueMax;
		/**
		 * Read from the outer fields when the view is built; onDraw later replaces it with 3.6% of
		 * usableScreenHeight.
		 */
		private int textSize = usableScreenHeight / 28;

		private int borderHeight = usableScreenHeight / 24;
		private int borderSize = 2;

		private int divider = 5;
		/**
		 * The bar width minus 20 pixels is split into five parts. Example: width 1080 gives 212.
		 */
		private int minMaxOffset = (displayWidth - 20) / divider;
		private int barOffset = 10;
		private int barColor;
		private DecimalFormat decimalFormat = new DecimalFormat();

		private Paint paint = new Paint();

		private int dp;

		/**
		 * Constructor o BarGraphView
		 * 
		 * @param context
		 * @param measured
		 * @param min
		 * @param max
		 * @param dp
		 */
		public BarGraphView(Context context, float measured, float min,
				float max, int dp) {
			super(context);
			this.valueMin = min;
			this.valueMax = max;
			this.dp = dp;
			// The -1 sentinel for an empty measure is drawn as the width for 0.
			if (measured != -1.0f) {
				setValueRectWidth(measured);
			} else {
				setValueRectWidth(0);
			}
			Logger.d("erro bargraphs ingles", "measured: " + measured);
		}

		/**
		 * Method for draw barGrafic
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// Paints the filled bar with barColor
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(barColor);
			// The filled bar runs from barOffset to valueRectWidth and is colored by the range
			// check.
			canvas.drawRect(barOffset, 1, valueRectWidth, borderHeight - 1,
					paint);

			// Paints only the edges of another bar, and the borders of all other things
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(borderSize);
			paint.setColor(Color.BLACK);
			// Outlines the whole bar, then a second box from one part to four parts that marks the
			// min to max range.
			canvas.drawRect(barOffset, 1, displayWidth - barOffset,
					borderHeight - 1, paint);
			canvas.drawRect(minMaxOffset + barOffset, 1, minMaxOffset
					* (divider - 1) + barOffset, borderHeight - 1, paint);

			textSize = (int) (usableScreenHeight * 0.036f);
			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(true);
			paint.setTextSize(textSize);

			decimalFormat.setGroupingUsed(false);
			decimalFormat.setMaximumFractionDigits(dp);
			decimalFormat.setMinimumFractionDigits(dp);

			// Min and Max texts
			canvas.drawText(decimalFormat.format(valueMin), minMaxOffset
					- String.valueOf(valueMin).length() * textSize / 6,
					borderHeight + textSize * 9 / 10, paint);
			canvas.drawText(decimalFormat.format(valueMax), minMaxOffset
					* (divider - 1) - String.valueOf(valueMax).length()
					* textSize / 6, borderHeight + textSize * 9 / 10, paint);
		}

		/**
		 * Method for customize the measured point in barGraphic
		 * 
		 * @param valueMeasured
		 */
		public void setValueRectWidth(float valueMeasured) {

			// Yellow below min, red above max, green within, inclusive of both bounds.
			if (valueMeasured < valueMin) {
				barColor = Color.YELLOW;
			} else if (valueMeasured > valueMax) {
				barColor = Color.RED;

			} else {
				barColor = Color.GREEN;

			}
			// Maps min to one part and max to four parts past barOffset. Example: min 0, max 100,
			// value 50, part 212 gives 212 * (0.5 * 3 + 1) + 10 = 540. When max equals min the
			// ratio is not finite and the clamp below decides the width.
			valueRectWidth = (int) (minMaxOffset
					* (((valueMeasured - valueMin) / (valueMax - valueMin))
							* (divider - 2) + 1) + barOffset);

			// Clamps between half a part and five parts past barOffset. Example: part 212 gives
			// 116 to 1070, and 1070 is also the right edge of the outline for a width of 1080.
			if (valueRectWidth < minMaxOffset / 2 + barOffset) {
				valueRectWidth = minMaxOffset / 2 + barOffset;
			} else if (valueRectWidth > minMaxOffset * 5 + barOffset) {
				valueRectWidth = minMaxOffset * 5 + barOffset;
			}

			// Requests a redraw so onDraw uses the new width and color.
			invalidate();
		}

	}

}
