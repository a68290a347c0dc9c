/*
 * Lists the system types that match the chosen automaker, vehicle and optional engine, then starts
 * SystemActivity with the chosen type. Exactly one of two loaders fills the inherited cursor,
 * depending on whether "Function ID" is in the extras: one queries APLICACAO and TIPOSISTEMA, the
 * other calls db.getListSytemTypes. After the inherited fillData builds the items, orderItems
 * moves engine-related types to the top. When only one type exists, the screen is skipped: that
 * type is passed on and the activity finishes. The "System Type FLAG" it stores tells
 * SystemActivity's function-mode query whether to filter by system type.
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
import java.util.Arrays;
import java.util.List;

public class SystemTypeActivity extends RastherListActivity {


    private static final String ITEM_ID = "ID";
    private static final String ITEM_NAME = "Name";
    private static final String ITEM_IMAGE_PATH = "Image Path";

    /**
     * Acts only on a MESSAGE_READ whose first data field is a battery-read reply, passing the
     * 4-digit value to verifyBattery.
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

        // Each loader checks "Function ID" itself, so only one of these two calls assigns the
        // cursor.
        listSystemTypes();
        listSystemTypesFilteredByFunction();

        items = fillData(cursor, ITEM_ID, ITEM_NAME, true);
        orderItems(items);

        // The flag is false when there is exactly one type. In that case SystemActivity passes -1
        // instead of the auto-selected type id in function mode.
        extras.putBoolean("System Type FLAG", cursor.getCount() != 1);

        // With a single row, item 0 is chosen automatically and this screen is removed from the
        // back stack.
        if (cursor.getCount() == 1) {
            startNextActivity(0);
            finish();
        }

        startListView(R.id.listview, R.layout.row_list_image);
    }

    private void listSystemTypes() {
        if (!extras.containsKey("Function ID")) {
            String[] filter;
            String[] filterIds;

            // Filter columns and their values pair by position, so MOTID is used only when an
            // engine was chosen.
            if (extras.getBoolean("Engine Flag")) {
                filter = new String[] {
                        "MONID",
                        "VEIID",
                        "MOTID"
                };

                filterIds = new String[] {
                        extras.getString("Automaker ID"),
                        extras.getString("Vehicle ID"),
                        extras.getString("Engine ID")
                };
            } else {
                filter = new String[] {
                        "MONID",
                        "VEIID"
                };

                filterIds = new String[] {
                        extras.getString("Automaker ID"),
                        extras.getString("Vehicle ID")
                };
            }

            // Gets the TPSID values of matching applications. These then act as keys for the
            // TIPOSISTEMA lookup below, which projects the id, the three name columns and the
            // TPSNOME sort column.
            Cursor cursor1 = searchDbFilterVersionPlatform(
                    true,
                    extras.getString("Version"),
                    extras.getString("Platform"),
                    db,
                    "APLICACAO",
                    new String[] {
                            "TPSID"
                    },
                    filter,
                    filterIds,
                    null
            );

            cursor = searchDataBase(
                    db,
                    cursor1,
                    "TIPOSISTEMA",
                    new String[] {
                            "TPSID",
                            "TPSNOME",
                            "TPSSPA",
                            "TPSENG"
                    },
                    new String[] {
                            "TPSID"
                    },
                    "TPSNOME"
            );
        }
    }

    private void listSystemTypesFilteredByFunction() {
        if (extras.containsKey("Function ID")) {
            Integer versionID = Integer.valueOf(extras.getString("Version"));
            Integer platformID = Integer.valueOf(extras.getString("Platform"));
            Integer automakerID = Integer.valueOf(extras.getString("Automaker ID"));
            Integer vehicleID = Integer.valueOf(extras.getString("Vehicle ID"));
            // -1 is passed instead of an engine id when "Engine Flag" is missing or false. Every
            // id extra must parse as a decimal integer, or Integer.valueOf throws.
            Integer engineID = Integer.valueOf((extras.containsKey("Engine Flag") && extras.getBoolean("Engine Flag")) ? extras.getString("Engine ID") : "-1");
            String[] functionIDs = extras.getStringArray("ALL Function ID");

            // The language position defaults to 1 here, and it is passed to the database query
            // rather than used to pick a column.
            int language = sharedPreferences.getInt("Language Position", 1);

            cursor = this.db.getListSytemTypes(
                    language,
                    platformID,
                    versionID,
                    automakerID,
                    vehicleID,
                    engineID,
                    functionIDs
            );
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        if (extras.containsKey("Function ID")) {
            bluetoothService.setHandler(handler);
            bluetoothService.resumeSending();
            bluetoothService.mpuReadBattery();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_new_choice, menu);
        this.menu = menu;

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
        setLabel(getResources().getString(R.string.system_type));

        String functionName = "";

        if (extras.containsKey("Function ID")) {
            functionName = extras.getString("Function Name");
        }

        TextView aText = findViewById(R.id.txt_title_automaker);

        String format = "%s%s";

        // " - " is added only when a function name exists, so the title is either "A" or "F - A".
        if (!functionName.isEmpty()) {
            functionName += " - ";
        }


        String s = String.format(format, functionName, extras.getString("Automaker Name"));
        aText.setText(s);

        aText.setVisibility(View.VISIBLE);

        aText = findViewById(R.id.txt_title_vehicle);
        aText.setText(extras.getString("Vehicle Name"));
        aText.setVisibility(View.VISIBLE);

        if (extras.getBoolean("Engine Flag")) {
            TextView textView = (TextView) findViewById(R.id.txt_separator);
            textView.setVisibility(View.VISIBLE);

            aText = findViewById(R.id.txt_title_engine);
            aText.setText(extras.getString("Engine Name"));
            aText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void startNextActivity(int position) {
        Intent intent = new Intent(this, SystemActivity.class);
        extras.putString("System Type ID", items.get(position).getString(ITEM_ID));
        extras.putString("System Type Name", items.get(position).getString(ITEM_NAME));
        // The image path is built from the type id, for example id "3" gives
        // "images/systemtypes/3.rsyt". SystemActivity's header loads it from the "System Type
        // Image Path" extra.
        items.get(position).addString(ITEM_IMAGE_PATH, "images/systemtypes/" + items.get(position).getString(ITEM_ID) + ".rsyt");
        extras.putString("System Type Image Path", items.get(position).getString(ITEM_IMAGE_PATH));
        intent.putExtras(extras);
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @Override
    protected void makeListItemChanges(View view, Item item, int position) {
        TextView aText = view.findViewById(R.id.txt_item);
        ImageView aImg = view.findViewById(R.id.img_item);

        if (aText != null) {
            aText.setText(item.getString(ITEM_NAME));
        }

        // The image path is rebuilt on every bind from the type id, in the same form
        // startNextActivity uses.
        item.addString(ITEM_IMAGE_PATH, "images/systemtypes/" + item.getString(ITEM_ID) + ".rsyt");
        aImg.setImageBitmap(Utils.getImage(item.getString(ITEM_IMAGE_PATH), this));

        Logger.d("IDS", item.getString(ITEM_NAME) + " - ID: " + item.getString(ITEM_ID));
    }

    /**
     * For each item whose name, split on whitespace, contains the exact word "Motor" or "Engine"
     * (case-sensitive, names of at least 5 characters), it shifts the earlier entries one place
     * right and puts that item at index 0. Entries after it keep their places, and the scan goes
     * on with them. So [A, B, Engine X] becomes [Engine X, A, B], and of several matches the last
     * one found ends up first.
     */
    private void orderItems(ArrayList<Item> items_) {
        for (int i = 0; i < items_.size(); i++) {
            if (items_.get(i).getString(ITEM_NAME).length() >= 5) {
                List<String> arrayAux = Arrays.asList(items_.get(i).getString(ITEM_NAME).split("\\s+"));

                if (arrayAux.contains("Motor") || arrayAux.contains("Engine")) {
                    Item auxItem = items_.get(i);

                    for (int j = i; j > 0; j--) {
                        items.set(j, items.get(j - 1));
                    }

                    items.set(0, auxItem);
                }
            }
        }
    }
}
