/*
 * Shows the functions available for the saved version and language, and starts the function-driven
 * flow at AutomakerActivity. onCreate copies Version and Platform from preferences into the extras
 * and builds the list from two database queries. A click is allowed through only when
 * FunctionValidator confirms that the function's stored check value matches its list of function
 * IDs. The Bluetooth handler is passed to the superclass and set again on each resume, dismissing
 * a reconnect dialog and checking battery readings on reads, and showing a connection-lost notice
 * otherwise.
 */
package com.allavan.rastherandroid.choice;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.allavan.rastherandroid.R;
import com.allavan.rastherandroid.controller.BluetoothService;
import com.allavan.rastherandroid.functions.RastherListActivity;

import java.util.ArrayList;

public class FunctionActivity extends RastherListActivity {
    private static final String ITEM_ID = "ID";
    private static final String ITEM_NAME = "Name";

    private boolean isReconnecting;

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        private ArrayList<String> data;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case BluetoothService.MESSAGE_READ:
                // The first read after a reconnect closes the waiting dialog and clears the flag
                // so later reads skip this.
                if (isReconnecting) {
                    dismissDialog();
                    isReconnecting = false;
                }
                data = bluetoothService.cmd.getDataOrNull((ArrayList) msg.obj);
                if (bluetoothService.cmd.isMpuReadBatteryResponse(data.get(0))) {
                    verifyBattery(bluetoothService.cmd.get4DigitInt(data));
                }
                break;

            case BluetoothService.MESSAGE_CONNECTION_LOST:
                // Any open alert is closed first so the connection-lost notice is not stacked on
                // top of it.
                dismissAlertDialog();
                showConnectionLost();
                break;
            }

        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, handler);

        isReconnecting = false;
        sharedPreferences = getSharedPreferences("Rasther Preferences", 0);
        // Later screens read Version and Platform from the extras, so they are copied here with
        // "0" as the default when the preferences hold none.
        extras.putString("Version", sharedPreferences.getString("Version", "0"));
        extras.putString("Platform", sharedPreferences.getString("Platform", "0"));

        int versaoID = Integer.valueOf(extras.getString("Version"));

        try {
            Cursor functions = db.getAllUndercarFunctionSimpleMessage(versaoID);
            int language = sharedPreferences.getInt("Language Position", 1);
            // The function IDs from the first query select the messages shown as list names, in
            // the saved language (default position 1).
            cursor = db.getMessages(language, cursorToString(functions, 0));
            cursor.moveToFirst();
            items = fillData(cursor, ITEM_ID, ITEM_NAME, true);
            startListView(R.id.listview, R.layout.row_list_no_image);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume so reads are delivered here again after a later screen has installed
        // its own handler.
        bluetoothService.setHandler(handler);
        bluetoothService.resumeSending();
        bluetoothService.mpuReadBattery();
    }

    @Override
    public void onBackPressed() {
        // Communication is stopped only when the connection state is not 0, before leaving the
        // screen.
        if (bluetoothService.getConnectionState() != 0)
            bluetoothService.stopCommunication();
        super.onBackPressed();
    }

    @Override
    protected void startNextActivity(int index) {
        int versaoID = Integer.valueOf(extras.getString("Version"));
        int functionID = Integer.parseInt(items.get(index).getString(ITEM_ID));
        // The first column of the first row of the check query is the encrypted value for this
        // function.
        String cipher = cursorToString(db.getCheckFunction(functionID), 0)[0];
        Cursor function = db.getAllUndercarFunctionCompleteMessage(versaoID, functionID);
        String[] functionsID = cursorToString(function, 0);
        // cipher must be set before isValid on the shared validator, because isValid overwrites
        // the stored value with its decrypted text.
        boolean funcionsIsValid = FunctionValidator.getInstace().cipher(cipher).isValid(functionsID);

        if (!funcionsIsValid) {
            Toast.makeText(this, R.string.corrupted_database, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, AutomakerActivity.class);
        // Putting Function ID in the extras switches later screens such as EngineActivity and
        // ConnectorActivity to their function-driven behaviour.
        extras.putString("Function ID", items.get(index).getString(ITEM_ID));
        extras.putString("Function Name", items.get(index).getString(ITEM_NAME));
        extras.putStringArray("ALL Function ID", functionsID);
        intent.putExtras(extras);
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_function, menu);
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void loadHeader() {
        setLabel("");
    }

    @Override
    protected void makeListItemChanges(View view, Item item, int index) {
        TextView itemTxt = (TextView) view.findViewById(R.id.txt_item);
        if (itemTxt != null)
            itemTxt.setText(item.getString(ITEM_NAME));
    }

}
