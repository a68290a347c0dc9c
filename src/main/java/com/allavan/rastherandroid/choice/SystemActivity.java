/*
 * Lists the vehicle systems that match the automaker, vehicle, optional engine and system type
 * already held in the shared extras bundle, then forwards the chosen system to ConnectorActivity.
 * onCreate first gets application rows (system id, initial year, final year and APLREP), either
 * from the APLICACAO table or from db.getListSystem when a function was chosen. It then reads the
 * system names from SISTEMA for those rows, and fillData joins each system to its years to build
 * the label shown in the list. Only in function mode does onResume point the Bluetooth service at
 * this activity's handler and ask for a battery reading, whose reply goes to verifyBattery.
 */
package com.allavan.rastherandroid.choice;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavan.rastherandroid.R;
import com.allavan.rastherandroid.controller.BluetoothService;
import com.allavan.rastherandroid.functions.RastherListActivity;
import com.allavan.rastherandroid.utils.Logger;
import com.allavan.rastherandroid.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SystemActivity extends RastherListActivity {


    private static final String ITEM_ID = "ID";
    private static final String ITEM_NAME = "Name";
    private static final String ITEM_INITIAL_YEAR = "Initial Year";
    private static final String ITEM_FINAL_YEAR = "Final Year";
    private static final String ITEM_FULL_NAME = "Name with year";
    private static final String ITEM_SCHEMATIC = "Schematic";

    /**
     * Handles only MESSAGE_READ, and acts only when the first data field is a battery-read reply;
     * its 4-digit value goes to verifyBattery. Every other message is ignored.
     */
    private final Handler handler = new Handler() {

        private ArrayList<String> data;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BluetoothService.MESSAGE_READ:
                    data = bluetoothService.cmd.getDataOrNull((ArrayList) msg.obj);

                    if (bluetoothService.cmd.isMpuReadBatteryResponse(data.get(0))) {
                        verifyBattery(bluetoothService.cmd.get4DigitInt(data));
                    }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // loadSystem runs in both modes but returns null when "Function ID" is present, so the
        // filtered loader must replace it before the cursor is used below.
        Cursor cursor1 = loadSystem();

        if (extras.containsKey("Function ID")) {
            cursor1 = loadSystemFilteredByFunctions();
        }

        startManagingCursor(cursor1);

        Logger.d("SystemActivity", "COUNT Aplicações: " + cursor1.getCount());

        // Passes the application cursor to SISTEMA with SISID as the key column and SISNOME as the
        // sort column. fillData depends on this projection order: column 0 is the id and columns 1
        // to 3 are the name variants.
        cursor = searchDataBase(db, cursor1, "SISTEMA", new String[]{"SISID", "SISNOME", "SISSPA", "SISENG"}, new String[]{"SISID"}, "SISNOME");
        startManagingCursor(cursor);

        Logger.d("SystemActivity", "COUNT Systemas: " + cursor.getCount());

        // Uses the two-cursor overload below, which merges the year columns from cursor1 into each
        // system item.
        items = fillData(cursor, cursor1, ITEM_ID, ITEM_NAME, true);

        startListView(R.id.listview, R.layout.row_list_no_image);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Bluetooth is only used in function mode. The handler is set before sending resumes, so
        // the battery reply reaches this activity.
        if (extras.containsKey("Function ID")) {
            bluetoothService.setHandler(handler);
            bluetoothService.resumeSending();
            bluetoothService.mpuReadBattery();
        }
    }

    /**
     * Every id extra must be a decimal integer string, or Integer.valueOf throws
     * NumberFormatException. When a flag is absent or false, -1 is passed in place of the engine
     * or system type id.
     */
    private Cursor loadSystemFilteredByFunctions() {
        Integer versionID = Integer.valueOf(extras.getString("Version"));
        Integer platformID = Integer.valueOf(extras.getString("Platform"));
        Integer automakerID = Integer.valueOf(extras.getString("Automaker ID"));
        Integer vehicleID = Integer.valueOf(extras.getString("Vehicle ID"));
        Integer systemType = Integer.valueOf((extras.containsKey("System Type FLAG") && extras.getBoolean("System Type FLAG")) ? extras.getString("System Type ID") : "-1");
        Integer engineID = Integer.valueOf((extras.containsKey("Engine Flag") && extras.getBoolean("Engine Flag")) ? extras.getString("Engine ID") : "-1");
        String[] functionIDs = extras.getStringArray("ALL Function ID");

        return db.getListSystem(platformID, versionID, automakerID, vehicleID, engineID, systemType, functionIDs);
    }

    private Cursor loadSystem() {
        Cursor cursor = null;

        if (!extras.containsKey("Function ID")) {

            String[] filter;
            String[] filterIds;

            // filter and filterIds pair up by position, so the MOTID column is added only together
            // with the Engine ID value.
            if (extras.getBoolean("Engine Flag")) {
                filter = new String[]{
                        "MONID",
                        "VEIID",
                        "MOTID",
                        "TPSID"
                };

                filterIds = new String[]{
                        extras.getString("Automaker ID"),
                        extras.getString("Vehicle ID"),
                        extras.getString("Engine ID"),
                        extras.getString("System Type ID")
                };
            } else {
                filter = new String[]{
                        "MONID",
                        "VEIID",
                        "TPSID"
                };

                filterIds = new String[]{
                        extras.getString("Automaker ID"),
                        extras.getString("Vehicle ID"),
                        extras.getString("System Type ID")
                };
            }

            // Parsing and then formatting back with Integer.toString turns the version and
            // platform extras into plain integer text, for example "07" becomes "7".
            Integer aVerID = Integer.valueOf(extras.getString("Version"));
            Integer aPlaID = Integer.valueOf(extras.getString("Platform"));

            Logger.d("SystemActivity", "Plataforma: " + aPlaID + " / Versão" + aVerID);

            cursor = searchDbFilterVersionPlatform(true, Integer.toString(aVerID), Integer.toString(aPlaID), db, "APLICACAO"
                    , new String[]{"SISID", "APLANOINICIAL", "APLANOFINAL", "APLREP"}
                    , filter
                    , filterIds
                    , null
            );
        }
        return cursor;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_new_choice, menu);
        this.menu = menu;

        // In function mode the menu item for starting a new choice is hidden.
        if (extras.containsKey("Function ID")) {
            MenuItem menuItem = menu.findItem(R.id.new_choice);
            menuItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retorno;

        switch (item.getItemId()) {
            case R.id.new_choice:
                startActivityForNewChoice();

                retorno = true;
                break;

            default:
                retorno = super.onOptionsItemSelected(item);
        }

        return retorno;
    }


    @Override
    protected void loadHeader() {
        setLabel(getResources().getString(R.string.system));

        // If functionName stays empty, the title shows only the automaker name. Otherwise " - " is
        // appended, so function "F" and automaker "A" give "F - A".
        String functionName = "";

        if (extras.containsKey("Function ID")) {
            functionName = extras.getString("Function Name");
        }

        TextView aText = findViewById(R.id.txt_title_automaker);

        String format = "%s%s";

        if (!functionName.isEmpty()) {
            functionName += " - ";
        }

        String s = String.format(format, functionName, extras.getString("Automaker Name"));
        aText.setText(s);

        aText.setVisibility(View.VISIBLE);

        aText = findViewById(R.id.txt_title_vehicle);
        aText.setText(extras.getString("Vehicle Name"));
        aText.setVisibility(View.VISIBLE);

        // The separator and engine title are shown only when an engine was chosen earlier.
        if (extras.getBoolean("Engine Flag")) {
            TextView textView = (TextView) findViewById(R.id.txt_separator);
            textView.setVisibility(View.VISIBLE);

            aText = findViewById(R.id.txt_title_engine);
            aText.setText(extras.getString("Engine Name"));
            aText.setVisibility(View.VISIBLE);
        }

        ImageView img = findViewById(R.id.img_title_right);
        // The image path comes from the "System Type Image Path" extra, which SystemTypeActivity
        // stores before it starts this screen.
        img.setImageBitmap(Utils.getBitmapFromAssets(this, extras.getString("System Type Image Path")));
        img.setVisibility(View.VISIBLE);
    }


    @Override
    protected void startNextActivity(int position) {
        Intent intent = new Intent(this, ConnectorActivity.class);
        // Adds the system id, its label with years and its APLREP value (under "Schematic") to the
        // same bundle, so later screens receive the whole choice chain.
        extras.putString("System ID", items.get(position).getString(ITEM_ID));
        extras.putString("System Name", items.get(position).getString(ITEM_FULL_NAME));
        extras.putString("Schematic", items.get(position).getString(ITEM_SCHEMATIC));
        intent.putExtras(extras);
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @Override
    protected void makeListItemChanges(View view, Item item, int position) {
        TextView aText = view.findViewById(R.id.txt_item);

        if (aText != null) {
            aText.setText(item.getString(ITEM_FULL_NAME));
        }
    }

    /**
     * Builds one Item per row of cursor_ and rescans all of cursorApp for each row to find
     * matching application data. The result is sorted by initial year, newest first, and the
     * running time grows with the product of the two row counts.
     */
    protected ArrayList<Item> fillData(Cursor cursor_, Cursor cursorApp, String keyID, String keyName, boolean languageChoose) {
        ArrayList<Item> items_ = new ArrayList<>();

        int language = 0;

        if (languageChoose) {
            // Language position 0 selects column 1. Positions 1 and 2 select columns 2 and 3 of
            // the projection used in onCreate.
            language = sharedPreferences.getInt("Language Position", 0);
        }

        startManagingCursor(cursorApp);
        startManagingCursor(cursor_);
        cursor_.moveToFirst();

        for (int i = 0; i < cursor_.getCount(); i++) {
            String initialYear = "none";
            String finalYear = "none";
            String repID = "none";

            Item item = new Item();

            item.addString(keyID, cursor_.getString(0));

            // If the translated name column is null, the name falls back to column 1, so language
            // position 2 with an empty SISENG shows SISNOME.
            if (cursor_.getString(language + 1) == null) {
                item.addString(keyName, cursor_.getString(1));
            } else {
                item.addString(keyName, cursor_.getString(language + 1));
            }

            cursorApp.moveToFirst();

            // Matches on the id text, ignoring case. If several application rows share the system
            // id, the last one sets the years and schematic.
            for (int j = 0; j < cursorApp.getCount(); j++) {
                if (cursor_.getString(0).equalsIgnoreCase(cursorApp.getString(0))) {
                    initialYear = cursorApp.getString(1);
                    finalYear = cursorApp.getString(2);
                    repID = cursorApp.getString(3);
                }

                cursorApp.moveToNext();
            }

            item.addString(ITEM_INITIAL_YEAR, initialYear);
            item.addString(ITEM_FINAL_YEAR, finalYear);
            item.addString(ITEM_SCHEMATIC, repID);

            // The label keeps the last two characters of each year, so name "X" with years "2004"
            // and "2010" becomes "X (04-10)". A null final year gives "X (04-)".
            String auxYear = item.getString(ITEM_NAME);

            if (item.getString(ITEM_INITIAL_YEAR) != null) {
                auxYear += " (" + item.getString(ITEM_INITIAL_YEAR).substring(item.getString(ITEM_INITIAL_YEAR).length() - 2);

                if (item.getString(ITEM_FINAL_YEAR) != null) {
                    auxYear += "-" + item.getString(ITEM_FINAL_YEAR).substring(item.getString(ITEM_FINAL_YEAR).length() - 2) + ")";
                } else {
                    auxYear += "-" + ")";
                }
            }

            item.addString(ITEM_FULL_NAME, auxYear);
            items_.add(item);
            cursor_.moveToNext();
        }

        // Compares the initial-year strings in reverse order, so "2010" sorts before "2004". A
        // null year counts as "0", and the comparison is lexicographic, not numeric.
        Collections.sort(items_, new Comparator<Item>() {
            @Override
            public int compare(final Item item1, final Item item2) {
                String aux1;
                String aux2;

                if (item1.getString(ITEM_INITIAL_YEAR) != null) {
                    aux1 = item1.getString(ITEM_INITIAL_YEAR);
                } else {
                    aux1 = "0";
                }

                if (item2.getString(ITEM_INITIAL_YEAR) != null) {
                    aux2 = item2.getString(ITEM_INITIAL_YEAR);
                } else {
                    aux2 = "0";
                }

                return aux2.compareTo(aux1);
            }
        });

        return items_;
    }
}
