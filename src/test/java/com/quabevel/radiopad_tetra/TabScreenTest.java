package com.quabevel.radiopad_tetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import com.quabevel.lib.AppParams;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TabScreenTest {
	private final AppHost host = new AppHost();

	/** Each session starts in a fresh process on a device (the exit paths restart it). */
	@Before public void freshProcess() {
		AppParams.crtTab = AppParams.Tabs.radio;
		AppParams.inCall = false;
	}

	@After public void tearDown() { host.close(); }

	@Test
	public void sessionStartLoadsContactsRadioStatusAndTalkGroup() throws Exception {
		PadTabLayoutActivity screen = host.startSession();
		assertNotNull(host.gateway.awaitRequest("#26#1#", 5000));
		assertNotNull(host.gateway.awaitRequest("#30#99#7#", 5000));
		assertNotNull(host.gateway.awaitRequest("#30#104#", 5000));
		assertEquals(View.GONE, screen.findViewById(R.id.layoutLoading).getVisibility());
		assertEquals("Radio", screen.getTabHost().getCurrentTabTag());
		assertTrue(host.tab("Radio") instanceof PadTetraActivity);
	}

	/** The radio ID dialog that the first session start shows. */
	private AlertDialog radioIdDialog(String typed) {
		AppHost.waitFor("the radio ID dialog", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.app.getString(R.string.setRadioID), shadowOf(dialog).getMessage().toString());
		((EditText) shadowOf(dialog).getView()).setText(typed);
		return dialog;
	}

	@Test
	public void firstRunRadioIdOkStoresItLogsInAgainAndUpdatesTheIssi() throws Exception {
		host.startSession();
		AlertDialog dialog = radioIdDialog("205");
		host.gateway.clearRecords();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertEquals(205, host.prefs().getInt("radioId", 0));
		assertTrue(host.prefs().getBoolean("isRadioIDSet", false));
		String login = host.gateway.awaitRequest("#19#", 5000);
		assertNotNull(login);
		assertTrue(login, login.contains("&205#admin#"));
		TextView issi = host.tab("Radio").findViewById(R.id.textViewISSI);
		AppHost.waitFor("the ISSI label", 5000, () -> issi.getText().toString().equals("ISSI:205"));
	}

	@Test
	public void firstRunRadioIdCancelKeeps100() throws Exception {
		host.startSession();
		radioIdDialog("205").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		assertEquals(100, host.prefs().getInt("radioId", 0));
		assertEquals(100, AppParams.RADIOID);
		// the next start does not ask again, nor reset the settings to their defaults
		assertTrue(host.prefs().getBoolean("isRadioIDSet", false));
	}

	private static void menuKey(Activity tab) {
		tab.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		AppHost.idle();
	}

	@Test
	public void menuTogglesSwitchesTabsAndShowsAbout() throws Exception {
		PadTabLayoutActivity screen = host.startSession();
		View menu = screen.findViewById(R.id.relativeLayoutMenu), bar = screen.findViewById(R.id.layoutMenu_vNew);
		View toggle = screen.findViewById(R.id.layoutSlideMenu);
		assertTrue(menu.isShown() && bar.isShown());

		// the slide toggle hides and shows the menu bar
		toggle.performClick();
		assertEquals(View.GONE, bar.getVisibility());
		toggle.performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());

		// each menu button switches to its tab, marks it alone and hides the menu; the menu key
		// shows the menu again (every tab hands it on alike; the Recordings and Setup tabs' own
		// activities are left to their tests)
		String[] tags = { "Text", "Recordings", "Setup", "Radio" };
		int[] buttons = { R.id.rlMessage, R.id.rlRecordings, R.id.rlSettings, R.id.rlRadio };
		Activity tab = null;
		for (int i = 0; i < tags.length; i++) {
			screen.findViewById(buttons[i]).performClick();
			if (i == 0 || i == 3) tab = host.showCurrentTab();
			assertEquals(tags[i], screen.getTabHost().getCurrentTabTag());
			for (int button : buttons)
				assertEquals(button == buttons[i], screen.findViewById(button).isSelected());
			assertFalse(menu.isShown());
			menuKey(tab);
			assertTrue(menu.isShown());
		}

		// the menu key hides it too; Back hides it before it asks to log out or exit
		menuKey(tab);
		assertFalse(menu.isShown());
		menuKey(tab);
		ShadowAlertDialog.reset();
		tab.onBackPressed();
		assertFalse(menu.isShown());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		tab.onBackPressed();
		assertEquals(host.app.getString(R.string.exit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// the logo opens the About dialog
		screen.findViewById(R.id.rlAbout).performClick();
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals(host.app.getString(R.string.app_name_radiopad_tetra), ((TextView) about.findViewById(R.id.textTitle)).getText().toString());
	}

	/**
	 * Has the gateway send a text and waits until the new-message banner is laid out; from then the
	 * screen's frames are held, so the banner stays at the start of its fade until releaseFrames().
	 */
	private void sendTextAndHoldBanner(View banner, long radioID, String text) {
		boolean[] armed = { true };
		ViewTreeObserver.OnGlobalLayoutListener hold = () -> {
			if (armed[0] && banner.getVisibility() == View.VISIBLE) {
				armed[0] = false;
				ShadowChoreographer.setPaused(true);
			}
		};
		banner.getViewTreeObserver().addOnGlobalLayoutListener(hold);
		assertTrue(host.gateway.sendIncomingText(radioID, text) > 0);
		AppHost.waitFor("the new-message banner", 10000, () -> !armed[0]);
		banner.getViewTreeObserver().removeOnGlobalLayoutListener(hold);
		assertEquals(View.VISIBLE, banner.getVisibility());
	}

	/** Lets the held frames run: the banner's fade runs out and the main looper's queue goes on. */
	private static void releaseFrames() {
		ShadowChoreographer.setPaused(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	@Test
	public void newTextOnAnotherTabShowsBannerAndNotificationThatOpenTheConversation() throws Exception {
		PadTabLayoutActivity screen = host.startSession();
		AppHost.waitFor("the contacts", 10000, () -> !AppParams.listContacts.isEmpty());
		View text = screen.findViewById(R.id.rlMessage), banner = screen.findViewById(R.id.layoutNewMessage);
		text.performClick();
		PadMessagesActivity textTab = (PadMessagesActivity) host.showCurrentTab();
		menuKey(textTab);
		screen.findViewById(R.id.rlRadio).performClick();
		host.showCurrentTab();

		sendTextAndHoldBanner(banner, 102, "Gate 4 is open");
		assertEquals(host.app.getString(R.string.from) + ": Unit 102", ((TextView) screen.findViewById(R.id.textViewNMFrom)).getText().toString());
		assertTrue(((TextView) screen.findViewById(R.id.textViewNMMessage)).getText().toString().endsWith(" Gate 4 is open"));
		releaseFrames();
		assertEquals(View.GONE, banner.getVisibility());

		NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(R.drawable.message);
		assertEquals(0x7f060001, R.raw.new_sms);
		assertEquals("android.resource://" + host.app.getPackageName() + "/" + R.raw.new_sms, notification.sound.toString());
		assertEquals(host.app.getPackageName() + ":raw/new_sms",
				host.app.getResources().getResourceName(Integer.parseInt(notification.sound.getLastPathSegment())));

		// a tap on the notification
		Robolectric.buildActivity(NotificationActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).create();
		AppHost.idle();
		assertEquals("Text", screen.getTabHost().getCurrentTabTag());
		host.showCurrentTab();
		assertEquals(102, textTab.selectedRadioID);
		assertTrue(text.isSelected());
		assertNull(shadowOf(manager).getNotification(R.drawable.message));

		// a tap on the banner
		menuKey(textTab);
		screen.findViewById(R.id.rlRadio).performClick();
		host.showCurrentTab();
		sendTextAndHoldBanner(banner, 101, "Back at base");
		banner.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
		releaseFrames();
		assertEquals("Text", screen.getTabHost().getCurrentTabTag());
		host.showCurrentTab();
		assertEquals(101, textTab.selectedRadioID);
	}

	@Test
	public void keepAlivePingsEvery3sAndALostPongDropsTheConnection() throws Exception {
		PadTabLayoutActivity screen = host.startSession();
		host.gateway.clearRecords();
		host.gateway.answerPings(false); // as if hung: the pings go on, the pongs stop
		assertNotNull(host.gateway.awaitRequest("#91#", 8000)); // the first one 5 s after the screen starts
		assertNotNull(host.gateway.awaitRequest("#91#", 5000));

		// the screen closes the connection, which logs out
		AppHost.waitFor("the connection to drop", 15000, () -> shadowOf(screen).getResultIntent() != null);
		assertEquals("Ping-Pong lost! Recreating connection", ShadowToast.getTextOfLatestToast());
		assertEquals(AppParams.ActivityResult.tcpDown, shadowOf(screen).getResultIntent().getSerializableExtra("result"));
		assertTrue(shadowOf(host.app).getUnboundServiceConnections().contains(screen.serviceConnection));
	}

	@Test
	public void inACallTheMenuIsLockedAndLogoutEndsTheCallBeforeTheExit() throws Exception {
		PadTabLayoutActivity screen = host.startSession();
		PadTetraActivity radio = host.tab("Radio");
		radio.findViewById(R.id.buttonPTT).performClick();
		AppHost.waitFor("the call", 10000, () -> AppParams.inCall);
		// the menu buttons are locked during the call
		for (int id : new int[] { R.id.rlMessage, R.id.rlRadio, R.id.rlRecordings, R.id.rlSettings })
			assertFalse(screen.findViewById(id).isEnabled());

		// Back hides the menu, then asks: Logout
		radio.onBackPressed();
		radio.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.app.getString(R.string.exit), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		boolean exited = false;
		try {
			AppHost.idle();
		} catch (AppHost.ExitCalled e) {
			exited = true;
		}
		assertTrue(exited);
		Object result = shadowOf(screen).getResultIntent().getSerializableExtra("result");
		host.service.get().getTCPConnection().closeSocket(); // the process ends at the exit
		assertEquals(AppParams.ActivityResult.logout, result);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
		assertNotNull(host.gateway.awaitRequest("#30#113#0.0." + AppParams.CallDestId + "#", 3000));
		assertTrue(shadowOf(host.app).getUnboundServiceConnections().contains(screen.serviceConnection));
	}
}
