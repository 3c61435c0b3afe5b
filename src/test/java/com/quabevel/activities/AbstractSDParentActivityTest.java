/*
 * Runs a minimal tab activity under Robolectric against a loopback server socket. It checks that
 * each request method returns true and writes its frame to the socket, in the order of the calls.
 * A background thread accepts one connection and appends everything it reads to a shared buffer. A
 * screen that was never set up has no connection, so its requests return false and its TCP state
 * is null.
 */
package com.quabevel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;

import com.quabevel.lib.AppParams;
import com.quabevel.radiopad_tetra.AppHost;
import com.quabevel.services.TCPhandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class AbstractSDParentActivityTest {

	/** The least a tracking-variant tab screen does: it opens its TCP handler to the server it is given. */
	public static class TrackingTabs extends AbstractSDParentActivity {
		@Override protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The port comes from the intent extra and is 0 when the extra is missing.
			tcp = new TCPhandler(this, "127.0.0.1", getIntent().getIntExtra("port", 0));
		}
		/**
		 * These bodies are empty because the test needs none of these behaviours, only the TCP
		 * requests.
		 */
		public void setMessagesActivity(AbstractMessagesActivity mA) {}
		public void setRadioActivity(AbstractRadioActivity dR) {}
		public void stopTCP() {}
		public void removeITCPListener() {}
		public void executeNetworkStuff(String[] d) {}
		public void displayToast(String text) {}
		public void updateDemoPosition() {}
		public void cancelNotification(int NOTIFICATION_ID) {}
		public void changeLanguage() {}
		public void unregisterReceivers(BroadcastReceiver listener) {}
		public double best_zoom(double minLat, double maxLat, double minLon, double maxLon) { return 0; }
		public void recreateTCPConnection() {}
		public void updateResultsPollInUi(String response) {}
		public void enableMenuButtons(boolean enable) {}
		public void setLiveActivity(AbstractLiveActivity mA) {}
		public void whenBackPressed(AppParams.ActivityResult result) {}
		public void stopTCPParser() {}
	}

	/**
	 * This is a StringBuffer because the server thread appends to it while the test thread reads
	 * it.
	 */
	private final StringBuffer received = new StringBuffer();
	private ServerSocket server;
	private TrackingTabs screen;

	@After public void tearDown() throws Exception {
		// screen and tcp stay null when a test fails before setup, hence the checks; the handler
		// is stopped before the listening socket closes.
		if (screen != null && screen.tcp != null) screen.tcp.Stop();
		if (server != null) server.close();
	}

	@Test
	public void requestsAreSentThroughTheTcpHandler() throws Exception {
		// Each call builds a separate unstarted screen with no handler connection.
		assertFalse(new TrackingTabs().getVehicles(7));
		assertNull(new TrackingTabs().getTCPState());

		// Port 0 picks any free port; the backlog is 1 because only the handler connects, and only
		// loopback is bound.
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
				byte[] buf = new byte[1024];
				// The loop reads until read returns -1 when the peer closes, and decodes each
				// chunk as US-ASCII.
				for (int n; (n = in.read(buf)) > 0; ) received.append(new String(buf, 0, n, "US-ASCII"));
			} catch (Exception e) { /* closed */ }
		}).start();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrackingTabs.class).putExtra("port", server.getLocalPort());
		screen = Robolectric.buildActivity(TrackingTabs.class, intent).setup().get();
		// The test waits up to 10 seconds until getTCPState reports "true", so the requests below
		// have a live connection.
		AppHost.waitFor("the handler to connect", 10000, () -> "true".equals(screen.getTCPState()));
		AppParams.USERID = 7;

		assertTrue(screen.getVehicles(7));
		assertTrue(screen.getLastPositions(7));
		assertTrue(screen.setVehicleStatus(5, 2, 101, 1));
		assertTrue(screen.getLastSMSs(7));
		assertTrue(screen.getRecentSMSs(101, 1700000000L));
		assertTrue(screen.sendSMS("7.1700000000", 101, "hello"));
		assertTrue(screen.sendAlarmAcknoledge(15, 0));
		assertTrue(screen.sendPlayRecordingRequest(31));
		assertTrue(screen.sendDekey(3, 12));
		assertTrue(screen.getHistoryPositions(101, 1700000000L, 1700003600L));
		assertTrue(screen.getRadiosList());
		assertTrue(screen.getSetZoneAndChannel(3, 12, 1, 2));
		assertTrue(screen.getRadioStatus(3, 12));
		assertTrue(screen.getAlarms(7));
		assertTrue(screen.getRecordings(3, 12));
		assertEquals("true", screen.getTCPState());

		// There is one expected frame per request above, listed in the same order as the calls.
		String[] frames = { "#13#0.0#21#7#", "#0.0#25#7#", "#0.0#5#2#101#1#", "#0.0#23#7#", "#0.0#22#101#1700000000#",
				"#7.1700000000#24#7#101#hello#", "#0.0#28#15#0#", "#0.0#18#31#", "#0.0#30#160#3.12#",
				"#26#101#1700000000#1700003600#", "#0.0#30#100#", "#0.0#30#104#3#12#1#2#", "#0.0#30#99#3#12#",
				"#0.0#27#7#", "#0.0#29#7#3#12#" };
		// Only the last frame is awaited, for up to 5 seconds; the loop below then checks every
		// frame and its position.
		AppHost.waitFor("all requests to arrive", 5000, () -> received.toString().contains(frames[frames.length - 1]));
		int from = 0;
		for (String frame : frames) {
			// Searching from the end of the previous match enforces order, so a frame found only
			// before from gives -1 and fails.
			int at = received.indexOf(frame, from);
			assertTrue(frame + " in order in " + received, at >= 0);
			from = at + frame.length();
		}
	}
}
