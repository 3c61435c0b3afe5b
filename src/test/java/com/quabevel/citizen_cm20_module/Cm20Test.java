package com.quabevel.citizen_cm20_module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import com.citizen.jpos.printer.ESCPOSPrinter;
import com.citizen.port.android.BluetoothPort;
import com.quabevel.radiopad_tetra.AppHost;
import com.quabevel.radiopad_tetra.PadMessagesActivity;
import com.quabevel.radiopad_tetra.TextTabTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/** The Text tab's card reader and remote print, on a paired Citizen CM20 whose serial link the test plays. */
@RunWith(RobolectricTestRunner.class)
public class Cm20Test {
	private static final byte ESC = 0x1b;
	/** A card swipe as the reader sends it: tracks after FS (0x1C), ended by ETX (0x03). */
	private static final byte[] SWIPE = "\u001c%B4111111111111111^DOE/JOHN^2512?\u001c;4111111111111111=2512?\u0003".getBytes();

	private final AppHost host = new AppHost();
	private final ByteArrayOutputStream toDevice = new ByteArrayOutputStream();
	private BluetoothDevice cm20;
	private BluetoothSocket link;
	private Thread device;

	@Before public void setUp() throws Exception {
		TextTabTest.resetAppState();
		// a pad set up before (radio ID chosen), with the printer setting on
		host.prefs().edit().putBoolean("isRadioIDSet", true).putBoolean("printer", true).commit();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		cm20 = ShadowBluetoothDevice.newInstance("00:13:7B:11:22:33");
		shadowOf(adapter).setBondedDevices(Collections.singleton(cm20));
		playDevice();
	}

	/** The CM20 on a new link: takes in what the app sends; a card mode command (ESC 'M' mode) is accepted (0x40) and a card is swiped. */
	private void playDevice() throws Exception {
		link = cm20.createRfcommSocketToServiceRecord(UUID.randomUUID());
		ShadowBluetoothSocket socket = shadowOf(link);
		InputStream fromApp = socket.getOutputStreamSink();
		OutputStream toApp = socket.getInputStreamFeeder();
		device = new Thread(() -> {
			try {
				for (int b, b1 = -1, b2 = -1; (b = fromApp.read()) >= 0; b2 = b1, b1 = b) {
					synchronized (toDevice) { toDevice.write(b); }
					if (b2 == ESC && b1 == 'M' && b != 0) {
						toApp.write(0x40);
						toApp.write(SWIPE);
						toApp.flush();
					}
				}
			} catch (Exception e) { /* link closed */ }
		}, "CM20");
		device.setDaemon(true);
		device.start();
	}

	@After public void tearDown() throws Exception {
		BluetoothPort.getInstance().disconnect();
		device.interrupt();
		host.close();
	}

	private byte[] receivedByDevice() {
		synchronized (toDevice) { return toDevice.toByteArray(); }
	}

	@Test
	public void cardReaderButtonShowsTheTrackDialogThenConnectsAndReadsTheCard() throws Exception {
		PadMessagesActivity text = TextTabTest.openTextTab(host);
		TextTabTest.tapRow(text, 2);
		text.findViewById(com.quabevel.radiopad_tetra.R.id.imageCreditCard).performClick();
		AlertDialog tracks = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(text.getResources().getStringArray(R.array.msr_track), shadowOf(tracks).getItems());
		shadowOf(tracks).clickOnItem(2);
		tracks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String read = "RawData Size : " + SWIPE.length + "\r\n";
		AppHost.waitFor("the card data", 20000, () -> ShadowToast.showedToast(read));
		assertTrue(new String(receivedByDevice(), "ISO-8859-1").contains("\u001bM3"));
		assertTrue(text.msrManager.isMSROn());
	}

	/** After a read the link drops; with the CM20 back, the next read connects again and reads the card. */
	@Test
	public void cardReadAfterTheLinkDroppedConnectsAgain() throws Exception {
		PadMessagesActivity text = TextTabTest.openTextTab(host);
		TextTabTest.tapRow(text, 2);
		String read = "RawData Size : " + SWIPE.length + "\r\n";
		readCard(text);
		AppHost.waitFor("the card data", 20000, () -> ShadowToast.showedToast(read));
		text.findViewById(com.quabevel.radiopad_tetra.R.id.imageCreditCard).performClick(); // card mode is on: leave it
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();

		link.close(); // the link drops
		ShadowBluetoothDevice.reset(); // the CM20 is back: a new link to connect
		device.interrupt();
		playDevice();
		Thread.sleep(500); // the link's request threads have noticed the drop
		ShadowToast.reset();
		readCard(text);
		AppHost.waitFor("the card data on the new link", 20000, () -> ShadowToast.showedToast(read));
		assertTrue(link.isConnected());
	}

	private static void readCard(PadMessagesActivity text) {
		text.findViewById(com.quabevel.radiopad_tetra.R.id.imageCreditCard).performClick();
		AlertDialog tracks = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(tracks).clickOnItem(2);
		tracks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void receivedPrintCommandsArePrintedOnTheCitizenPrinter() throws Exception {
		AtomicInteger connects = new AtomicInteger();
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) { connects.incrementAndGet(); }
		}, new IntentFilter("PRINTER_CONNECTED"));
		List<Thread> earlier = linkWatchers();
		TextTabTest.openTextTab(host);
		AppHost.waitFor("the printer link", 20000, () -> BluetoothPort.getInstance().isConnected());
		String[][] commands = {
				{"p Gate 4 open", "printText(0,0,0):Gate 4 open\r\n\r\n\r\n"},
				{"q http://example.org/t/17", "printQRCode(23,11,0,1):http://example.org/t/17"},
				{"b ab12", "printBarCode(111,40,512,1,2):ab12"},
				{"w xy", "printBarCode(111,40,512,1,2):{Babc456789012"},
				{"l", "printBitmap(1):"},
				{"s", "printBarCode(111,40,512,1,2):{Babc456789012"}};
		for (String[] command : commands) {
			int before = ESCPOSPrinter.printed.size();
			host.gateway.sendIncomingText(101, command[0]);
			AppHost.waitFor("printing " + command[0], 20000, () -> ESCPOSPrinter.printed.size() > before
					&& ESCPOSPrinter.printed.get(ESCPOSPrinter.printed.size() - 1).startsWith(command[1]));
		}
		assertEquals("printBarCode(109,40,512,1,2):0123456789", ESCPOSPrinter.printed.get(2));
		assertTrue(ESCPOSPrinter.printed.get(5).endsWith("car_s.JPG"));
		AppHost.waitFor("the text at the printer", 15000, () -> new String(receivedByDevice()).contains("Gate 4 open"));
		// printSample ("w") connected again on the live link: one thread watches the link, not one per connect
		AppHost.waitFor("printSample's connect", 10000, () -> connects.get() >= 2);
		AppHost.waitFor("one link watcher", 5000, () -> {
			List<Thread> watchers = linkWatchers();
			watchers.removeAll(earlier);
			return watchers.size() == 1;
		});
	}

	/** Threads running the Citizen link's RequestHandler. */
	private static List<Thread> linkWatchers() {
		List<Thread> found = new ArrayList<>();
		Thread.getAllStackTraces().forEach((thread, stack) -> {
			if (Arrays.toString(stack).contains("RequestHandler.run")) found.add(thread);
		});
		return found;
	}
}
