/*
 * Checks the Setup preference screen: the values and summaries it shows, how typed, chosen and
 * checked values are refused, saved or offered for saving, and that saved values and the language
 * are read on the next start. The helpers act as a user would, tapping the preference's row in the
 * ListView and pressing dialog buttons, then running pending work with AppHost.idle. A restart is
 * simulated in four steps: waiting for the app's exit count to rise, closing the old service's
 * socket, then building a second AppHost on the same gateway. tearDown closes that second host
 * before the first.
 */
package com.quabevel.radiopad_tetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.quabevel.lib.AppParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
	private final AppHost host = new AppHost();
	/**
	 * Stays null unless a test restarts the app through nextStart.
	 */
	private AppHost next;

	/** Each test starts the app afresh; on a device that is a new process, with AppParams anew. */
	@Before public void freshStart() { AppParams.crtTab = AppParams.Tabs.radio; }

	@After public void tearDown() {
		// The host of the second start, when a test made one, is closed before the first.
		if (next != null) next.close();
		host.close();
	}

	/** Opens the Setup tab the way the menu does. */
	private SetupActivity openSetup(AppHost host, PadTabLayoutActivity screen) {
		screen.findViewById(R.id.rlSettings).performClick();
		// Fails here if the menu click did not switch to the Setup tab.
		assertEquals("Setup", screen.getTabHost().getCurrentTabTag());
		return (SetupActivity) host.showCurrentTab();
	}

	@SuppressWarnings("deprecation")
	private static Preference pref(SetupActivity setup, String key) {
		// findPreference is deprecated on the activity, so the warning is suppressed in this
		// single helper.
		return setup.findPreference(key);
	}

	private static String summary(SetupActivity setup, String key) {
		// String.valueOf turns a missing summary into "null" rather than throwing.
		return String.valueOf(pref(setup, key).getSummary());
	}

	/** Taps the preference's row in the list. */
	private static void tap(SetupActivity setup, String key) {
		ListView list = setup.getListView();
		Preference preference = pref(setup, key);
		// Finds the row by identity, since the list's adapter items are the Preference objects
		// themselves.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == preference) {
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
				AppHost.idle();
				return;
			}
		// Reached only when the preference is absent from the shown list.
		throw new AssertionError(key + " is not in the list");
	}

	private static AlertDialog dialogOf(SetupActivity setup, String key) {
		// The dialog exists only once the tap has opened it; the assertion below fails otherwise.
		AlertDialog dialog = (AlertDialog) ((DialogPreference) pref(setup, key)).getDialog();
		assertTrue(key + " dialog shown", dialog != null && dialog.isShowing());
		return dialog;
	}

	/** Taps the preference, types the text in its dialog and taps OK. */
	private static void type(SetupActivity setup, String key, String text) {
		tap(setup, key);
		AlertDialog dialog = dialogOf(setup, key);
		((EditTextPreference) pref(setup, key)).getEditText().setText(text);
		// The text is set on the dialog's EditText before OK, so confirming hands that text to the
		// preference.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
	}

	/** Taps the list preference and the entry at the index in its dialog. */
	private static void choose(SetupActivity setup, String key, int index) {
		tap(setup, key);
		ListView entries = dialogOf(setup, key).getListView();
		// Taps the entry at the given position, with the same index passed as its id.
		entries.performItemClick(null, index, index);
		AppHost.idle();
	}

	private static boolean checked(SetupActivity setup, String key) {
		// Throws ClassCastException when the key is not a checkbox preference.
		return ((CheckBoxPreference) pref(setup, key)).isChecked();
	}

	private static void answer(String message, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(message, dialog != null && dialog.isShowing());
		// Checks that the latest dialog asks the expected question before its button is pressed.
		assertEquals(message, String.valueOf(shadowOf(dialog).getMessage()));
		dialog.getButton(button).performClick();
		AppHost.idle();
	}

	/** Answers the restart question with yes and waits for the exit it ends in. */
	private void restart(SetupActivity setup) {
		// The count is read before answering, so the wait below counts only the exit this restart
		// causes.
		int exits = AppHost.exits.get();
		answer(setup.getString(R.string.restart), DialogInterface.BUTTON_POSITIVE);
		// The tab screen shows its loading layout while the restart runs.
		assertEquals(View.VISIBLE, host.tabs.get().findViewById(R.id.layoutLoading).getVisibility());
		AppHost.waitFor("the restart", 10000, () -> AppHost.exits.get() > exits);
		// the process ends there, and its connection with it
		host.service.get().getTCPConnection().closeSocket();
	}

	/** The host of the next start of the app, after the restart, with the same gateway. */
	private AppHost nextStart() {
		// Resets the tab as @Before did for the first start.
		freshStart();
		next = new AppHost();
		// The next start uses the same gateway, so it connects to the same server with the same
		// records.
		next.gateway = host.gateway;
		return next;
	}

	/** The first start of the app: its welcome dialog asks for the radio ID; OK keeps 100. */
	private PadTabLayoutActivity firstStart() throws Exception {
		PadTabLayoutActivity screen = host.startSession();
		String welcome = screen.getString(R.string.setRadioID);
		// Polls until the latest alert asks for the radio ID, since the question appears only
		// after the session has started.
		AppHost.waitFor("the radio ID question", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& welcome.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		return screen;
	}

	@Test
	public void openShowsEveryValueAndSummary() throws Exception {
		SetupActivity setup = openSetup(host, host.startSession());
		// Most summaries are the value, " - " and a description; the port shows only its value and
		// cannot be edited.
		assertEquals("127.0.0.1 - " + setup.getString(R.string.pref_summary_server_ip), summary(setup, "ip"));
		assertEquals("13570", summary(setup, "port"));
		assertFalse(pref(setup, "port").isEnabled());
		assertEquals("100 - " + setup.getString(R.string.pref_summary_radio_id), summary(setup, "radioId"));
		assertEquals("300 - " + setup.getString(R.string.pref_summary_motionlessTime), summary(setup, "motionlessTime"));
		assertEquals("25 - " + setup.getString(R.string.pref_summary_mandownThreshold), summary(setup, "mandownThreshold"));
		assertEquals("20 - " + setup.getString(R.string.pref_summary_update_size), summary(setup, "updateSize"));
		// Stream and language show only the chosen name.
		assertEquals("MUSIC", summary(setup, "stream"));
		assertEquals("English", summary(setup, "language"));
		assertEquals(setup.getString(R.string.pref_summary_reset), summary(setup, "reset"));
		assertEquals(setup.getString(R.string.pref_summary_notifications), summary(setup, "notifications"));
		assertEquals(setup.getString(R.string.pref_summary_tether_sound), summary(setup, "tether"));
		// Notifications is the only checkbox on at first.
		assertTrue(checked(setup, "notifications"));
		assertFalse(checked(setup, "printer") || checked(setup, "mandown") || checked(setup, "motionless")
				|| checked(setup, "tether") || checked(setup, "externalMic"));
		assertEquals("300", ((EditTextPreference) pref(setup, "motionlessTime")).getText());
		assertEquals(View.VISIBLE, setup.findViewById(R.id.btn_save).getVisibility());
	}

	@Test
	public void aClearedNumberFieldIsRefusedAndKeepsItsValue() throws Exception {
		SetupActivity setup = openSetup(host, host.startSession());
		// Both number fields get an empty text; each refuses it, and motionlessTime keeps its text
		// while mandownThreshold keeps its summary.
		type(setup, "motionlessTime", "");
		type(setup, "mandownThreshold", "");
		assertEquals("300", ((EditTextPreference) pref(setup, "motionlessTime")).getText());
		assertEquals("25 - " + setup.getString(R.string.pref_summary_mandownThreshold), summary(setup, "mandownThreshold"));
	}

	@Test
	public void changedValuesAreOfferedForSavingOnLeaving() throws Exception {
		PadTabLayoutActivity screen = host.startSession();
		SetupActivity setup = openSetup(host, screen);
		type(setup, "ip", "localhost");
		assertEquals("localhost - " + setup.getString(R.string.pref_summary_server_ip), summary(setup, "ip"));
		// Tether and externalMic exclude each other: checking one unchecks the other.
		tap(setup, "tether");
		assertTrue(checked(setup, "tether"));
		tap(setup, "externalMic");
		assertTrue(checked(setup, "externalMic"));
		assertFalse(checked(setup, "tether"));
		tap(setup, "tether");
		assertFalse(checked(setup, "externalMic"));

		// Leaving Setup for Radio with changed values asks whether to save them.
		screen.findViewById(R.id.rlRadio).performClick();
		host.showCurrentTab();
		answer(setup.getString(R.string.saveQuestion), DialogInterface.BUTTON_POSITIVE);
		// Yes writes the values to the app's preferences, and the restart question follows.
		assertEquals("localhost", host.prefs().getString("ip", null));
		assertTrue(host.prefs().getBoolean("tether", false));
		assertFalse(host.prefs().getBoolean("externalMic", true));
		assertEquals(setup.getString(R.string.restart), String.valueOf(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}

	@Test
	public void aLanguageOnlyChangeIsOfferedForSavingOnLeaving() throws Exception {
		PadTabLayoutActivity screen = host.startSession();
		SetupActivity setup = openSetup(host, screen);
		// Entry 6 of the language list is stored as "es".
		choose(setup, "language", 6);
		screen.findViewById(R.id.rlRadio).performClick();
		host.showCurrentTab();
		answer(setup.getString(R.string.saveQuestion), DialogInterface.BUTTON_POSITIVE);
		assertEquals("es", host.prefs().getString("language", null));
	}

	@Test
	public void savedSettingsAreReadOnTheNextStart() throws Exception {
		SetupActivity setup = openSetup(host, firstStart());
		type(setup, "radioId", "4321");
		type(setup, "motionlessTime", "120");
		type(setup, "mandownThreshold", "40");
		// Entry 3 of updateSize is shown as 50.
		choose(setup, "updateSize", 3);
		// Entry 2 of stream is stored as "ALARM".
		choose(setup, "stream", 2);
		// Each tap flips a checkbox: printer, mandown and motionless go on, notifications goes
		// off.
		tap(setup, "printer");
		tap(setup, "notifications");
		tap(setup, "mandown");
		tap(setup, "motionless");
		assertEquals("50 - " + setup.getString(R.string.pref_summary_update_size), summary(setup, "updateSize"));

		setup.findViewById(R.id.btn_save).performClick();
		SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(setup);
		// Save writes to both the app's preferences and the default shared preferences, so both
		// stores are checked.
		for (SharedPreferences store : new SharedPreferences[] { host.prefs(), defaults }) {
			// The numbers are stored as ints, though they were typed as text.
			assertEquals(4321, store.getInt("radioId", 0));
			assertEquals(120, store.getInt("motionlessTime", 0));
			assertEquals(40, store.getInt("mandownThreshold", 0));
			assertEquals(50, store.getInt("updateSize", 0));
			assertEquals("ALARM", store.getString("stream", null));
			assertFalse(store.getBoolean("notifications", true));
		}
		restart(setup);

		PadTabLayoutActivity screen = nextStart().startSession();
		// The new session reads the saved values into the static AppParams fields.
		assertEquals(4321, AppParams.RADIOID);
		assertEquals(120, AppParams.MOTIONLESSTIME);
		assertEquals(40, AppParams.MANDOWNTHRESHOLD);
		assertEquals(50, AppParams.UPDATE_SIZE);
		assertEquals("ALARM", AppParams.STREAM);
		assertTrue(AppParams.PRINTER && AppParams.MANDOWN && AppParams.MOTIONLESS);
		assertFalse(AppParams.NOTIFICATIONS);
		// The Setup tab of the new host shows the saved values again.
		setup = openSetup(next, screen);
		assertEquals("4321 - " + setup.getString(R.string.pref_summary_radio_id), summary(setup, "radioId"));
		assertEquals("120 - " + setup.getString(R.string.pref_summary_motionlessTime), summary(setup, "motionlessTime"));
		assertEquals("40 - " + setup.getString(R.string.pref_summary_mandownThreshold), summary(setup, "mandownThreshold"));
		assertEquals("50 - " + setup.getString(R.string.pref_summary_update_size), summary(setup, "updateSize"));
		assertTrue(checked(setup, "printer") && checked(setup, "mandown") && checked(setup, "motionless"));
		assertFalse(checked(setup, "notifications"));
	}

	@Test
	public void resetSendsTheResetCommand() throws Exception {
		SetupActivity setup = openSetup(host, host.startSession());
		tap(setup, "reset");
		AlertDialog dialog = dialogOf(setup, "reset");
		// The reset dialog hides its edit field; only OK matters.
		assertEquals(View.GONE, ((EditTextPreference) pref(setup, "reset")).getEditText().getVisibility());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertEquals(setup.getString(R.string.resetSent), ShadowToast.getTextOfLatestToast());
		// OK shows the sent toast and sends the reset request, which this waits up to 5000 ms to
		// find.
		assertNotNull(host.gateway.awaitRequest("#30#98#7#", 5000));
	}

	@Test
	public void savedLanguageAppliesOnTheNextStart() throws Exception {
		SetupActivity setup = openSetup(host, host.startSession());
		// Entry 2 of the language list is shown as German.
		choose(setup, "language", 2);
		assertEquals("German", summary(setup, "language"));
		setup.findViewById(R.id.btn_save).performClick();
		restart(setup);

		LoginActivity login = nextStart().startLogin();
		// The saved language sets both the default locale and the login screen's resources.
		assertEquals("de", Locale.getDefault().getLanguage());
		assertEquals("de", login.getResources().getConfiguration().locale.getLanguage());
	}
}
