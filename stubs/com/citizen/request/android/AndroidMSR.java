/*
 * Stand-in for com.citizen.request.android.AndroidMSR from the Citizen CM20 printer / card-reader
 * SDK, a device SDK that no registry serves. A plain stand-in for the magnetic stripe reader with
 * the members MSRManager calls. It talks over the connected BluetoothPort:
 * - readMSR(trackMode) sends ESC 'M' trackMode and waits for the reader's one-byte reply; 0x40
 *   means the reader accepted the mode and now waits for a card. The reply is returned as is, or
 *   -1 when none came within REPLY_TIMEOUT_MS.
 * - After an accepted mode, a reader thread collects each card swipe from the port's input stream
 *   (bytes up to and including ETX 0x03; the tracks inside are separated by FS 0x1C) and sends it
 *   to the handler as a Message whose obj is a Bundle with "RawData" (byte[]) and "RawDataSize"
 *   (int). A swipe cut off by the link closing is sent with "RawData" only, which MSRManager reports
 *   as invalid data.
 * - cancelMSR sends ESC 'M' 0 (leave card mode) and stops the reader thread; releaseInstance stops
 *   it too and drops the handler and the shared instance.
 */
package com.citizen.request.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.citizen.port.android.BluetoothPort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AndroidMSR {

	private static final byte ESC = 0x1b;
	private static final int ETX = 0x03;
	private static final int MODE_ACCEPTED = 0x40;

	private static final long REPLY_TIMEOUT_MS = 3000;
	private static final long POLL_INTERVAL_MS = 10;
	private static final long STOP_TIMEOUT_MS = 1000;

	private static AndroidMSR instance;

	private Handler handler;
	/** The thread reading cards; a reader thread runs only while it is the one named here. */
	private volatile Thread readerThread;

	private AndroidMSR() {
	}

	public static synchronized AndroidMSR getInstance() {
		if (instance == null) {
			instance = new AndroidMSR();
		}
		return instance;
	}

	/** The handler that receives the card data. */
	public synchronized void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Puts the reader in card mode for trackMode (0x31 to 0x36, as MSRManager sends). Returns the
	 * reader's reply, 0x40 on success. Throws IOException when the port is not connected or the
	 * link fails.
	 */
	public int readMSR(int trackMode) throws InterruptedException, IOException {
		stopReader();
		BluetoothPort port = BluetoothPort.getInstance();
		InputStream in = port.getInputStream();
		OutputStream out = port.getOutputStream();

		// Bytes left over from before belong to no request; the reply must be the next byte.
		while (in.available() > 0) {
			if (in.read() < 0) {
				throw new IOException("Bluetooth port closed");
			}
		}
		synchronized (port) {
			out.write(new byte[] { ESC, 'M', (byte) trackMode });
			out.flush();
		}

		int reply = -1;
		long deadline = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
		while (System.currentTimeMillis() < deadline) {
			if (in.available() > 0) {
				reply = in.read();
				break;
			}
			Thread.sleep(POLL_INTERVAL_MS);
		}

		if (reply == MODE_ACCEPTED) {
			startReader(in);
		}
		return reply;
	}

	/** Takes the reader out of card mode and stops waiting for cards. */
	public void cancelMSR() throws InterruptedException {
		BluetoothPort port = BluetoothPort.getInstance();
		if (port.isConnected()) {
			try {
				OutputStream out = port.getOutputStream();
				synchronized (port) {
					out.write(new byte[] { ESC, 'M', 0 });
					out.flush();
				}
			} catch (IOException e) {
				// the link is gone, so the reader is no longer in card mode either
			}
		}
		stopReader();
	}

	/** Stops reading and forgets the handler; the next getInstance makes a new reader. */
	public void releaseInstance() throws InterruptedException {
		stopReader();
		synchronized (this) {
			handler = null;
		}
		synchronized (AndroidMSR.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	private synchronized void startReader(final InputStream in) {
		readerThread = new Thread(new Runnable() {
			public void run() {
				readCards(in);
			}
		}, "AndroidMSR");
		readerThread.start();
	}

	private void stopReader() throws InterruptedException {
		Thread t;
		synchronized (this) {
			t = readerThread;
			readerThread = null;
		}
		if (t != null && t != Thread.currentThread()) {
			t.interrupt();
			t.join(STOP_TIMEOUT_MS);
		}
	}

	/** Runs on the reader thread until stopReader, an interrupt or the end of the link. */
	private void readCards(InputStream in) {
		ByteArrayOutputStream swipe = new ByteArrayOutputStream();
		try {
			while (readerThread == Thread.currentThread()) {
				if (in.available() > 0) {
					int b = in.read();
					if (b < 0) {
						break;
					}
					swipe.write(b);
					if (b == ETX) {
						deliver(swipe.toByteArray(), true);
						swipe.reset();
					}
				} else {
					Thread.sleep(POLL_INTERVAL_MS);
				}
			}
		} catch (InterruptedException e) {
			// stopped by cancelMSR or releaseInstance: a partial swipe is dropped
			return;
		} catch (IOException e) {
			// the link went down
		}
		if (readerThread == Thread.currentThread() && swipe.size() > 0) {
			deliver(swipe.toByteArray(), false);
		}
	}

	private void deliver(byte[] data, boolean complete) {
		Handler h;
		synchronized (this) {
			h = handler;
		}
		if (h == null) {
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putByteArray("RawData", data);
		if (complete) {
			bundle.putInt("RawDataSize", data.length);
		}
		Message msg = h.obtainMessage();
		msg.obj = bundle;
		h.sendMessage(msg);
	}
}
