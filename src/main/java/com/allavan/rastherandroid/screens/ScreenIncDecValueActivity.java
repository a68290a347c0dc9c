/*
 * Runs a device screen where the user steps a numeric value up or down while watching its current
 * reading. The buttons only record a state code in nextState and set clicked. onScreenCreate
 * builds the single list row from module XML and the string database. Each onScreenSend decodes a
 * little-endian raw value, scales it by the item's decimal places and pushes the text into that
 * row through setMeasure. Row text sizes come from usableScreenHeight, which a posted runnable
 * fills in after layout, so the sizing depends on that runnable having run.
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
import com.allavan.rastherandroid.functions.RastherListActivity.Item;
import com.allavan.rastherandroid.utils.Logger;
import com.allavan.rastherandroid.utils.Utils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class ScreenIncDecValueActivity extends ScreenDefaultActivity {

    private TextView txtTitle;
    private TextView txtMin;
    private TextView txtMax;
    private TextView txtSubtitle;
    private int maxProgress;

    /**
     * Set by the runnable posted in getUsableScreenHeight. Until it runs, all three are zero, and
     * so are any text or bar sizes derived from them.
     */
    private int usableScreenHeight;
    private int itemHeight;
    private int displayWidth;

    private Button incBtn;
    private Button decBtn;
    private Button okBtn;
    private Button cancelBtn;
    private ProgressBar progressBar1;

    /**
     * State codes that the increment and decrement buttons write to nextState, alongside the
     * cancel, end and none codes assigned in setConstants.
     */
    private final String SCREEN_INC = "01";
    private final String SCREEN_DEC = "02";

    /**
     * Keys under which Item stores each field; itemConstructor fills them in a fixed argument
     * order.
     */
    public static final String ITEM_NAME = "Name";
    public static final String ITEM_MEASURE = "Measure";
    public static final String ITEM_MSG = "Message";
    public static final String ITEM_MSGVALUE = "Message value";
    public static final String ITEM_TYPE = "Typename";
    public static final String ITEM_UNIT = "Unit";
    public static final String ITEM_DP = "Decimal Point";
    public static final String ITEM_MAN = "Man";
    public static final String ITEM_ANALISIS_GRAPH = "Analisis Graph Flag";
    public static final String ITEM_MIN = "Min";
    public static final String ITEM_MAX = "Max";
    /**
     * ITEM_CHECKED has the same value as ITEM_MAN, so both keys read and write the same "Man"
     * entry.
     */
    public static final String ITEM_CHECKED = "Man";
    public static final String ITEM_ORIGINAL_MEASURE = "Original Measure";
    public static final String ITEM_DIG_LAST = "Digital Last Value";
    public static final String ITEM_INDEX = "Index";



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

        // Cancel goes through the normal back handling, while OK, increment and decrement only set
        // the inherited clicked flag and nextState code and send nothing directly.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                onBackPressed();
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                clicked = true;
                nextState = SCREEN_END;
            }
        });
        incBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                clicked = true;
                nextState = SCREEN_INC;
            }
        });
        decBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                clicked = true;
                nextState = SCREEN_DEC;
            }
        });

        setLabel("");

        // Measuring is deferred, so the fields it sets are still zero when startListView runs
        // below.
        getUsableScreenHeight();
        items = new ArrayList<Item>();
        startListView(R.id.listView, R.layout.row_screen_direct_value);
    }

    protected void getUsableScreenHeight(){
        final LinearLayout linear = (LinearLayout) findViewById(R.id.linear_parent);
        // Posting onto the parent layout runs the measurement later on the UI thread, after the
        // header views have been laid out and report their real heights.
        linear.post(new Runnable() {
            @Override
            public void run() {
                Rect rectangle = new Rect();
                Window window = getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
                View view = window.findViewById(Window.ID_ANDROID_CONTENT);
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                // The status bar height is the gap between the display bottom and the content
                // view's bottom, plus the top of the visible frame.
                int statusBarHeight = display.getHeight() - view.getBottom() + rectangle.top;

                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int screenHeight = dm.heightPixels;
                int screenWidth = dm.widthPixels;

                RelativeLayout relative_label = (RelativeLayout) findViewById(R.id.relative_label);
                RelativeLayout relative_header = (RelativeLayout) findViewById(R.id.relative_header);
                int headerHeight;
                // The label row counts toward the header only when it is visible; 7dp of spacing
                // is added either way.
                if(relative_label.getVisibility() == View.VISIBLE){
                    headerHeight = (int) (relative_header.getHeight() + relative_label.getHeight() +
                            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics()));
                }else{
                    headerHeight = (int) (relative_header.getHeight() +
                            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics()));
                }
                // Example: a screen 1920 px high, a 72 px status bar and a 300 px header give
                // usableScreenHeight 1548 and itemHeight 387, a quarter of it.
                usableScreenHeight = screenHeight - statusBarHeight - headerHeight;
                displayWidth = screenWidth;
                itemHeight = usableScreenHeight / 4;
            }
        });
    }

    @Override
    void onScreenCreate(ArrayList<String> receivedMessage) {
        // Resets the pending state to the none code "FF".
        setNextState(SCREEN_NONE);

        ArrayList<Item> xmlData = new ArrayList<Item>();
        try {
            // The "Module XML" extra names the module file, and each entry read from it describes
            // one value. If parsing fails, the error is only printed and xmlData stays empty.
            xmlData = XmlReader.getXmlDataValue(Utils.getXmlParserFromModule(this, extras.getString("Module XML")),this);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // "FF FF" means no title message
        if(!receivedMessage.get(1).equals("FF") || !receivedMessage.get(2).equals("FF"))
        {
            // Bytes 1 and 2 form a little-endian message id: "2C","01" gives 1*256 + 44 = 300,
            // which is then looked up in the INFO table.
            int message = Integer.parseInt(receivedMessage.get(2),16)*256 + Integer.parseInt(receivedMessage.get(1),16);
            txtTitle.setText(getStringDB("INFO", Integer.toString(message), "LONG"));
        }

        // Byte 3 is the index of the value's entry in the module XML list.
        int auxName = Integer.parseInt(receivedMessage.get(3), 16);

        // Name and displayed title both come from the VALUE string for the entry's message id. The
        // measure starts empty until onScreenSend fills it, and the last four fields are left
        // blank.
        Item itemToAdd = itemConstructor(getStringDB("VALUE", xmlData.get(auxName).getString(ITEM_MSG), "LONG"),
                "",
                getStringDB("VALUE", xmlData.get(auxName).getString(ITEM_MSG), "LONG"),
                xmlData.get(auxName).getString(ITEM_TYPE),
                getStringDB("UNIT", xmlData.get(auxName).getString(ITEM_UNIT), "LONG"),
                xmlData.get(auxName).getString(ITEM_DP),
                "",
                "",
                "",
                "");
        // items holds just this one row; setMeasure and onScreenSend always read index 0.
        items.add(itemToAdd);
    }

    @Override
    void onScreenReceive(ArrayList<String> receivedMessage) {
    }

    @Override
    void onScreenSend(ArrayList<String> receivedMessage) {
        // Byte 0 is the count of payload bytes that follow. Each payload byte becomes one char of
        // valueAux, so valueAux.charAt(i) holds receivedMessage entry i+1.
        int aux = Integer.parseInt(receivedMessage.get(0),16);
        String valueAux = "";

        if(aux > 0){
            for(int i = 0 ; i < aux ; i++)
            {
                valueAux += (char)Integer.parseInt(receivedMessage.get(i+1),16);
            }

            // bytes 1..4 hold the raw value, little endian
            double value = 0;
            String s = null;

            // Needs a count of at least 5, since charAt(4) is read. Example: payload
            // "xx","39","30","00","00" gives 0x30*256 + 0x39 = 12345.
            value = (valueAux.charAt(4)*16777216) + (valueAux.charAt(3)*65536) + (valueAux.charAt(2)*256) + (valueAux.charAt(1));
            // Scales by the item's decimal places: with DP 2, 12345 becomes 123.45.
            value /= Math.pow(10,Integer.parseInt(items.get(0).getString(ITEM_DP)));

            DecimalFormat decimalFormat = new DecimalFormat();
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
            // Formats with a comma decimal mark, no grouping and exactly DP fraction digits, so
            // 123.45 shows as "123,45" and DP 0 shows a whole number.
            otherSymbols.setDecimalSeparator(',');
            otherSymbols.setGroupingSeparator('.');
            decimalFormat.setDecimalFormatSymbols(otherSymbols);
            decimalFormat.setGroupingUsed(false);
            decimalFormat.setMaximumFractionDigits(Integer.parseInt(items.get(0).getString(ITEM_DP)));
            decimalFormat.setMinimumFractionDigits(Integer.parseInt(items.get(0).getString(ITEM_DP)));
            s = decimalFormat.format(value);
            setMeasure(s);
        }
    }

    @Override
    void onScreenEnd(ArrayList<String> receivedMessage) {
    }

    @Override
    void setConstants() {
        // Five state codes are in use on this screen: cancel 00, increment 01, decrement 02, end
        // 03 and none FF.
        layoutResId = R.layout.activity_screen_inc_dec_value;
        SCREEN_CANCEL = "00";
        SCREEN_END = "03";
        SCREEN_NONE = "FF";
    }

    @Override
    protected void makeListItemChanges(View view, Item item, int position) {
        float textSize = 0;
        float unitSize = 0;
        float measureSize = 0;

        // Sizes scale with usableScreenHeight: for 1548 px, title and unit text are about 65 px
        // and the measure about 172 px.
        textSize = usableScreenHeight * 0.042f;
        unitSize = usableScreenHeight * 0.042f;
        measureSize = usableScreenHeight * 0.111f;
        int maxLine = 1;

        ((RelativeLayout) view.findViewById(R.id.relative_analysis)).setVisibility(View.INVISIBLE);
        // The analysis block is hidden but still takes its space in the layout, and the measures
        // block is shown at least one itemHeight tall.
        RelativeLayout relativeMeasures = (RelativeLayout)view.findViewById(R.id.relative_measures);
        relativeMeasures.setVisibility(View.VISIBLE);
        relativeMeasures.setMinimumHeight(itemHeight);

        TextView txtTitle = (TextView) view.findViewById(R.id.txt_title_m);
        txtTitle.setMaxLines(maxLine);
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        txtTitle.setText(item.getString(ITEM_MSGVALUE));

        TextView txtMeasure = (TextView) view.findViewById(R.id.txt_measure_m);
        txtMeasure.setText(item.getString(ITEM_MEASURE));
        txtMeasure.setTextSize(TypedValue.COMPLEX_UNIT_PX, measureSize);

        // The unit view is set only when a unit string exists; otherwise it keeps whatever the
        // layout or a reused row already holds.
        if (!item.getString(ITEM_UNIT).equalsIgnoreCase("")) {
            TextView txtUnit = (TextView) view.findViewById(R.id.txt_unit_m);
            txtUnit.setText(item.getString(ITEM_UNIT));
            txtUnit.setMaxLines(1);
            txtUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX, unitSize);
        }
    }

    /**
     * Horizontal bar gauge sized from the outer usableScreenHeight and displayWidth. The width is
     * split into five segments, with the middle three spanning min to max. An outer frame covers
     * the whole width and an inner frame marks the in-range segments.
     */
    private class BarGraphView extends View {
        private Paint paint;
        private int barColor;
        private int valueRectWidth;
        private int textSize;
        private int borderHeight;
        private int borderSize;
        private int barOffset;
        private int divider;
        private int minMaxOffset;
        private float valueMin;
        private float valueMax;
        private int dp;
        private DecimalFormat decimalFormat;

        public BarGraphView(Context context, float measured, float min, float max, int dp) {
            super(context);
            decimalFormat = new DecimalFormat();
            textSize = usableScreenHeight/28;
            borderHeight = usableScreenHeight/24;
            borderSize = 2;
            divider = 5;
            // Example: a displayWidth of 1080 gives segments of 212 px, so the inner frame runs
            // from 222 to 858 and the outer frame from 10 to 1070.
            minMaxOffset = (displayWidth - 20) / divider;
            barOffset = 10;
            paint = new Paint();
            // min and max are stored before setValueRectWidth runs, because it reads them.
            this.valueMin = min;
            valueMax = max;
            this.dp = dp;

            // A value of -1 is treated as no reading and passed on as 0, which is then coloured
            // and placed against min and max like any other value.
            if(measured != -1)
            {
                setValueRectWidth(measured);
            }else{
                setValueRectWidth(0);
            }
            Logger.d("erro bargraphs ingles", "measured: "+ measured);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(barColor);
            // Fills the bar from the left offset to the computed width, leaving 1 px at top and
            // bottom inside the border height.
            canvas.drawRect(barOffset, 1, valueRectWidth, borderHeight - 1, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderSize);
            paint.setColor(Color.BLACK);

            canvas.drawRect(barOffset, 1, displayWidth - barOffset, borderHeight - 1, paint);
            canvas.drawRect(minMaxOffset + barOffset, 1, minMaxOffset * (divider - 1) + barOffset, borderHeight - 1, paint);

            // Replaces the constructor's text size with 3.6% of the usable height.
            textSize = (int) (0.036f*usableScreenHeight);

            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setTextSize(textSize);
            decimalFormat.setGroupingUsed(false);
            decimalFormat.setMaximumFractionDigits(dp);
            decimalFormat.setMinimumFractionDigits(dp);
            // The min and max labels sit under the inner frame's edges. Each is shifted left by a
            // sixth of the text size per character of the unformatted number, and its baseline is
            // 0.9 text sizes below the bar.
            canvas.drawText(decimalFormat.format(valueMin), minMaxOffset - String.valueOf(valueMin).length()*textSize/6, borderHeight + 9*textSize/10, paint);
            canvas.drawText(decimalFormat.format(valueMax), minMaxOffset * (divider - 1) - String.valueOf(valueMax).length()*textSize/6, borderHeight + 9*textSize/10, paint);
        }

        public void setValueRectWidth(float valueMeasured) {

            // Colour is yellow below min, red above max and green within, with both bounds
            // counting as within.
            if(valueMeasured < valueMin)
            {
                barColor = Color.YELLOW;
            }
            else if(valueMeasured > valueMax)
            {
                barColor = Color.RED;
            }
            else
            {
                barColor = 0xFF00FF00; //GREEN 
            }
            // Maps min to the inner frame's left edge and max to its right edge. With 212 px
            // segments, min gives 1*212+10 = 222, max gives 4*212+10 = 858, and the midpoint gives
            // 2.5*212+10 = 540.
            valueRectWidth = (int) (((valueMeasured - valueMin) / (valueMax - valueMin) * (divider - 2) + 1) * minMaxOffset + barOffset);

            // Clamps far-out values between half a segment in from the left and the outer frame's
            // right end, which is 116 and 1070 for 212 px segments.
            if(valueRectWidth < minMaxOffset/2 + barOffset)
                valueRectWidth = minMaxOffset/2 + barOffset;

            else if(valueRectWidth > minMaxOffset * 5 + barOffset)
                valueRectWidth = minMaxOffset * 5 + barOffset;

            // Requests a redraw so onDraw picks up the new width and colour.
            invalidate();
        }
    }

    /**
     * Expects at least ten strings in the field order shown, and each null becomes an empty
     * string. Original measure always starts empty, and a false flag is also stored under the
     * shared "Man" key.
     */
    protected Item itemConstructor(String... strings){
        Item item = new Item();
        item.addString(ITEM_NAME, strings[0]==null ? "" : strings[0]);//0
        item.addString(ITEM_MEASURE, strings[1]==null ? "" : strings[1]);//1
        item.addString(ITEM_MSGVALUE, strings[2]==null ? "" : strings[2]);//2
        item.addString(ITEM_TYPE, strings[3]==null ? "" : strings[3]);//3
        item.addString(ITEM_UNIT, strings[4]==null ? "" : strings[4]);//4
        item.addString(ITEM_DP, strings[5]==null ? "" : strings[5]);//5
        item.addString(ITEM_MAN, strings[6]==null ? "" : strings[6]);//6
        item.addString(ITEM_ANALISIS_GRAPH, strings[7]==null ? "" : strings[7]);//7
        item.addString(ITEM_MIN, strings[8]==null ? "" : strings[8]);//8
        item.addString(ITEM_MAX, strings[9]==null ? "" : strings[9]);//9
        item.addString(ITEM_ORIGINAL_MEASURE, "");
        item.addBoolean(ITEM_MAN, false);

        return item;
    }

    /**
     * Writes into the single row at index 0 and notifies the adapter, so the list redraws that row
     * with the new text.
     */
    public void setMeasure(String measure){
        items.get(0).addString(ITEM_MEASURE, measure);
        customAdapter.notifyDataSetChanged();
    }
}
