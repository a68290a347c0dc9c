/*
 * Shows one measured value with increment, decrement, OK and cancel buttons, in a one-row list
 * sized from the screen height. onCreate maps each button to a state code, posts a layout pass
 * that measures the usable height, and starts the list. onScreenCreate sets the title and adds the
 * single row holding the unit text. onScreenSend later decodes a value and writes it into that row
 * through setMeasure. Row height and text sizes are fractions of the usable height, so they depend
 * on the posted measurement having run.
 */
package com.allavan.rastherandroid.screens;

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
import com.allavan.rastherandroid.functions.RastherListActivity;

import java.util.ArrayList;

/**
 * Tela que mostra uma medida com botões de incremento e decremento.
 */

public class ScreenSimpleIncActivity extends ScreenDefaultActivity
{
    /**
     * Keys under which itemConstructor stores each row's strings; makeListItemChanges reads only
     * ITEM_MEASURE and ITEM_UNIT.
     */
    public static final String ITEM_NAME = "Name";
    public static final String ITEM_MEASURE = "Measure";
    public static final String ITEM_TYPE = "Typename";
    public static final String ITEM_UNIT = "Unit";
    public static final String ITEM_DP = "Decimal Point";
    public static final String ITEM_MAN = "Man";
    public static final String ITEM_CHECKED = "Man";
    public static final String ITEM_MIN = "Min";
    public static final String ITEM_MAX = "Max";
    public static final String ITEM_INDEX = "Index";
    public static final String ITEM_ANALISIS_GRAPH = "Analisis Graph Flag";
    public static final String ITEM_DIG_LAST = "Digital Last Value";
    public static final String ITEM_MSG = "Message";
    public static final String ITEM_MSGVALUE = "Message value";
    public static final String ITEM_ORIGINAL_MEASURE = "Original Measure";

    /**
     * State codes set by the increment and decrement buttons; OK uses SCREEN_END, which
     * setConstants sets to "03".
     */
    private final String SCREEN_INC = "01";
    private final String SCREEN_DEC = "02";
    private TextView txtTitle;

    private Button incBtn;
    private Button decBtn;
    private Button okBtn;
    private Button cancelBtn;

    /**
     * Filled in by the runnable posted in getUsableScreenHeight, not during onCreate itself;
     * itemHeight is a quarter of usableScreenHeight.
     */
    private int usableScreenHeight;
    private int itemHeight;
    private int displayWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        txtTitle = (TextView) findViewById(R.id.textView1);
        incBtn = (Button) findViewById(R.id.button1);
        decBtn = (Button) findViewById(R.id.button2);
        okBtn = (Button) findViewById(R.id.button3);
        cancelBtn = (Button) findViewById(R.id.button4);

