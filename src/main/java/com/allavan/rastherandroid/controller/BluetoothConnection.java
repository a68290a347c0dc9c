package com.allavan.rastherandroid.controller;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.allavan.rastherandroid.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * RFCOMM client link to the device over the serial port profile. It only moves bytes: state
 * changes, received chunks, the device name and failures go to the service's handler with the
 * BluetoothService message codes. States: 0 idle, 1 connecting, 2 connected.
 */
public class BluetoothConnection {

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final Context context;
	private final Handler handler;
	private int state;
	private ConnectThread connectThread;
	private ConnectedThread connectedThread;

	public BluetoothConnection(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public synchronized int getState() {
		return state;
	}

	private synchronized void setState(int state) {
		this.state = state;
		handler.obtainMessage(BluetoothService.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public void start() {
		stop();
	}

	/**
	 * Ends the threads and closes the socket. The state is 0 when this returns.
	 */
	public synchronized void stop() {
		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
		setState(0);
	}

	/**
	 * Connects on a background thread. Success sets state 2 and posts the device name; failure
	 * posts a toast, which the service reports as a lost connection.
	 */
	public synchronized void connect(BluetoothDevice device) {
		stop();
		connectThread = new ConnectThread(device);
		setState(1);
		connectThread.start();
	}

	/**
	 * @param message one byte a string, as hex text ("81", "A3", ...)
	 */
	public void write(ArrayList<String> message) {
		ConnectedThread thread;
		synchronized (this) {
			// The service itself reports a write without a link.
			if (state != 2)
				return;
			thread = connectedThread;
		}
		byte[] buffer = new byte[message.size()];
		for (int i = 0; i < buffer.length; i++)
			buffer[i] = (byte) Integer.parseInt(message.get(i), 16);
		thread.write(buffer);
	}

	/**
	 * Received bytes reach the service only as MESSAGE_READ: the reader thread owns the input
	 * stream, so a direct read would race it.
	 */
	public ArrayList<String> read(int length) {
		throw new UnsupportedOperationException("Received bytes are posted as MESSAGE_READ");
	}

	private synchronized void connected(ConnectThread thread, InputStream in, OutputStream out) {
		// Stopped while connecting
		if (connectThread != thread) {
			close(thread.socket);
			return;
		}
		connectThread = null;
		connectedThread = new ConnectedThread(thread.socket, in, out);
		setState(2);

		Message msg = handler.obtainMessage(BluetoothService.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(BluetoothService.DEVICE_NAME, thread.device.getName());
		msg.setData(bundle);
		handler.sendMessage(msg);

		connectedThread.start();
	}

	private synchronized void connectionFailed(ConnectThread thread) {
		if (connectThread != thread)
			return;
		connectThread = null;
		fail(R.string.unable_connect_device);
	}

	private synchronized void connectionLost(ConnectedThread thread) {
		// A link closed by stop() is not a loss.
		if (connectedThread != thread)
			return;
		connectedThread = null;
		thread.cancel();
		fail(R.string.connection_device_lost);
	}

	private void fail(int text) {
		setState(0);
		Message msg = handler.obtainMessage(BluetoothService.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(BluetoothService.TOAST, context.getString(text));
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	private static void close(BluetoothSocket socket) {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice device;
		private volatile BluetoothSocket socket;

		public ConnectThread(BluetoothDevice device) {
			this.device = device;
		}

		@Override
		public void run() {
			InputStream in;
			OutputStream out;
			try {
				socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
				socket.connect();
				in = socket.getInputStream();
				out = socket.getOutputStream();
			} catch (IOException e) {
				close(socket);
				connectionFailed(this);
				return;
			}
			connected(this, in, out);
		}

		public void cancel() {
			close(socket);
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket socket;
		private final InputStream in;
		private final OutputStream out;
		// One long-lived thread does every write, in order, whichever thread asked for it.
		private final HandlerThread writerThread = new HandlerThread("BluetoothWriter");
		private final Handler writer;
		private volatile boolean canceled;

		public ConnectedThread(BluetoothSocket socket, InputStream in, OutputStream out) {
			this.socket = socket;
			this.in = in;
			this.out = out;
			writerThread.start();
			writer = new Handler(writerThread.getLooper());
		}

		@Override
		public void run() {
			byte[] buffer = new byte[1024];
			try {
				int count;
				while ((count = in.read(buffer)) >= 0 && !canceled) {
					// Each message gets its own copy: the handler runs later on the main thread.
					handler.obtainMessage(BluetoothService.MESSAGE_READ, count, -1,
							Arrays.copyOf(buffer, count)).sendToTarget();
				}
			} catch (IOException e) {
			}
			connectionLost(this);
		}

		public void write(final byte[] buffer) {
			writer.post(new Runnable() {
				@Override
				public void run() {
					try {
						out.write(buffer);
						out.flush();
						handler.obtainMessage(BluetoothService.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
					} catch (IOException e) {
						connectionLost(ConnectedThread.this);
					}
				}
			});
		}

		/**
		 * Writes already queued (the stop frame, for one) still go out before the socket closes.
		 */
		public void cancel() {
			canceled = true;
			interrupt();
			writer.post(new Runnable() {
				@Override
				public void run() {
					close(socket);
				}
			});
			writerThread.quitSafely();
		}
	}
}
