/*
 * Stand-in for the diagnostic device hardware (the host's part): a Bluetooth device shadow that
 * links each RFCOMM socket the app opens to the paired DiagnosticDevice.
 */
package com.allavan.rastherandroid.host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * Register it with {@code @Config(shadows = DiagnosticDeviceShadow.class)}.
 */
@Implements(BluetoothDevice.class)
public class DiagnosticDeviceShadow extends ShadowBluetoothDevice {

	@Implementation
	@Override
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		// The base checks the permission; its socket is shared and cannot connect again once closed.
		super.createRfcommSocketToServiceRecord(uuid);
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		ShadowBluetoothSocket pipes = Shadow.extract(socket);
		DiagnosticDevice.serve(pipes.getOutputStreamSink(), pipes.getInputStreamFeeder());
		return socket;
	}
}