        // Cancel goes back without setting clicked, unlike the other three buttons.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked = true;
                nextState = SCREEN_END;
            }
        });

        incBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked = true;
                nextState = SCREEN_INC;
            }
        });

        decBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked = true;
                nextState = SCREEN_DEC;
            }
        });

        setLabel("");

        // Only posts the measurement; the values are ready once the layout has been laid out.
        getUsableScreenHeight();

        items = new ArrayList<>();

        startListView(R.id.listView, R.layout.row_screen_simple_inc);
    }

    protected void getUsableScreenHeight() {

        LinearLayout linear = (LinearLayout) findViewById(R.id.linear_parent);
        // Posting to the parent layout defers the work until after layout, when getHeight returns
        // the laid-out header and label heights.
        linear.post(new Runnable() {
            @Override
            public void run() {

                Rect rect = new Rect();
                Window win = getWindow();  // Get the Window
                win.getDecorView().getWindowVisibleDisplayFrame(rect);

                View view = win.findViewById(Window.ID_ANDROID_CONTENT);

                // Status bar height is the display height minus the content view's bottom, plus
                // the top offset of the visible frame.
                Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

                // Get the height of Status Bar
                int statusBarHeight = d.getHeight() - view.getBottom() + rect.top;

                int displayHeight = 0;
                int displayWidth = 0;

                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                displayHeight = metrics.heightPixels;
                displayWidth = metrics.widthPixels;

                RelativeLayout labelRelative = (RelativeLayout) findViewById(R.id.relative_label);
                RelativeLayout headerRelative = (RelativeLayout) findViewById(R.id.relative_header);

                int headerHeight;

                // Header space includes the label height only when the label is visible, plus a
                // 7dp margin converted to pixels.
                if (labelRelative.getVisibility() == View.VISIBLE) {
                    headerHeight = (int) (headerRelative.getHeight() + labelRelative.getHeight() + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics()));
                } else {
                    headerHeight = (int) (headerRelative.getHeight() + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics()));
                }

                // Example: a 1920 px display, a 75 px status bar, a 200 px header, a visible 100
                // px label and 7dp at density 3 (21 px) give 1920 - 75 - 321 = 1524 usable pixels
                // and rows of 381 px.
                usableScreenHeight = displayHeight - statusBarHeight - headerHeight;
                // The local displayWidth shadows the field, so the field is set through the outer
                // instance.
                ScreenSimpleIncActivity.this.displayWidth = displayWidth;
                itemHeight = usableScreenHeight / 4;

            }
        });
    }

    @Override
    void onScreenCreate(ArrayList<String> receivedMessage) {
        setNextState(SCREEN_NONE);

        // The title is read unless bytes 1 and 2 are both "FF". Byte 2 is the high part and
        // byte 1 the low part. For example, 1="2A" and 2="01" give 0x012A = 298. An id of 0 is
        // replaced by 1.
        if(!receivedMessage.get(1).equals("FF") || !receivedMessage.get(2).equals("FF")) {
            int message = Integer.parseInt(receivedMessage.get(2),16)*256 + Integer.parseInt(receivedMessage.get(1),16);
            if(message == 0) {
                message = 1;
            }
            txtTitle.setText(getStringDB("INFO", Integer.toString(message), "LONG"));
        }

        // The unit id takes byte 0 as the high part and byte 9 as the low part, so "00" and "0C"
        // give 12. The one row starts with only its unit text set, and setMeasure fills its
        // measure later.
        int unitInt = Integer.parseInt(receivedMessage.get(0), 16)*256 + Integer.parseInt(receivedMessage.get(9), 16);
        RastherListActivity.Item itemToAdd = itemConstructor("","", "",
                "", getStringDB("UNIT", String.valueOf(unitInt), "LONG"),"", "", "",
                "", "");
        items.add(itemToAdd);
    }

    @Override
    void onScreenReceive(ArrayList<String> receivedMessage) {

    }

    @Override
    void onScreenSend(ArrayList<String> receivedMessage) {
        String valueAux;

        // Byte 0 is the count and the following bytes are hex character codes read as ASCII; a
        // zero count leaves the shown value unchanged.
        int aux = Integer.parseInt(receivedMessage.get(0), 16);//Lê o tamanho do campo

        if (aux <= 0) {//Verifica se o campo tem conteúdo
            return;
        } else {//Lê o valor do campo da variável
            valueAux = "";

            for (int i = 0; i < aux; i++) {//Encontra o valor em ASCII
                valueAux = valueAux + (char) (Integer.parseInt(receivedMessage.get(i + 1), 16));
            }
        }

        setMeasure(valueAux);
    }

    @Override
    void onScreenEnd(ArrayList<String> receivedMessage) {

    }

    @Override
    void setConstants() {
        layoutResId = R.layout.activity_screen_simple_inc;
        SCREEN_CANCEL = "00";
        SCREEN_END = "03";
        SCREEN_NONE = "FF";
    }

    @Override
    protected void makeListItemChanges(View view, RastherListActivity.Item item, int position) {
        // Text sizes are pixel fractions of usableScreenHeight; with 1524 px the unit text is
        // about 64 px and the measure about 169 px.
        float unitSize = usableScreenHeight * 0.042f;
        float measureSize = usableScreenHeight * 0.111f;

        RelativeLayout relativeMeasures = (RelativeLayout) view.findViewById(R.id.relative_measures);
        relativeMeasures.setVisibility(View.VISIBLE);
        relativeMeasures.setMinimumHeight(itemHeight);

        TextView txtMeasure = (TextView) view.findViewById(R.id.txt_measure_m);
        txtMeasure.setText(item.getString(ITEM_MEASURE));
        txtMeasure.setTextSize(TypedValue.COMPLEX_UNIT_PX, measureSize);

        // An empty unit leaves the unit view's text and size as they were inflated.
        if (!item.getString(ITEM_UNIT).equalsIgnoreCase("")) {
            TextView unitTxt = (TextView) view.findViewById(R.id.txt_unit_m);
            unitTxt.setText(item.getString(ITEM_UNIT));
            unitTxt.setMaxLines(1);
            unitTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, unitSize);
        }
    }

    /**
     * Expects at least ten values in the order name, measure, message value, type, unit, decimal
     * point, man, graph flag, min, max. Fewer values throw ArrayIndexOutOfBoundsException, and
     * null entries become empty strings.
     */
    protected RastherListActivity.Item itemConstructor(String... v) {
        RastherListActivity.Item item = new RastherListActivity.Item();

        item.addString(ITEM_NAME, v[0] == null ? "" : v[0]);
        item.addString(ITEM_MEASURE, v[1] == null ? "" : v[1]);
        item.addString(ITEM_MSGVALUE, v[2] == null ? "" : v[2]);
        item.addString(ITEM_TYPE, v[3] == null ? "" : v[3]);
        item.addString(ITEM_UNIT, v[4] == null ? "" : v[4]);
        item.addString(ITEM_DP, v[5] == null ? "" : v[5]);
        item.addString(ITEM_MAN, v[6] == null ? "" : v[6]);
        item.addString(ITEM_ANALISIS_GRAPH, v[7] == null ? "" : v[7]);
        item.addString(ITEM_MIN, v[8] == null ? "" : v[8]);
        item.addString(ITEM_MAX, v[9] == null ? "" : v[9]);
        // The original measure always starts empty, whatever values were passed.
        item.addString(ITEM_ORIGINAL_MEASURE, "");

        item.addBoolean(ITEM_MAN, false);

        return item;
    }

    public  void setMeasure(String measure) {
        // Overwrites the measure of the first row, so onScreenCreate must already have added it;
        // notifying the adapter makes the list show the new value.
        items.get(0).addString(ScreenSimpleIncActivity.ITEM_MEASURE, measure);
        customAdapter.notifyDataSetChanged();
    }
}
