/*
 * Lists the vehicles offered for the chosen automaker and forwards the chosen vehicle to
 * EngineActivity through the shared extras bundle. Only one of its two loaders runs, depending on
 * "Function ID": one reads the vehicle ids from APLICACAO filtered by MONID and then the names
 * from VEICULO, the other calls db.getListVehicle with the function ids. Both fill the inherited
 * cursor and items before startListView shows them. In function mode, onResume also asks the
 * Bluetooth service for a battery reading and sends the reply to verifyBattery.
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
import android.widget.TextView;

import com.allavan.rastherandroid.R;
import com.allavan.rastherandroid.controller.BluetoothService;
import com.allavan.rastherandroid.functions.RastherListActivity;
import com.allavan.rastherandroid.utils.Logger;

import java.util.ArrayList;

public class VehicleActivity extends RastherListActivity {


    private static final String ITEM_ID = "ID";
    private static final String ITEM_NAME = "Name";
    private static final String ITEM_IMAGE_PATH = "Image Path";

    /**
     * Only a MESSAGE_READ carrying a battery-read reply is acted on. Its 4-digit value is checked
     * by verifyBattery.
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

        // Both loaders check "Function ID" themselves, so exactly one of them sets cursor and
        // items before the list view starts.
        listVehicle();
        listVehicleFilteredByFunction();

        startListView(R.id.listview, R.layout.row_list_no_image);
    }

    private void listVehicleFilteredByFunction() {
        if (extras.containsKey("Function ID")) {
            // The version, platform and automaker extras must be decimal integer strings, or
            // Integer.valueOf throws NumberFormatException.
            Integer versaoID = Integer.valueOf(extras.getString("Version"));
            Integer plataformaID = Integer.valueOf(extras.getString("Platform"));
            Integer montadoraID = Integer.valueOf(extras.getString("Automaker ID"));
            String[] functionIDs = extras.getStringArray("ALL Function ID");

            // The language position defaults to 1 and goes to the query itself, not to fillData's
            // column choice.
            int language = sharedPreferences.getInt("Language Position", 1);

            cursor = this.db.getListVehicle(
                    language,
                    plataformaID,
                    versaoID,
                    montadoraID,
                    functionIDs
            );

            items = fillData(cursor, ITEM_ID, ITEM_NAME, true);
        }
    }

    private void listVehicle() {
        if (!extras.containsKey("Function ID")) {
            // Finds the VEIID values of applications for this version, platform and automaker
            // (MONID). They then act as keys for the VEICULO lookup, which projects the id and
            // three name columns and uses VEINOME as the sort column.
            Cursor cursor1 = searchDbFilterVersionPlatform(
                    true,
                    extras.getString("Version"),
                    extras.getString("Platform"),
                    db,
                    "APLICACAO",
                    new String[] {
                            "VEIID"
                    },
                    new String[] {
                            "MONID"
                    },
                    new String[] {
                            extras.getString("Automaker ID")
                    },
                    null
            );

            cursor = searchDataBase(
                    db,
                    cursor1,
                    "VEICULO",
                    new String[] {
                            "VEIID",
                            "VEINOME",
                            "VEISPA",
                            "VEIENG"
                    },
                    new String[] {
                            "VEIID"
                    },
                    "VEINOME"
            );

            items = fillData(cursor, ITEM_ID, ITEM_NAME, true);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Battery polling runs only in function mode. The handler is set before sending resumes so
        // the reply arrives here.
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

        // In function mode the new-choice menu item is hidden.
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
        setLabel(getResources().getString(R.string.vehicle));

        String functionName = "";

        if (extras.containsKey("Function ID")) {
            functionName = extras.getString("Function Name");
        }

        TextView aText = findViewById(R.id.txt_title_automaker);

        String format = "%s%s";

        // " - " separates a function name from the automaker name only when a function was chosen.
        if (!functionName.isEmpty()) {
            functionName += " - ";
        }

        String s = String.format(format, functionName, extras.getString("Automaker Name"));
        aText.setText(s);

        aText.setVisibility(View.VISIBLE);
    }

    @Override
    protected void startNextActivity(int position) {
        Intent intent = new Intent(this, EngineActivity.class);
        // Adds the vehicle id and name to the bundle. The later screens read them back as "Vehicle
        // ID" and "Vehicle Name".
        extras.putString("Vehicle ID", items.get(position).getString(ITEM_ID));
        extras.putString("Vehicle Name", items.get(position).getString(ITEM_NAME));
        intent.putExtras(extras);
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @Override
    protected void makeListItemChanges(View view, Item item, int position) {
        TextView aText = view.findViewById(R.id.txt_item);

        if (aText != null) {
            aText.setText(item.getString(ITEM_NAME));
        }

        Logger.d("VehicleActivity", "Vehicle: " + item.getString(ITEM_NAME) + " - ID: " + item.getString(ITEM_ID));
    }
}
