package com.quabevel.radiopad_tetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quabevel.activities.AbstractRadioActivity;
import com.quabevel.lib.AppParams;
import com.quabevel.lib.radio.Emerg;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Works a radio screen as a user does, and waits for what the gateway stand-in sees, running the main looper. */
class RadioScreenDriver {
	final AppHost host;
	final Activity screen;

	/**
	 * Starts a session with the Radio tab's screen and waits until its start has settled: the
	 * answers to the tab screen's zone/channel query (104) and to the 104 each radio status reply
	 * (199) sends have been sent and handled. The tab screen broadcasts 204 for each of them and for
	 * each contact (226); a receiver registered before the screen's counts them.
	 */
	RadioScreenDriver(AppHost host, int zoneChannelQueries) throws Exception {
		this.host = host;
		// the microphone: samples at real-time pace (8000 Hz, 16-bit stereo: 32 bytes a millisecond)
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++) buffer[offset + i] = (byte) (i % 64);
				try { Thread.sleep(size / 32); } catch (InterruptedException e) { return 0; }
				return size;
			}
		});
		AtomicInteger handled = new AtomicInteger();
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) { handled.incrementAndGet(); }
		}, new IntentFilter("204"));
		host.startSession();
		screen = host.tab("Radio");
		AppHost.waitFor("the start's zone/channel replies", 15000, () -> {
			List<String> sent = host.gateway.sent();
			long replies = count(sent, "#50#204#");
			return count(host.gateway.received(), "#30#104#") >= zoneChannelQueries && replies >= zoneChannelQueries
					&& handled.get() >= replies + count(sent, "#226#");
		});
		AppHost.idle();
	}

	private static long count(List<String> frames, String part) {
		return frames.stream().filter(f -> f.contains(part)).count();
	}

	View view(int id) { return screen.findViewById(id); }

	String text(int id) { return ((TextView) view(id)).getText().toString(); }

	boolean enabled(int id) { return view(id).isEnabled(); }

	void click(int id) { click(view(id)); }

	void click(View v) {
		assertTrue(screen.getResources().getResourceEntryName(v.getId()) + " enabled", v.isEnabled());
		v.performClick();
		AppHost.idle();
	}

	/** Waits until the gateway has received the request. */
	void awaitRequest(String request) {
		AppHost.waitFor(request, 7000, () -> host.gateway.received().contains(request));
	}

	/** Opens a picker and picks an item of its list dialog; returns the rows the dialog shows. */
	String[] pick(View picker, String item) {
		click(picker);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		String[] rows = new String[list.getAdapter().getCount()];
		for (int i = 0; i < rows.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows[i] = ((TextView) (row instanceof TextView ? row : row.findViewById(R.id.language))).getText().toString();
		}
		int index = Arrays.asList(rows).indexOf(item);
		assertTrue(item + " in " + Arrays.toString(rows), index >= 0);
		shadowOf(dialog).clickOnItem(index);
		AppHost.idle();
		return rows;
	}

	/** One PTT call: press, the gateway confirms, press again, the gateway ends it. */
	void call(String key, String release) {
		click(R.id.buttonPTT);
		awaitRequest(key);
		AppHost.waitFor("PTT on", 5000, () -> text(R.id.buttonPTT).equals("PTT OFF"));
		click(R.id.buttonPTT);
		awaitRequest(release);
		AppHost.waitFor("the call to end", 5000, () -> text(R.id.buttonPTT).equals("PTT") && enabled(R.id.buttonPTT)
				&& enabled(R.id.buttonEmergency));
	}

	void emergencyOnAndOff(int statusView) {
		click(R.id.buttonEmergency);
		awaitRequest("#30#130#1#");
		AppHost.waitFor("emergency on", 5000, () -> text(statusView).equals("Emergency alarm sent"));
		click(R.id.buttonEmergency);
		awaitRequest("#30#130#3#");
		AppHost.waitFor("emergency off", 5000, () -> text(statusView).equals("Emergency alarm stopped"));
	}

	/** In demo mode the screen answers the emergency button itself. */
	void demoEmergencyOnAndOff(int statusView) {
		AppParams.DEMO = true;
		click(R.id.buttonEmergency);
		assertEquals("Emergency alarm sent", text(statusView));
		click(R.id.buttonEmergency);
		assertEquals("Emergency alarm stopped", text(statusView));
		AppParams.DEMO = false;
	}

	/** Destroys the screen, as a logout or a recreation does; then the tab screen's broadcasts (an emergency, 230) no longer reach it. */
	void destroyAndBroadcastEmergency() {
		host.tabActivities.get("Radio").pause().stop().destroy();
		AppParams.crtEmergencyState = new Emerg();
		AppParams.crtEmergencyState.function = 1;
		host.app.sendBroadcast(new Intent("230"));
		AppHost.idle();
		assertFalse("the destroyed screen took the broadcast", ((AbstractRadioActivity) screen).emergencyOn);
	}
}
