/*
 * Exercises calls on the Radio tab. It covers a PTT group call that streams microphone audio to
 * the gateway, a PTT the gateway never confirms, an incoming call whose audio is played, and
 * AudioHandle's UDP path. Each screen test starts the gateway with optional data words, builds a
 * RadioScreenDriver that starts a session and waits for the tab to settle, and waits for the
 * gateway's audio client. Playback is counted by a ShadowAudioTrack listener, added in setUp and
 * removed in tearDown, which adds the length of every write to any track to played.
 */
package com.quabevel.radiopad_tetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quabevel.lib.AppParams;
import com.quabevel.lib.sound.AudioHandle;
import com.quabevel.lib.sound.TCPAudioClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/** Calls on the TETRA Radio tab (PadTetraActivity): PTT with live microphone audio, incoming calls with played audio. */
@RunWith(RobolectricTestRunner.class)
public class RadioCallTest {
	private final AppHost host = new AppHost();
	private RadioScreenDriver radio;
	/**
	 * Total bytes written to any AudioTrack since setUp; tests compare it with thresholds, not
	 * exact amounts.
	 */
	private final AtomicLong played = new AtomicLong();
	private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> played.addAndGet(data.length);

	@Before public void setUp() { ShadowAudioTrack.addAudioDataListener(speaker); }

	@After public void tearDown() {
		// The listener is registered statically on ShadowAudioTrack, so it is removed before the
		// host closes and the next test starts.
		ShadowAudioTrack.removeAudioDataListener(speaker);
		host.close();
	}

	private void startRadio(String... gatewayData) throws Exception {
		host.startGateway(gatewayData);
		// 2 is the number of zone/channel queries the driver waits to see answered for this
		// screen.
		radio = new RadioScreenDriver(host, 2);
		AppHost.waitFor("the audio connection", 10000, () -> host.gateway.hasAudioClient());
	}

	@Test
	public void pttKeysTheTalkGroupStreamsTheMicrophoneAndReleases() throws Exception {
		startRadio();
		radio.click(R.id.buttonPTT);
		radio.awaitRequest("#30#103#0.0.1#7#");
		AppHost.waitFor("PTT on", 5000, () -> radio.text(R.id.buttonPTT).equals("PTT OFF"));
		assertEquals("Group Call", radio.text(R.id.textViewMessageChannel));
		assertEquals("To Talkgroup One", radio.text(R.id.textViewMessageStatus));
		// While keyed, the emergency button and the group picker are disabled.
		assertFalse(radio.enabled(R.id.buttonEmergency) || radio.enabled(R.id.layoutSpinnerGroups));
		long before = host.gateway.micBytesReceived();
		// More than 8000 bytes is a quarter second of the driver's microphone at 32 bytes a
		// millisecond.
		AppHost.waitFor("microphone audio at the gateway", 5000, () -> host.gateway.micBytesReceived() > before + 8000);

		radio.click(R.id.buttonPTT);
		radio.awaitRequest("#30#113#0.0.1#7#");
		AppHost.waitFor("the call to end", 5000, () -> radio.text(R.id.buttonPTT).equals("PTT") && radio.enabled(R.id.buttonPTT));
		assertTrue(radio.enabled(R.id.buttonEmergency) && radio.enabled(R.id.layoutSpinnerGroups));
		assertEquals("Talkgroup One", radio.text(R.id.textViewMessageChannel));
		// The first 500 ms lets the chunk in flight arrive; the count must then stay fixed through
		// the next 500 ms.
		AppHost.runFor(500); // the chunk the microphone was reading when the call ended
		long after = host.gateway.micBytesReceived();
		AppHost.runFor(500);
		assertEquals("no microphone audio after the call", after, host.gateway.micBytesReceived());
	}

	@Test
	public void pttWithoutConfirmationReleasesAndShowsCallFailed() throws Exception {
		// "ptt silent" keeps the gateway from confirming the key, so the screen sends the release
		// itself, shows "Call failed" and never sends microphone audio.
		startRadio("ptt silent");
		radio.click(R.id.buttonPTT);
		radio.awaitRequest("#30#103#0.0.1#7#");
		assertFalse(radio.enabled(R.id.buttonPTT));
		radio.awaitRequest("#30#113#0.0.1#7#");
		AppHost.waitFor("the failure", 2000, () -> radio.text(R.id.textViewMessageStatus).equals("Call failed"));
		assertTrue(radio.enabled(R.id.buttonPTT));
		assertEquals("PTT", radio.text(R.id.buttonPTT));
		assertEquals(0, host.gateway.micBytesReceived());
	}

