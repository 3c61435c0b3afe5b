/*
 * Stand-in for com.citizen.request.android.RequestHandler from the Citizen CM20 printer /
 * card-reader SDK, a device SDK that no registry serves. In the SDK this is the thread that
 * services the Bluetooth link while it is up. In this plain stand-in, ESCPOSPrinter and AndroidMSR
 * write to the port themselves, so the handler only watches the link: its thread runs while the
 * BluetoothPort is connected and ends when the port closes or the thread is interrupted. Callers
 * (PrintManager, MSRManager) read a live handler thread as "the printer is connected".
 */
package com.citizen.request.android;

import com.citizen.port.android.BluetoothPort;

public class RequestHandler implements Runnable {

	/** How often the link state is checked, in milliseconds. */
	private static final long CHECK_INTERVAL_MS = 200;

	public RequestHandler() {
	}

	public void run() {
		BluetoothPort port = BluetoothPort.getInstance();
		try {
			while (!Thread.currentThread().isInterrupted() && port.isConnected()) {
				Thread.sleep(CHECK_INTERVAL_MS);
			}
		} catch (InterruptedException e) {
			// disconnect interrupts this thread: stop watching.
			Thread.currentThread().interrupt();
		}
	}
}
