package com.quabevel.bluetooth;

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
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTetherTest {
	private final AppHost host = new AppHost();

	@After public void tearDown() { host.close(); }

	/** The headset's PTT button keys and releases the selected call through the radio screen. */
	@Test
	public void headsetPttKeysAndReleasesTheCall() throws Exception {
		host.prefs().edit().putBoolean("isRadioIDSet", true).putBoolean("tether", true).commit();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
		shadowAdapter.setEnabled(true);
		BluetoothDevice headsetDevice = adapter.getRemoteDevice("00:15:45:12:34:56"); // AppParams.BluCom
		shadowAdapter.setBondedDevices(Collections.singleton(headsetDevice));
		BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
		shadowOf(headset).addConnectedDevice(headsetDevice);
		shadowAdapter.setProfileProxy(BluetoothProfile.HEADSET, headset);
		BluetoothSocket socket = headsetDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		OutputStream packets = shadowOf(socket).getInputStreamFeeder();

		AtomicBoolean tether = new AtomicBoolean(); // the app broadcasts from its own threads: listen, as its receivers do
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) { tether.compareAndSet(false, intent.getBooleanExtra("tether", false)); }
		}, new IntentFilter("901"));
		host.startSession();
		AppHost.waitFor("the tether broadcast 901", 10000, tether::get);
		AppHost.waitFor("the headset socket to connect", 10000, socket::isConnected);

		packets.write(new byte[] {0, 0, 0, 0, 0, 80});
		packets.flush();
		AppHost.waitFor("the call to be keyed", 10000, () -> host.gateway.pttKeyed() && AppParams.inCall);
		int keyed = host.gateway.lastPttOp(); // 102 private or 103 group call, as the radio screen has it selected

		packets.write(new byte[] {0, 0, 0, 0, 0, 82});
		packets.flush();
		AppHost.waitFor("the call to be released", 10000, () -> host.gateway.lastPttOp() == keyed + 10);
	}
}
