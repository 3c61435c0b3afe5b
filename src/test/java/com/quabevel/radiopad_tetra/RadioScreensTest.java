/*
 * Runs PadMotoPadActivity and PadRadioActivity as the Radio tab against a gateway started in "mode
 * trbo", driven through RadioScreenDriver. The tests cover zone, channel and contact picks, group,
 * private and all calls, dekeying an incoming call, and emergency both live and in demo mode. They
 * also check that a destroyed screen ignores the emergency broadcast. start sets host.radioScreen
 * before the gateway and the driver, so the session's tab screen uses that class. The last test
 * builds TitledComboBox directly on a bare Activity, without a session.
 */
package com.quabevel.radiopad_tetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.quabevel.lib.AppParams;
import com.quabevel.lib.Contact;
import com.quabevel.lib.radio.Channel;
import com.quabevel.lib.radio.Zone;
import com.quabevel.uicomponents.TitledComboBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The radio screens this package does not pick, each as the tab screen's Radio tab (as a TRBO
 * packaging has PadMotoPadActivity), against the gateway stand-in in TRBO mode.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioScreensTest {
	private final AppHost host = new AppHost();
	private RadioScreenDriver radio;

	@After public void tearDown() { host.close(); }

	/** The tab screen's 104, and one for each of the two 199s (the tab screen's 99 and the screen's own on resume). */
	private void start(Class<? extends Activity> screen) throws Exception {
		// Set before the driver starts the session, since the tab screen picks its Radio screen
		// then.
		host.radioScreen = screen;
		host.startGateway("mode trbo");
		radio = new RadioScreenDriver(host, 3);
	}

	/**
	 * Reads the value line inside a TitledComboBox, not its title.
	 */
	private String comboValue(int combo) {
		return ((TextView) radio.view(combo).findViewById(R.id.textViewComboValue)).getText().toString();
	}

	@Test
	public void motoPadPicksZoneChannelAndContactCallsItAndRaisesEmergency() throws Exception {
		start(PadMotoPadActivity.class);
		// Before any pick the screen shows the first zone and its first channel.
		assertEquals("Zone North", radio.text(R.id.etvZoneStatus));
		assertEquals("North Ch1", radio.text(R.id.etvChannelStatus));

		// The combo lists each zone as a row followed by its channels, six rows here; the zone row
		// at index 3 is disabled, so only channels can be picked.
		String[] rows = radio.pick(radio.view(R.id.comboBoxZonesChannels).findViewById(R.id.layoutCombo), "South Ch2");
		assertEquals(Arrays.asList("Zone North", "North Ch1", "North Ch2", "Zone South", "South Ch1", "South Ch2"), Arrays.asList(rows));
		ListAdapter list = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		assertFalse("a zone is a header", list.isEnabled(3));
		// The labels are waited for after the request, since they change only once the gateway has
		// been asked.
		radio.awaitRequest("#30#104#100#100#2#2#7#");
		AppHost.waitFor("the new channel", 5000, () -> radio.text(R.id.etvChannelStatus).equals("South Ch2"));
		assertEquals("Zone South", radio.text(R.id.etvZoneStatus));
		assertEquals("South Ch2", comboValue(R.id.comboBoxZonesChannels));

		// Picking a contact makes the next PTT a private call; its request carries 0.0.102,
		// matching Unit 102.
		radio.pick(radio.view(R.id.comboBoxContacts).findViewById(R.id.layoutCombo), "Unit 102");
		assertEquals("Private Call: Unit 102", radio.text(R.id.etvCallDetails));
		long mic = host.gateway.micBytesReceived();
		radio.click(R.id.buttonPTT);
		radio.awaitRequest("#30#102#0.0.102#7#");
		AppHost.waitFor("PTT on", 5000, () -> radio.text(R.id.buttonPTT).equals("PTT OFF"));
		assertEquals("Call in progress", radio.text(R.id.etvCallStatus));
		// Any microphone bytes suffice here, unlike the larger threshold of the TETRA call test.
		AppHost.waitFor("microphone audio at the gateway", 5000, () -> host.gateway.micBytesReceived() > mic);
		radio.click(R.id.buttonPTT);
		radio.awaitRequest("#30#112#0.0.102#7#");
		AppHost.waitFor("the call to end", 5000, () -> radio.text(R.id.etvCallStatus).equals("Press PTT") && radio.enabled(R.id.buttonPTT));
		assertEquals("PTT", radio.text(R.id.buttonPTT));

		// Live emergency, then demo mode, then the destroyed screen's broadcast, in that order,
		// since the last step destroys the screen.
		radio.emergencyOnAndOff(R.id.etvCallStatus);
		radio.demoEmergencyOnAndOff(R.id.etvCallStatus);
		radio.destroyAndBroadcastEmergency();
	}

	@Test
	public void motoPadShowsAnIncomingCallAndDeKeysIt() throws Exception {
		start(PadMotoPadActivity.class);
		// The details show the group and the caller, and PTT and emergency lock for the call.
		host.gateway.sendIncomingCall(101, 2, 2, 3);
		AppHost.waitFor("the incoming call", 5000, () -> radio.text(R.id.etvCallStatus).equals("Incoming call"));
		assertEquals("Group Call: Talkgroup Two\n[From Unit 101]", radio.text(R.id.etvCallDetails));
		assertFalse(radio.enabled(R.id.buttonPTT) || radio.enabled(R.id.buttonEmergency));
		radio.click(R.id.buttonDKey);
		// "Dekey" shows at once on the click, before the gateway has received the request.
		assertEquals("Dekey", radio.text(R.id.etvCallStatus));
		radio.awaitRequest("#30#160#7#");

		// After the call PTT and emergency return, and the dekey button is disabled again.
		AppHost.waitFor("the call to end", 10000, () -> radio.text(R.id.etvCallStatus).equals("Press PTT"));
		assertTrue(radio.enabled(R.id.buttonPTT) && radio.enabled(R.id.buttonEmergency));
		assertFalse(radio.enabled(R.id.buttonDKey));
	}

	@Test
	public void padRadioPicksZoneAndChannel() throws Exception {
		start(PadRadioActivity.class);
		assertEquals("Zone North", radio.text(R.id.textViewZone));
		assertEquals("North Ch1", radio.text(R.id.textViewChannel));

		// The zone picker lists only zones; picking South moves the channel to "South Ch1" without
		// a channel pick.
		assertEquals(Arrays.asList("Zone North", "Zone South"), Arrays.asList(radio.pick(radio.view(R.id.layoutSpinnerZone), "Zone South")));
		radio.awaitRequest("#30#104#100#100#2#1#7#");
		AppHost.waitFor("the new zone", 5000, () -> radio.text(R.id.textViewZone).equals("Zone South"));
		assertEquals("South Ch1", radio.text(R.id.textViewChannel));

		// The channel picker lists only the channels of the picked zone.
		assertEquals(Arrays.asList("South Ch1", "South Ch2"), Arrays.asList(radio.pick(radio.view(R.id.layoutSpinnerChannel), "South Ch2")));
		radio.awaitRequest("#30#104#100#100#2#2#7#");
		AppHost.waitFor("the new channel", 5000, () -> radio.text(R.id.textViewChannel).equals("South Ch2"));
	}

	@Test
	public void padRadioCallsAllGroupOrPrivateWithPttAndDeKeysAndRaisesEmergency() throws Exception {
		start(PadRadioActivity.class);
		assertEquals("Talkgroup One", radio.text(R.id.textViewCallType));
		// Without any choice the call targets Talkgroup One, whose requests carry 0.0.1.
		radio.call("#30#103#0.0.1#7#", "#30#113#0.0.1#7#");

		radio.click(R.id.buttonPrivateCall);
		assertEquals("Unit 101", radio.text(R.id.textViewCallType));
		radio.call("#30#102#0.0.101#7#", "#30#112#0.0.101#7#");

		// All call hides the call-type picker, and its requests carry 0.0.-1 in place of a
		// contact.
		radio.click(R.id.buttonAllCall);
		assertEquals(View.INVISIBLE, radio.view(R.id.layoutSpinnerCallType).getVisibility());
		radio.call("#30#101#0.0.-1#7#", "#30#111#0.0.-1#7#");

		host.gateway.sendIncomingCall(102, 1, 0, 3);
		// The dekey button enabling marks the incoming call's arrival.
		AppHost.waitFor("the incoming call", 5000, () -> radio.enabled(R.id.buttonDKey));
		assertEquals("From Unit 102", radio.text(R.id.textViewMessageStatus));
		radio.click(R.id.buttonDKey);
		assertEquals("Dekey", radio.text(R.id.textViewMessageStatus));
		radio.awaitRequest("#30#160#7#");
		AppHost.waitFor("the call to end", 10000, () -> radio.enabled(R.id.buttonPTT));

		radio.emergencyOnAndOff(R.id.textViewMessageStatus);
		radio.demoEmergencyOnAndOff(R.id.textViewMessageStatus);
	}

	@Test
	public void padRadioMadeAgainTakesNoBroadcastsWhenDestroyedAndStartsOnTheFirstTalkGroup() throws Exception {
		start(PadRadioActivity.class);
		radio.destroyAndBroadcastEmergency();
		// Built from the old screen's intent, with the tab screen as parent, as the tab screen
		// would host it.
		ActivityController<PadRadioActivity> again = Robolectric.buildActivity(PadRadioActivity.class, radio.screen.getIntent());
		shadowOf(again.get()).setParent(host.tabs.get());
		again.setup();
		assertEquals("Talkgroup One", ((TextView) again.get().findViewById(R.id.textViewCallType)).getText().toString());
		// The new screen also resets AppParams.crtContact to id 1 and contact type 2, matching
		// Talkgroup One.
		assertEquals(1, AppParams.crtContact.id);
		assertEquals(2, AppParams.crtContact.contactType);
	}

	@Test
	public void motoPadComboBoxesKeepTheirIconAndEntriesWhenListsComeAgain() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TitledComboBox<Zone> zones = new TitledComboBox<Zone>(activity);
		Zone north = new Zone();
		north.channelList.add(new Channel(1, 1, "North Ch1"));
		zones.setValues(new ArrayList<Zone>(Arrays.asList(north)));
		// Setting the same zone list twice must keep the channel_small icon.
		zones.setValues(new ArrayList<Zone>(Arrays.asList(north)));
		assertEquals(R.drawable.channel_small, shadowOf(((ImageView) zones.findViewById(R.id.imageViewCombo)).getDrawable()).getCreatedFromResId());

		TitledComboBox<Contact> contacts = new TitledComboBox<Contact>(activity);
		contacts.setValues(new ArrayList<Contact>(Arrays.asList(new Contact(101, "Unit 101", 1, 0, 0))));
		// After one contact and then two empty lists, the picker dialog must still show three
		// rows.
		contacts.setValues(new ArrayList<Contact>());
		contacts.setValues(new ArrayList<Contact>());
		contacts.findViewById(R.id.layoutCombo).performClick();
		assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
	}
}
