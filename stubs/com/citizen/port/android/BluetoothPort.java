/*
 * Stand-in for com.citizen.port.android.BluetoothPort from the Citizen CM20 printer / card-reader
 * SDK, a device SDK that no registry serves. A plain stand-in with the members PrintManager and
 * MSRManager call: it holds one Bluetooth serial (SPP/RFCOMM) link to the device. getInputStream
 * and getOutputStream are used by the other stand-ins (ESCPOSPrinter, AndroidMSR) to talk over it.
 */
package com.citizen.port.android;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothPort {

	/** The Serial Port Profile UUID the printer listens on. */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private static BluetoothPort instance;

	private BluetoothSocket socket;
	private InputStream inputStream;
	private OutputStream outputStream;

	private BluetoothPort() {
	}

	/** The port is shared by the printer and the card reader, so there is one per process. */
	public static synchronized BluetoothPort getInstance() {
		if (instance == null) {
			instance = new BluetoothPort();
		}
		return instance;
	}

	public synchronized boolean isConnected() {
		return socket != null && socket.isConnected();
	}

	/**
	 * Opens an RFCOMM socket to the device's serial port service and connects it. On failure the
	 * socket is closed again and the port stays disconnected.
	 */
	public void connect(BluetoothDevice device) throws IOException {
		if (device == null) {
			throw new IOException("No Bluetooth device to connect to");
		}
		BluetoothSocket newSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
		if (newSocket == null) {
			throw new IOException("Could not create an RFCOMM socket to " + device.getAddress());
		}
		try {
			// connect() blocks until the link is up or fails, so it runs outside the lock.
			newSocket.connect();
		} catch (IOException e) {
			try {
				newSocket.close();
			} catch (IOException ignored) {
			}
			throw e;
		}
		BluetoothSocket old;
		synchronized (this) {
			old = socket;
			socket = newSocket;
			inputStream = newSocket.getInputStream();
			outputStream = newSocket.getOutputStream();
		}
		// A link that was still open is replaced by the new one.
		if (old != null && old != newSocket) {
			try {
				old.close();
			} catch (IOException ignored) {
			}
		}
	}

	/** Closes the link; calling it on a closed port does nothing. */
	public synchronized void disconnect() throws IOException {
		closeSocket();
	}

	/** The stream of bytes coming from the device. Throws when the port is not connected. */
	public synchronized InputStream getInputStream() throws IOException {
		if (!isConnected()) {
			throw new IOException("Bluetooth port is not connected");
		}
		return inputStream;
	}

	/** The stream of bytes going to the device. Throws when the port is not connected. */
	public synchronized OutputStream getOutputStream() throws IOException {
		if (!isConnected()) {
			throw new IOException("Bluetooth port is not connected");
		}
		return outputStream;
	}

	private void closeSocket() throws IOException {
		BluetoothSocket old = socket;
		socket = null;
		inputStream = null;
		outputStream = null;
		if (old != null) {
			old.close();
		}
	}
}