	@Test
	public void incomingCallShowsTheCallerPlaysItsAudioAndEnds() throws Exception {
		startRadio();
		// With these arguments the screen shows Unit 101 calling Talkgroup Two, and the PTT,
		// emergency, group and contact controls lock.
		host.gateway.sendIncomingCall(101, 2, 2, 2);
		AppHost.waitFor("the incoming call", 5000, () -> radio.text(R.id.textViewMessageStatus).equals("From Unit 101"));
		assertEquals("Group Call", radio.text(R.id.textViewMessageChannel));
		assertEquals("Talkgroup Two", radio.text(R.id.textViewGroups));
		assertFalse(radio.enabled(R.id.buttonPTT) || radio.enabled(R.id.buttonEmergency) || radio.enabled(R.id.layoutSpinnerGroups)
				|| radio.enabled(R.id.layoutSpinnerContacts));
		assertFalse("the menu is locked", menuEnabled());
		AppHost.waitFor("the call's audio to play", 10000, () -> played.get() > 16000);

		// The call ends without any click; the controls return, the channel line shows the group
		// and the status line is cleared.
		AppHost.waitFor("the call to end", 10000, () -> radio.enabled(R.id.buttonPTT));
		assertTrue(radio.enabled(R.id.buttonEmergency) && radio.enabled(R.id.layoutSpinnerGroups) && radio.enabled(R.id.layoutSpinnerContacts));
		assertEquals("Talkgroup Two", radio.text(R.id.textViewMessageChannel));
		assertEquals("", radio.text(R.id.textViewMessageStatus));
		assertTrue("the menu is unlocked", menuEnabled());
	}

	/**
	 * True only when all four menu entries of the tab screen, which host.tabs holds, are enabled.
	 */
	private boolean menuEnabled() {
		for (int id : new int[] { R.id.rlMessage, R.id.rlRadio, R.id.rlRecordings, R.id.rlSettings })
			if (!host.tabs.get().findViewById(id).isEnabled()) return false;
		return true;
	}

	/**
	 * Threads named "micListener" alive now; the UDP test compares snapshots to find the ones it
	 * started.
	 */
	private static Set<Thread> micThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("micListener")).collect(Collectors.toSet());
	}

	/** The audio source set to UDP: AudioHandle sends to the server's port 50001 and plays what comes to its port 50002. */
	@Test
	public void audioOverUdpPlaysAndSendsTheMicrophoneAndClosingEndsTheMicrophoneThread() throws Exception {
		// SOURCE is static, so the finally block sets it back to "TCP" for later tests even when
		// this one fails.
		AppParams.SOURCE = "UDP";
		TCPAudioClient._listeners.clear(); // the audio handles of the tests before
		Set<Thread> before = micThreads();
		// Binds the loopback port 50001 the handle sends to; the 5000 ms timeout makes a silent
		// handle fail the test instead of hanging it.
		try (DatagramSocket server = new DatagramSocket(50001, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(5000);
			AudioHandle audio = new AudioHandle("127.0.0.1", host.app);
			try {
				server.receive(new DatagramPacket(new byte[100], 100)); // the client's first datagram
				AppHost.waitFor("a datagram's audio to play", 5000, () -> { // sent again until the handle listens
					try { server.send(new DatagramPacket(new byte[3200], 3200, InetAddress.getLoopbackAddress(), 50002)); }
					catch (IOException e) { throw new AssertionError(e); }
					return played.get() >= 3200;
				});
				// With soundNeeded set, receives until a datagram longer than 100 bytes arrives,
				// taken as microphone audio.
				audio.soundNeeded = true;
				DatagramPacket mic;
				do server.receive(mic = new DatagramPacket(new byte[65536], 65536)); while (mic.getLength() <= 100);
			} finally {
				// Closing in finally ends the handle even when a receive timed out.
				audio.CloseAudioHandler();
				AppParams.SOURCE = "TCP";
			}
		}
		// Each new microphone thread gets two seconds after close to end.
		micThreads().stream().filter(t -> !before.contains(t)).forEach(mic -> {
			try { mic.join(2000); } catch (InterruptedException e) { throw new AssertionError(e); }
			assertFalse("the microphone thread runs on after close", mic.isAlive());
		});
	}
}
