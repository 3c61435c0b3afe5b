/*
 * Drives the TETRA Radio tab through a RadioScreenDriver on a per-test AppHost, and asserts on
 * label text and enabled state after each exchange with host.gateway. Every test first calls
 * startRadio, which checks that the tab already shows the first talk group, so each test begins
 * from that selection. Requests are compared as exact strings that the gateway recorded. A change
 * to the request format or to the configured IDs therefore fails these tests even when the screen
 * still behaves.
 */
package com.quabevel.radiopad_tetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.quabevel.lib.AppParams;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

/** The TETRA Radio tab (PadTetraActivity) against the gateway stand-in: screen state, pickers, emergency. */
@RunWith(RobolectricTestRunner.class)
public class RadioTabTest {
	/**
	 * JUnit builds a new instance of the class for each test, so each test gets its own host and
	 * none carries over.
	 */
	private final AppHost host = new AppHost();
	private RadioScreenDriver radio;

	/**
	 * Runs even when a test fails, so the host is closed before the next test builds its own.
	 */
	@After public void tearDown() { host.close(); }

	private void startRadio() throws Exception {
		radio = new RadioScreenDriver(host, 2);
		// Fails fast when the tab did not come up on the first talk group, which the later tests
		// take as their starting selection.
		assertEquals("Talkgroup One", radio.text(R.id.textViewGroups));
	}

	@Test
	public void showsIssiUserTalkGroupAndOnlineStateAndGoesOfflineWhenTcpDrops() throws Exception {
		startRadio();
		assertEquals("ISSI:100", radio.text(R.id.textViewISSI));
		assertEquals("dispatcher", radio.text(R.id.textViewLoggedIn));
		assertEquals("Talkgroup One", radio.text(R.id.textViewMessageChannel));
		assertTrue(radio.enabled(R.id.buttonPTT) && radio.enabled(R.id.buttonEmergency) && radio.enabled(R.id.layoutSpinnerGroups));

		// the tab screen's broadcast when the connection drops
		radio.screen.sendBroadcast(new Intent("677"));
		// Runs pending main-thread work so the broadcast's receivers have acted before the labels
		// are read.
		AppHost.idle();
		assertEquals("Offline", radio.text(R.id.textViewMessageStatus));
		// The contacts picker is part of the offline check too, and is checked enabled again once
		// the radio is back online.
		assertFalse(radio.enabled(R.id.buttonPTT) || radio.enabled(R.id.buttonEmergency) || radio.enabled(R.id.layoutSpinnerGroups)
				|| radio.enabled(R.id.layoutSpinnerContacts));

		// back up, the tab screen asks for the radio status; the 199 reply shows the radio online
		host.gateway.clearRecords();
		// The records were cleared just before this call, so awaitRequest below can only match a
		// request sent after it and not the one from startup.
		host.tabs.get().executeNetworkStuff(new String[] { "99", "100", "100" });
		// The reply comes back from the gateway asynchronously, so this waits up to 5000 ms for
		// PTT to be enabled instead of asserting at once.
		AppHost.waitFor("online", 5000, () -> radio.enabled(R.id.buttonPTT));
		radio.awaitRequest("#30#104#100#100#0#0#7#");
		// An empty status shows that coming back online cleared the Offline text.
		assertEquals("", radio.text(R.id.textViewMessageStatus));
		assertTrue(radio.enabled(R.id.buttonEmergency) && radio.enabled(R.id.layoutSpinnerGroups) && radio.enabled(R.id.layoutSpinnerContacts));
	}

	@Test
	public void pickingATalkGroupSetsItOnTheRadioAndTheReplyUpdatesTheLabel() throws Exception {
		startRadio();
		radio.pick(radio.view(R.id.layoutSpinnerGroups), "Talkgroup Two");
		radio.awaitRequest("#30#104#100#100#1#2#7#");
		// The label changes only when the gateway replies, so the test polls for it rather than
		// asserting right after the pick.
		AppHost.waitFor("the new talk group", 5000, () -> radio.text(R.id.textViewGroups).equals("Talkgroup Two"));
		assertEquals("Talkgroup Two", radio.text(R.id.textViewMessageChannel));
	}

	@Test
	public void callTargetIsAPrivateContactAManualDialNumberOrTheTalkGroup() throws Exception {
		startRadio();
		// At first no private contact is chosen.
		assertEquals("N/A", radio.text(R.id.textViewContacts));

		radio.pick(radio.view(R.id.layoutSpinnerContacts), "Unit 102");
		assertEquals("Unit 102", radio.text(R.id.textViewContacts));
		radio.call("#30#102#0.0.102#7#", "#30#112#0.0.102#7#");

		radio.pick(radio.view(R.id.layoutSpinnerContacts), "Manual dial");
		// ShadowDialog keeps every dialog shown in the test, so the last one holding the keypad is
		// the one this pick opened; get throws if there is none.
		Dialog dial = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.btn_five) != null)
				.reduce((first, last) -> last).get();
		// Types 5, 0 and 7, then confirms, which is where the "507" label below comes from.
		for (int key : new int[] { R.id.btn_five, R.id.btn_zero, R.id.btn_seven, R.id.btn_ok })
			dial.findViewById(key).performClick();
		AppHost.idle();
		assertFalse(dial.isShowing());
		assertEquals("507", radio.text(R.id.textViewContacts));
		radio.call("#30#102#0.0.507#7#", "#30#112#0.0.507#7#");
		// The typed number stays the call target after the call.
		assertEquals("507", radio.text(R.id.textViewContacts));

		radio.pick(radio.view(R.id.layoutSpinnerContacts), "N/A");
		// With N/A chosen, the call goes to the talk group, and the expected requests differ from
		// those of the private calls above.
		radio.call("#30#103#0.0.1#7#", "#30#113#0.0.1#7#");
	}

	@Test
	public void emergencyTurnsOnAndOffAsTheGatewayReplies() throws Exception {
		startRadio();
		radio.emergencyOnAndOff(R.id.textViewMessageStatus);
		radio.destroyAndBroadcastEmergency();
	}

	@Test
	public void sepuraEmergencyShowsItsStartAndStopAtThePress() throws Exception {
		startRadio();
		// AppParams.SEPURA is static and outlives the test, so it is set to false again at the
		// end.
		AppParams.SEPURA = true;
		// The count is read from the waitFor condition, so it is kept in an AtomicInteger.
		AtomicInteger replies = new AtomicInteger();
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) { replies.incrementAndGet(); }
		}, new IntentFilter("230"));
		radio.click(R.id.buttonEmergency);
		// The status text changes at the press, before any reply arrives.
		assertEquals("Emergency alarm sent", radio.text(R.id.textViewMessageStatus));
		// The second press waits until the first reply has been counted, so the stop follows a
		// completed start.
		AppHost.waitFor("the gateway's reply", 5000, () -> replies.get() == 1);
		radio.click(R.id.buttonEmergency);
		assertEquals("Emergency alarm stopped", radio.text(R.id.textViewMessageStatus));
		radio.awaitRequest("#30#130#3#1#7#");
		AppParams.SEPURA = false;
	}
}
