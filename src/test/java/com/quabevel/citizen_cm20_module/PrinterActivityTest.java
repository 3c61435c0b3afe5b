/*
 * Drives the printer screen under Robolectric against a shadow Bluetooth adapter with two paired
 * devices, a headset and a Citizen printer, and checks a print in two places: the static
 * ESCPOSPrinter.printed log and the bytes that reached the printer's shadow socket. pairPrinter
 * runs before each test and creates the socket the screen's connect is expected to use. Each test
 * then builds the activity through start(), and tearDown takes it through pause, stop and destroy.
 * Connection states change off the test thread, so the tests poll the status text with
 * AppHost.waitFor instead of asserting at once.
 */
package com.quabevel.citizen_cm20_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.citizen.jpos.printer.ESCPOSPrinter;
import com.quabevel.radiopad_tetra.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PrinterActivityTest {
	/**
	 * Kept as a field so a test can turn Bluetooth off or add paired devices after setup.
	 */
	private ShadowBluetoothAdapter adapter;
	/**
	 * The printer's link: tests read what the screen sent from its output sink and, at the end,
	 * check that it connected.
	 */
	private BluetoothSocket socket;
	/**
	 * Stays null until start() runs, and tearDown checks for that.
	 */
	private ActivityController<PrinterActivity> controller;

	@Before
	public void pairPrinter() throws IOException {
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		adapter = shadowOf(bluetooth);
		adapter.setEnabled(true);
		BluetoothDevice headset = bluetooth.getRemoteDevice("00:24:1C:01:02:03");
		BluetoothDevice printer = bluetooth.getRemoteDevice("00:13:7B:01:02:03");
		shadowOf(headset).setName("H730");
		shadowOf(printer).setName("CM20");
		// A LinkedHashSet keeps the insertion order, so the device spinner lists the headset at 0
		// and the printer at 1, as the assertions below expect.
		LinkedHashSet<BluetoothDevice> paired = new LinkedHashSet<>(List.of(headset, printer));
		adapter.setBondedDevices(paired);
		socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		// The log is static and outlives a test, so it is emptied here for the exact-list
		// assertion on what one click printed.
		ESCPOSPrinter.printed.clear();
	}

	@After public void tearDown() { if (controller != null) controller.pause().stop().destroy(); }

	private PrinterActivity start() {
		// setup() takes the activity through create, start and resume, so the connect begins
		// before start() returns.
		controller = Robolectric.buildActivity(PrinterActivity.class).setup();
		return controller.get();
	}

	private static String status(PrinterActivity a) {
		return ((TextView) a.findViewById(R.id.tvConnectionStatus)).getText().toString();
	}

	/** The chosen type goes through PrintManager to the paired Citizen printer. */
	@Test
	public void printsTheChosenTypeOnThePairedPrinter() throws Exception {
		PrinterActivity screen = start();
		AppHost.waitFor("the printer to connect", 10000, () -> status(screen).equals("PRINTER_CONNECTED"));
		Spinner types = screen.findViewById(R.id.spinnerType), devices = screen.findViewById(R.id.spinnerBluetooth);
		assertEquals(4, types.getCount());
		assertEquals("Text", types.getItemAtPosition(3));
		// Each device entry reads name, then the address in brackets.
		assertEquals("H730[00:24:1C:01:02:03]", devices.getItemAtPosition(0));
		assertEquals("CM20[00:13:7B:01:02:03]", devices.getItemAtPosition(1));
		assertTrue(screen.findViewById(R.id.buttonPrint).isEnabled());

		types.setSelection(3);
		AppHost.idle();
		screen.findViewById(R.id.buttonPrint).performClick();
		// Exactly one call: the Text type prints one fixed line followed by three CRLF pairs.
		assertEquals(List.of("printText(0,0,0):ExampleCorp Inc.\r\n\r\n\r\n"), ESCPOSPrinter.printed);
		InputStream sent = shadowOf(socket).getOutputStreamSink();
		// available() gives every byte written so far, so one read takes the whole print.
		byte[] bytes = new byte[sent.available()];
		sent.read(bytes);
		// ISO-8859-1 maps each byte to one char, so ESC/POS control bytes can't make the decode
		// fail.
		assertTrue(new String(bytes, "ISO-8859-1").contains("ExampleCorp Inc."));
		assertEquals("", ((TextView) screen.findViewById(R.id.tvError)).getText().toString());
	}

	/** A printer picked in the list gets the link, and the print goes out on it. */
	@Test
	public void printsOnThePickedPrinter() throws Exception {
		BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:13:7B:0A:0B:0C");
		shadowOf(other).setName("CM20 B");
		// Copies the current set before adding, giving headset, printer, then the new one at index
		// 2.
		LinkedHashSet<BluetoothDevice> paired = new LinkedHashSet<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
		paired.add(other);
		adapter.setBondedDevices(paired);
		PrinterActivity screen = start();
		AppHost.waitFor("the printer to connect", 10000, () -> status(screen).equals("PRINTER_CONNECTED"));
		ShadowBluetoothDevice.reset(); // the next connect opens a new link
		BluetoothSocket otherLink = other.createRfcommSocketToServiceRecord(UUID.randomUUID());

		Spinner devices = screen.findViewById(R.id.spinnerBluetooth);
		assertEquals("CM20 B[00:13:7B:0A:0B:0C]", devices.getItemAtPosition(2));
		devices.setSelection(2);
		// Waits for both: the status alone could still be showing the first printer's connection.
		AppHost.waitFor("the picked printer to connect", 10000, () -> otherLink.isConnected() && status(screen).equals("PRINTER_CONNECTED"));
		((Spinner) screen.findViewById(R.id.spinnerType)).setSelection(3);
		AppHost.idle();
		screen.findViewById(R.id.buttonPrint).performClick();
		InputStream sent = shadowOf(otherLink).getOutputStreamSink();
		byte[] bytes = new byte[sent.available()];
		sent.read(bytes);
		assertTrue(new String(bytes, "ISO-8859-1").contains("ExampleCorp Inc."));
	}

	/** A failed connection shows in the status, a failed print in the error line. */
	@Test
	public void connectionAndPrintFailuresShow() throws Exception {
		// The connect call throws this, and the screen is expected to show it as
		// PRINTER_COULD_NOT_CONNECT.
		shadowOf(socket).setConnectException(new IOException("printer out of range"));
		socket.close(); // the shadow socket refuses to connect once closed
		// Type 2's print is then expected to fail with FileNotFoundException, which the test ties
		// to this missing directory.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/nonexistent/sdcard"));
		PrinterActivity screen = start();
		AppHost.waitFor("the connection to fail", 10000, () -> status(screen).equals("PRINTER_COULD_NOT_CONNECT"));

		((Spinner) screen.findViewById(R.id.spinnerType)).setSelection(2);
		AppHost.idle();
		screen.findViewById(R.id.buttonPrint).performClick();
		assertTrue(((TextView) screen.findViewById(R.id.tvError)).getText().toString().contains("FileNotFoundException"));
	}

	/** With Bluetooth off the screen asks to turn it on, and connects once it is on. */
	@Test
	public void bluetoothOffAsksToEnableAndConnectsWhenOn() throws Exception {
		// Turned off before start so the screen finds Bluetooth off while it is being created.
		adapter.setEnabled(false);
		PrinterActivity screen = start();
		assertEquals("BLUETOOTH_IS_OFF", status(screen));
		// The screen asked the system to turn Bluetooth on by starting ACTION_REQUEST_ENABLE for a
		// result.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
		assertFalse(screen.findViewById(R.id.buttonPrint).isEnabled());

		adapter.setEnabled(true);
		// The screen learns that Bluetooth is on only from this STATE_CHANGED broadcast, which the
		// test sends itself.
		screen.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		AppHost.waitFor("the printer to connect", 10000, () -> status(screen).equals("PRINTER_CONNECTED"));
		assertTrue(socket.isConnected());
		// Both paired devices are listed once Bluetooth is on.
		assertEquals(2, ((Spinner) screen.findViewById(R.id.spinnerBluetooth)).getCount());
	}
}
