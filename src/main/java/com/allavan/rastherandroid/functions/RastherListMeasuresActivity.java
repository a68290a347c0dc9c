/*
 * Base activity for screens that list readings in a pinch-zoomable list, with side list views for
 * graph selection, report selection and drag reordering, all over the shared items list. onCreate
 * picks a layout, lets the subclass set its fields through initializeVariables, then posts a step
 * that runs once the layout is drawn: it computes the usable height, row heights and swipe step,
 * and builds all four adapters. A touch listener scrolls the main list one row per swipe step, and
 * a scale listener switches between 2, 4 and 8 rows. Context-menu and batch actions turn items
 * into Leitura records and store them through db in the report returned by getReportAvaiable.
 */
package com.allavan.rastherandroid.functions;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.allavan.rastherandroid.R;
import com.allavan.rastherandroid.model.Leitura;
import com.allavan.rastherandroid.utils.Logger;
import com.allavan.rastherandroid.utils.TouchInterceptor;
import com.allavan.rastherandroid.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class RastherListMeasuresActivity extends
        RastherListActivity {

    /** Item name. */
    public static final String ITEM_NAME = "Name";
    /** Item index. */
    public static final String ITEM_INDEX = "Index";
    /** Item type. */
    public static final String ITEM_TYPE = "Typename";
    /** Item measure. */
    public static final String ITEM_MEASURE = "Measure";
    /** Item original measure. */
    public static final String ITEM_ORIGINAL_MEASURE = "Original Measure";
    /** Item unit. */
    public static final String ITEM_UNIT = "Unit";
    /** Item min. */
    public static final String ITEM_MIN = "Min";
    /** Item max. */
    public static final String ITEM_MAX = "Max";
    /** Item decimal point. */
    public static final String ITEM_DP = "Decimal Point";
    /** Item checked. */
    public static final String ITEM_MAN = "Man";
    // Flag to inform if item must be shown or not on graph
    public static final String ITEM_ANALISIS_GRAPH = "Analisis Graph Flag";
    // Digital item last value
    public static final String ITEM_DIG_LAST = "Digital Last Value";

    // Messages Item Variables
    public static final String ITEM_MSG = "Message";
    public static final String ITEM_MSGVALUE = "Message value";

    /**
     * Holds the same key string as ITEM_MAN, so both constants read and write one flag on an item.
     */
    public static final String ITEM_CHECKED = "Man";

    /**
     * Per-item flag marking a measure for the batch report insert; set by selectAllMeasures and
     * cleared by saveMeasuresToReport.
     */
    public static final String ITEM_REPORT_CHECKED = "REPCHECK";

    protected ListView listView, listViewGraph, listViewReport;
    protected TouchInterceptor listViewDrag;
    /**
     * All adapters built in startListView wrap the same items list, so a reorder or flag change
     * shows in every list once it is refreshed.
     */
    protected RastherListActivity.CustomListViewAdapter customAdapterDrag,
            customAdapterGraph, customAdapterReport;

    protected ArrayList<RastherListActivity.Item> itemsAnalogic;

    /**
     * Row height in pixels: usableScreenHeight divided by the rows on screen, so each visible row
     * gets an equal share.
     */
    protected int itemHeight;
    protected int itemDragHeight;
    protected int rowLayoutId2;
    protected int rowLayoutId4;
    protected int rowLayoutId8;
    protected int rowLayoutIdOrder;
    protected int rowLayoutIdGraph;
    protected int rowLayoutIdReport;
    /**
     * Row count at which pinching in stops adding rows; the scale listener checks it before going
     * from 2 to 4 or from 4 to 8.
     */
    protected int maxItems;

    // Gesture detection
    protected ScaleGestureDetector gestureDetector;
    /**
     * Latch set after one layout change, so a single pinch switches the layout at most once until
     * onScaleEnd clears it.
     */
    protected boolean isPinch = false;
    protected int displayWidth;

    protected Thread longClickThread;
    /**
     * Finger travel in pixels needed to scroll the main list by one row; nOfItemsShown * 20 / 2,
     * so 40 for 4 rows and 80 for 8.
     */
    protected int touchHeight;
    /**
     * False until the posted measurement has run; the row heights and list views are only valid
     * after that.
     */
    protected boolean hasUsableHeight;

    /**
     * Index of the top visible row and of the bottom visible row, kept by hand because the touch
     * listener moves the list with setSelection.
     */
    protected int firstVisible;

    protected int lastVisible;

    protected int usableScreenHeight;
    /**
     * Rows on screen (2, 4 or 8 in the pinch switch); it must be non-zero before the posted
     * measurement divides by it.
     */
    protected int nOfItemsShown;


    protected boolean haveDigital;
    private boolean threadRunning;
    protected Leitura leituraContext;

    /**
     * Uptime in milliseconds when a long press began; the polling loop reports a long click once
     * 1500 ms have passed since then.
     */
    private long longClickInitial;
    protected int measuresSelectedCount = 0;

    protected boolean selectAllMeasure = false;
    /**
     * Long-press timeout in milliseconds; the polling loop sleeps a third of it (500 ms) between
     * checks.
     */
    private long longClickTimeOut = 1500;
    private boolean startLongClickThread;

    protected int rowLayoutIdFirst;
    private ProgressDialog waitDialog;

    protected TouchInterceptor.DropListener mDropListener =
            new TouchInterceptor.DropListener() {
                public void drop(int from, int to) {
                    Logger.d("DRAG", "Droplisten from:" + from + " to:" + to);
                    // Shifts every item between the two positions one step toward from, then puts
                    // the moved item at to. For from=1, to=3, [A,B,C,D] becomes [A,C,D,B]; when
                    // from equals to, the loop does nothing.
                    int direction = from < to ? 1 : -1;
                    Item temp = items.get(from);

                    for (int i = from; i != to; i += direction) {
                        items.set(i, items.get(i + direction));
                    }

                    items.set(to, temp);
                    ((BaseAdapter)listViewDrag.getAdapter()).notifyDataSetChanged();
                }
            };


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Delegates to the inherited two-argument overload with no handler; the graph layout is
        // only chosen through the three-argument overload.
        onCreate(savedInstanceState, (Handler) null);
    }

    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState, Handler aHandler,boolean isGraph) {
        // Layout choice: the graph variant is used when isGraph is true. initializeVariables must
        // run before getUsableScreenHeight, because the posted step divides by nOfItemsShown and
        // uses rowLayoutIdFirst.
        super.onCreate(savedInstanceState, aHandler);


        if (!isGraph){
            setContentView(R.layout.activity_listview_measures);
        } else {
            setContentView(R.layout.activity_listview_measures_graphs);
        }

        loadHeader();

        // Cleared here and set again only when the posted measurement finishes.
        hasUsableHeight = false;

        initializeVariables();

        getUsableScreenHeight();

        startLongClickThread();

    }

    private void startLongClickThread() {
        threadRunning = true;
        // Polls instead of using timers: while threadRunning is true, it checks every 500 ms
        // whether a pending long press has passed its timeout, and clears the pending flag when it
        // fires.
        longClickThread = new Thread(){
            @Override
            public void run() {
                while (threadRunning){
                    if(startLongClickThread && SystemClock.uptimeMillis() > longClickInitial + longClickTimeOut){
                        startLongClickThread = false;
                        Logger.d("longclick", "long click");
                    }
                    try {
                        sleep(longClickTimeOut/3);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    protected abstract void pauseCommunication();

    protected abstract void restartCommunication();

    protected abstract void initializeVariables();

    /**
     * Get the maximum height of the screen without the areas that contains the
     * label and header.
     */
    protected void getUsableScreenHeight() {
        LinearLayout linear = (LinearLayout) findViewById(R.id.linear_parent);
        // Posted to the parent layout so the header and label views already have measured heights;
        // read earlier, getHeight would return 0.
        linear.post(new Runnable() {
            public void run() {
                RelativeLayout labelRelative = (RelativeLayout) findViewById(R.id.relative_label);
                RelativeLayout headerRelative = (RelativeLayout) findViewById(R.id.relative_header);

                int titleBarHeight, screenHeight, headHeight, screenWidth;

                // Get the display height
                DisplayMetrics display = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(display);
                screenHeight = display.heightPixels;
                screenWidth = display.widthPixels;

                // Get the height of the Title Bar
                if (screenHeight < 1280) {
                    // Title bar height is scaled from the screen height. For a 1232-pixel screen,
                    // ceil(1232 * 60 / 1232) gives 60; for a 1280-pixel screen, ceil(1280 * 150 /
                    // 1280) gives 150.
                    titleBarHeight = (int) Math
                            .ceil((screenHeight * 60) / (double) 1232);
                } else {
                    titleBarHeight = (int) Math
                            .ceil((screenHeight * 150) / (double) 1280);
                }
                Logger.d("Rasther Log",
                        "titleBar Height test: "
                                + String.valueOf(titleBarHeight));

                // Get the height of the Label and Header
                if (labelRelative.getVisibility() == android.view.View.VISIBLE) {
                    // The label counts toward the header only while it is visible; both branches
                    // add a 7 dp margin converted to pixels.
                    headHeight = (int) (headerRelative.getHeight()
                            + labelRelative.getHeight() + TypedValue
                            .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7,
                                    getResources().getDisplayMetrics()));
                } else {
                    headHeight = (int) (headerRelative.getHeight() + TypedValue
                            .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7,
                                    getResources().getDisplayMetrics()));
                }

                Logger.d("Rasther Log", "screenHeight: "
                        + screenHeight);
                Logger.d("Rasther Log",
                        "label relative height: " + labelRelative.getHeight());
                Logger.d("Rasther Log",
                        "header relative height: " + headerRelative.getHeight());
                Logger.d("Rasther Log", "header height: " + headHeight);

                // For example, a 1280-pixel screen with a 150-pixel title bar and a 130-pixel
                // header leaves 1000 pixels, so 4 rows get 250 pixels each.
                usableScreenHeight = screenHeight - titleBarHeight
                        - headHeight;
                Logger.d("Rasther Log",
                        "usableScreenHeight: " + usableScreenHeight);

                Logger.d("nOfItemsShown",
                        Integer.toString(nOfItemsShown));

                displayWidth = screenWidth;

                itemHeight = usableScreenHeight / nOfItemsShown;
                itemDragHeight = usableScreenHeight / nOfItemsShown;

                touchHeight = (nOfItemsShown * 20) / 2;

                firstVisible = 0;

                hasUsableHeight = true;

                // Start listView
                startListView(R.id.listview, RastherListMeasuresActivity.this.rowLayoutIdFirst);
            }
        });
    }

    /**
     * Initialize the listViews.
     */
    @Override
    protected void startListView(int listViewID, int rowTypeLayout) {

        // Four adapters share items but use different row layouts: the main one uses the layout
        // passed in, the others use the order, graph and report layouts set by the subclass.
        customAdapter = new CustomListViewAdapter(this, rowTypeLayout,
                RastherListMeasuresActivity.this.items);

        customAdapterDrag = new CustomListViewAdapter(this, rowLayoutIdOrder, items);

        customAdapterGraph = new CustomListViewAdapter(this, rowLayoutIdGraph, items);

        customAdapterReport = new CustomListViewAdapter(this, rowLayoutIdReport, items);

        // Set adapters========================================================
        // inicial
        listView = (ListView) findViewById(listViewID);
        listView.setAdapter(customAdapter);
        listView.setDividerHeight(0);

        // Graficos
        listViewGraph = (ListView) findViewById(R.id.listview_graph);
        listViewGraph.setAdapter(customAdapterGraph);
        listViewGraph.setDividerHeight(0);

        // report
        listViewReport = (ListView) findViewById(R.id.listview_report);
        listViewReport.setAdapter(customAdapterReport);
        listViewReport.setDividerHeight(0);

        // drag
        listViewDrag = (TouchInterceptor) findViewById(R.id.listview_drag);
        listViewDrag.setItemHeight(itemDragHeight);
        listViewDrag.setDropListener(mDropListener);

        listViewDrag.setAdapter(customAdapterDrag);
        listViewDrag.setDividerHeight(0);

        // The scale detector is fed every touch event, so a two-finger pinch changes the row count
        // while one finger drags rows.
        gestureDetector = new ScaleGestureDetector(this,
                new CustomScaleGestureDetector());

        View.OnTouchListener gestureListener = new View.OnTouchListener() {
            private int mLastY;

            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);

                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:

                        // While a pinch is in progress, vertical movement is ignored so zooming
                        // does not also scroll. Moving up by touchHeight shows the next row unless
                        // the last item is visible; moving down shows the previous one unless at
                        // the top. mLastY is reset each time, so a long drag steps one row per
                        // touchHeight.
                        if (!gestureDetector.isInProgress()) {
                            if ((mLastY - event.getY()) >= touchHeight
                                    && lastVisible < items.size() - 1) {

                                firstVisible++;

                                listView.setSelection(firstVisible);

                                mLastY = (int) event.getY();
                                lastVisible++;

                            }
                            if ((event.getY() - mLastY) >= touchHeight
                                    && firstVisible != 0) {

                                firstVisible--;

                                listView.setSelection(firstVisible);

                                mLastY = (int) event.getY();
                                lastVisible--;

                            }
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        // Up and down return false so the list's own click and context-menu
                        // handling still sees them; down also stores the start point for the move
                        // comparisons.
                        return false;
                    case MotionEvent.ACTION_DOWN:
                        mLastY = (int) event.getY();
                        return false;
                }

                // Consuming moves stops the ListView from scrolling by itself, which would put
                // firstVisible and lastVisible out of step.
                return true;
            }
        };

        listView.setOnTouchListener(gestureListener);

        //======================================================================

        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            android.view.ContextMenu.ContextMenuInfo menuInfo) {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.activity_measures_context, menu);
            }
        });

    }

    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();

        // info.position indexes straight into items, which is the list the main adapter was built
        // over.
        Item aItem = items.get(info.position);
        leituraContext = new Leitura(aItem);

        //choose report to insert the measure
        if (!existReport()) {
            // With no report available, the user picks one first; otherwise the reading goes
            // straight into the current report.
            selectReport();
        } else {
            saveMeasureToReport();
        }

        return super.onContextItemSelected(item);
    }

    protected abstract void showPopUp(View anchorPos, int pos);

    protected void saveMeasureToReport() {
        // The toast is shown and leituraContext is cleared even when there was no reading to
        // insert.
        if (leituraContext != null) {
            db.insertMeasure(leituraContext, getReportAvaiable());
        }
        leituraContext = null;
        Toast.makeText(this, getString(R.string.txt_leitura_inserida), Toast.LENGTH_LONG)
                .show();

    }

    protected void saveMeasuresToReport() {
        List<Leitura> leituraList = new ArrayList<Leitura>();
        Leitura aLeitura;
        // Clears each item's flag as it is collected, so a later batch does not insert it again;
        // an empty list is still passed to db.
        for (Item item : items) {
            if (item.getBoolean(ITEM_REPORT_CHECKED)) {
                aLeitura = new Leitura(item);
                leituraList.add(aLeitura);
                item.addBoolean(ITEM_REPORT_CHECKED, false);
            }
        }

        db.insertMeasure(leituraList, getReportAvaiable());
        Toast.makeText(this, getString(R.string.txt_leituras_inseridas), Toast.LENGTH_LONG)
                .show();
    }

    protected void selectAllMeasures() {
        // Toggles one shared state instead of reading the items, so the first call checks every
        // item and the next unchecks them all. Lists are not refreshed here.
        selectAllMeasure = !selectAllMeasure;
        for (Item item : items) {

            item.addBoolean(ITEM_REPORT_CHECKED, selectAllMeasure);
        }
    }

    protected void changeListLayout(int numberOfRows, int rowLayoutId) {
        Logger.d("change layout", "change list layout: " + numberOfRows + " Layout: " + rowLayoutId);

        customAdapter = new CustomListViewAdapter(this, rowLayoutId,
                RastherListMeasuresActivity.this.items);

        listView.setAdapter(customAdapter);

        itemHeight = usableScreenHeight / numberOfRows;
        itemDragHeight = usableScreenHeight / numberOfRows;

        // Near the end of the list, showing more rows would run past the last item, so the window
        // moves up. With 10 items, 4 rows shown, first 6 and last 9, going to 8 rows gives 10-1-9
        // = 0, so firstVisible becomes 6 - 4 = 2 and lastVisible becomes 9. With fewer items than
        // rows, the list starts at 0.
        if (items.size() - 1 - lastVisible < nOfItemsShown
                && nOfItemsShown < numberOfRows) {
            if (items.size() >= numberOfRows) {
                listView.setSelection(firstVisible
                        - (nOfItemsShown - (items.size() - 1 - lastVisible)));
                firstVisible -= nOfItemsShown
                        - (items.size() - 1 - lastVisible);
            } else {
                firstVisible = 0;
                listView.setSelection(firstVisible);
            }
        } else {
            listView.setSelection(firstVisible);
        }

        // Both window fields and nOfItemsShown are updated last, because the checks above compare
        // against the old row count.
        lastVisible = firstVisible + numberOfRows - 1;
        nOfItemsShown = numberOfRows;

    }

    protected boolean hasItemSelectedToReport() {
        boolean selectedForReport = false;
        // Stops at the first checked item; returns false for an empty list.
        for (Item item : items) {
            if (item.getBoolean(ITEM_REPORT_CHECKED)) {
                selectedForReport = true;
                break;
            }
        }
        return selectedForReport;
    }

    protected void showWaitAlertDialog() {
        // A new dialog is created only when none exists or the previous one was closed, so
        // repeated calls never stack dialogs.
        if (waitDialog == null) {
            waitDialog = Utils
                    .showDialog(this, getResources().getString(R.string.wait));
        }
        else if (!waitDialog.isShowing()) {
            waitDialog = Utils
                    .showDialog(this, getResources().getString(R.string.wait));
        }
    }

    protected void hideWaitAlertDialog() {
        // Only dismisses the dialog; the reference is kept, so the next show call sees it is not
        // showing and creates a fresh one.
        if (waitDialog != null) {
            if (waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
        }
    }

    /**
     * Class responsible by calculating the distance that two fingers were
     * dragged.
     */
    private class CustomScaleGestureDetector extends
            ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The distance between the two fingers moved apart more than 1.5
            // times the original distance
            if (!isPinch) {
                // getScaleFactor is the span ratio since the previous scale event. Spreading above
                // 1.5 shows fewer, taller rows: 4 becomes 2 and 8 becomes 4. Pinching below 0.75
                // shows more rows: 2 becomes 4 and 4 becomes 8, unless the count already equals
                // maxItems.
                if (detector.getScaleFactor() > 1.5) {
                    switch (nOfItemsShown) {

                        // If showing 4 rows:
                        case 4:
                            changeListLayout(2,rowLayoutId2);
                            break;

                        // If showing 8 rows:
                        case 8:

                            changeListLayout(4,rowLayoutId4);
                            break;

                        default:
                            break;
                    }

                    // The distance between the two fingers moved apart less than
                    // 0.75 times the original distance
                } else if (detector.getScaleFactor() < 0.75) {
                    if (nOfItemsShown != maxItems)
                        switch (nOfItemsShown) {
                            case 2:
                                changeListLayout(4,rowLayoutId4);
                                break;

                            case 4:

                                changeListLayout(8,rowLayoutId8);
                                break;

                            default:
                                break;
                        }
                } else {
                    // Between the thresholds nothing changes and the detector keeps collecting the
                    // gesture.
                    isPinch = false;
                    return super.onScale(detector);
                }

                // Set after any crossing, including a count with no matching case, so one gesture
                // triggers no more than one layout change.
                isPinch = true;
            }

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // "un-pinch" function
            isPinch = false;
            super.onScaleEnd(detector);
        }
    }

}
