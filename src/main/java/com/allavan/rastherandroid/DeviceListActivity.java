package com.allavan.rastherandroid;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

/**
 * Lists the paired Bluetooth devices. The chosen device's MAC address is returned to the caller
 * in EXTRA_DEVICE_ADDRESS with RESULT_OK.
 */
public class DeviceListActivity extends Activity {

	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_list);
		setTitle(R.string.paired_devices);
		// Cancelled unless a device is chosen
		setResult(Activity.RESULT_CANCELED);

		ArrayAdapter<String> pairedDevices = new ArrayAdapter<String>(this, R.layout.device_name);
		ListView pairedListView = (ListView) findViewById(R.id.devices_list_paired);
		pairedListView.setAdapter(pairedDevices);
		pairedListView.setOnItemClickListener(deviceClickListener);

		Set<BluetoothDevice> bondedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
		if (bondedDevices.size() > 0) {
			// Each row holds the name and, on its last 17 characters, the MAC address
			for (BluetoothDevice device : bondedDevices)
				pairedDevices.add(device.getName() + "\n" + device.getAddress());
		} else {
			pairedDevices.add(getResources().getText(R.string.no_devices_paired).toString());
			pairedListView.setEnabled(false);
		}
	}

	private OnItemClickListener deviceClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			String info = ((TextView) v).getText().toString();
			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(info.length() - 17));
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};
}
