package com.quabevel.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.quabevel.lib.AppParams;
import com.quabevel.radiopad_tetra.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTetherTest {
	private final AppHost host = new AppHost();

	@After public void tearDown() { host.close(); }

	private final List<Boolean> tethered = new CopyOnWriteArrayList<>(); // the tether broadcasts 901, in order
	private BluetoothDevice headsetDevice;
	private BluetoothSocket socket;

	/** A paired BluCom headset, connected when the session starts; returns once its socket is up. */
	private void tetherHeadset() throws Exception {
		host.prefs().edit().putBoolean("isRadioIDSet", true).putBoolean("tether", true).commit();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
		shadowAdapter.setEnabled(true);
		headsetDevice = adapter.getRemoteDevice("00:15:45:12:34:56"); // AppParams.BluCom
		shadowAdapter.setBondedDevices(Collections.singleton(headsetDevice));
		BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
		shadowOf(headset).addConnectedDevice(headsetDevice);
		shadowAdapter.setProfileProxy(BluetoothProfile.HEADSET, headset);
		socket = headsetDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));

		// the app broadcasts from its own threads: listen, as its receivers do
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) { tethered.add(intent.getBooleanExtra("tether", false)); }
		}, new IntentFilter("901"));
		host.startSession();
		AppHost.waitFor("the tether broadcast 901", 10000, () -> tethered.contains(true));
		AppHost.waitFor("the headset socket to connect", 10000, socket::isConnected);
	}

	/** The headset's PTT button keys and releases the selected call through the radio screen. */
	@Test
	public void headsetPttKeysAndReleasesTheCall() throws Exception {
		tetherHeadset();
		OutputStream packets = shadowOf(socket).getInputStreamFeeder();

		packets.write(new byte[] {0, 0, 0, 0, 0, 80});
		packets.flush();
		AppHost.waitFor("the call to be keyed", 10000, () -> host.gateway.pttKeyed() && AppParams.inCall);
		int keyed = host.gateway.lastPttOp(); // 102 private or 103 group call, as the radio screen has it selected

		packets.write(new byte[] {0, 0, 0, 0, 0, 82});
		packets.flush();
		AppHost.waitFor("the call to be released", 10000, () -> host.gateway.lastPttOp() == keyed + 10);
	}

	/**
	 * The headset's link ends: its reader waits for a new link instead of reading the ended one
	 * over and over. Bluetooth off while the headset is connected untethers it (both events come);
	 * a disconnect request untethers it too.
	 */
	@Test
	public void linkEndAdapterOffAndDisconnectRequestUntether() throws Exception {
		Set<Thread> earlier = readers();
		tetherHeadset();
		AppHost.waitFor("the headset reader", 10000, () -> !diff(readers(), earlier).isEmpty());
		Thread reader = diff(readers(), earlier).iterator().next();

		shadowOf(socket).getInputStreamFeeder().close(); // the stream from the headset ends
		Thread.sleep(300);
		int busy = 0;
		for (int i = 0; i < 20; i++) {
			if (reader.getState() == Thread.State.RUNNABLE) busy++;
			Thread.sleep(50);
		}
		assertTrue("the reader keeps reading the ended link: " + busy + "/20", busy <= 4);

		host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headsetDevice));
		AppHost.idle();
		assertEquals(Boolean.FALSE, tethered.get(tethered.size() - 1));
		assertEquals(0, AppParams.BluCommState);

		host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headsetDevice));
		AppHost.idle();
		assertEquals(0, tethered.lastIndexOf(true));
		assertEquals(0, AppParams.BluCommState);
	}

	/** Threads running the tether's reader loop (not its timers or connect task, not this thread). */
	private static Set<Thread> readers() {
		Set<Thread> found = new HashSet<>();
		Thread.getAllStackTraces().forEach((thread, stack) -> {
			String frames = Arrays.toString(stack);
			if (thread != Thread.currentThread() && frames.contains("bluetooth.BluetoothTether$") && !frames.contains("java.util.TimerThread")
					&& !frames.contains("ThreadPoolExecutor")) found.add(thread);
		});
		return found;
	}

	private static Set<Thread> diff(Set<Thread> a, Set<Thread> b) {
		a.removeAll(b);
		return a;
	}
}
