/*
 * Drives LoginActivity under Robolectric against a gateway that AppHost starts. It covers the
 * connection overlay, each login outcome, remembered credentials, the server address and language
 * dialogs, and exit. Each test owns an AppHost, which tearDown closes. Most tests start the
 * gateway first and take their screen from host.startConnectedLogin, so the form is already
 * usable. Gateway traffic is checked by matching substrings of received and sent frames. Waits
 * poll a condition through AppHost.waitFor, with a description and a timeout in milliseconds.
 */
package com.quabevel.radiopad_tetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.quabevel.adapters.LanguageSpinnerAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/** The login screen's jobs, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	/**
	 * One host per test instance; tearDown closes it after every test, passing or failing.
	 */
	private final AppHost host = new AppHost();

	@After public void tearDown() { host.close(); }

	/**
	 * Sets both fields before clicking, so the click handler reads the typed values; an empty
	 * string is set as is, which the empty-fields test relies on.
	 */
	private static void submit(LoginActivity login, String user, String password) {
		((EditText) login.findViewById(R.id.etUsername)).setText(user);
		((EditText) login.findViewById(R.id.etPassword)).setText(password);
		login.findViewById(R.id.btLogin).performClick();
	}

	/**
	 * Reads a TextView of the most recently shown dialog; it throws if that dialog has no view
	 * with the id, so callers that may see another dialog check findViewById first.
	 */
	private static String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	/**
	 * Gives the resource id the ImageView's current drawable was created from, so a flag can be
	 * compared with an R.drawable constant.
	 */
	private static int flag(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void connectShowsTheOverlayUntilTheLinkIsUpAndPingsArePonged() throws Exception {
		// The screen starts with no gateway running; half a second later the overlay must still
		// show and the fields and button stay disabled.
		LoginActivity login = host.startLogin();
		AppHost.runFor(500);
		assertEquals(View.VISIBLE, login.findViewById(R.id.layoutTCP).getVisibility());
		assertFalse(login.findViewById(R.id.etUsername).isEnabled());
		assertFalse(login.findViewById(R.id.etPassword).isEnabled());
		assertFalse(login.findViewById(R.id.btLogin).isEnabled());

		// The gateway comes up only now, so the wait shows the screen connects late, then hides
		// the overlay as INVISIBLE and enables the form and the remember box.
		host.startGateway();
		AppHost.waitFor("the link to come up", 15000, () -> login.findViewById(R.id.btLogin).isEnabled());
		assertEquals(View.INVISIBLE, login.findViewById(R.id.layoutTCP).getVisibility());
		assertTrue(login.findViewById(R.id.etUsername).isEnabled());
		assertTrue(login.findViewById(R.id.etPassword).isEnabled());
		assertTrue(login.findViewById(R.id.checkBoxSaveDefault).isEnabled());

		// Once linked, the gateway must first receive a frame containing #91#, then send one
		// containing #92#.
		assertNotNull(host.gateway.awaitRequest("#91#", 10000));
		AppHost.waitFor("the pong", 5000, () -> host.gateway.sent().stream().anyMatch(f -> f.contains("#92#")));
	}

	@Test
	public void logInStartsTheTabScreenWithTheUser() throws Exception {
		host.startGateway();
		LoginActivity login = host.startConnectedLogin();
		submit(login, AppHost.USER, AppHost.PASSWORD);
		// The #19# frame must carry the user and the MD5 hex of the password between separators,
		// not the password itself.
		String request = host.gateway.awaitRequest("#19#", 5000);
		assertTrue(request, request.contains("#" + AppHost.USER + "#" + LoginActivity.md5(AppHost.PASSWORD) + "#"));
		awaitTabScreen(login);
		// getNextStartedActivityForResult takes the recorded start, so the screen was started for
		// a result; its extras hold the user id, both credentials as typed and the firmware
		// string.
		Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(PadTabLayoutActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(7L, intent.getLongExtra("userID", 0));
		assertEquals(AppHost.USER, intent.getStringExtra("username"));
		assertEquals(AppHost.PASSWORD, intent.getStringExtra("password"));
		assertEquals("2.3.1", intent.getStringExtra("firmware"));
		assertNull("the no-reply timer is stopped", login.timerLogin);
	}

	@Test
	public void wrongPasswordShowsInvalidUser() throws Exception {
		host.startGateway();
		LoginActivity login = host.startConnectedLogin();
		submit(login, AppHost.USER, "wrong");
		String expected = login.getString(R.string.invalidUser);
		// Waits on the text of the latest toast, compared with the localized string, because the
		// reply arrives after an unknown delay.
		AppHost.waitFor("the toast", 15000, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
		// peekNextStartedActivityForResult leaves the record in place and is null here, so no tab
		// screen was started.
		assertNull(shadowOf(login).peekNextStartedActivityForResult());
	}

	@Test
	public void userLoggedInElsewhereShowsAlreadyLoggedIn() throws Exception {
		host.startGateway();
		LoginActivity login = host.startConnectedLogin();
		// This user and password are ones the gateway answers as already logged in.
		submit(login, "busy", "busy123");
		String expected = login.getString(R.string.alreadyLoggedIn);
		AppHost.waitFor("the toast", 15000, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(login).peekNextStartedActivityForResult());
	}

	@Test
	public void otherFirmwareShowsTheFirmwareDialog() throws Exception {
		// The gateway is given "firmware 2.2.0", unlike the 2.3.1 the successful login carries, so
		// the login shows a dialog titled with the firmware string and starts nothing.
		host.startGateway("firmware 2.2.0");
		LoginActivity login = host.startConnectedLogin();
		submit(login, AppHost.USER, AppHost.PASSWORD);
		String title = login.getString(R.string.firmware);
		// textTitle is looked up before dialogText reads it, since the latest dialog may be one
		// without that view.
		AppHost.waitFor("the firmware dialog", 15000, () -> ShadowDialog.getLatestDialog().findViewById(R.id.textTitle) != null
				&& title.equals(dialogText(R.id.textTitle)));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(dialogText(R.id.text), dialogText(R.id.text).contains("2.2.0"));
		assertNull(shadowOf(login).peekNextStartedActivityForResult());
	}

	@Test
	public void emptyFieldsShowThePasswordDialogAndSendNothing() throws Exception {
		host.startGateway();
		LoginActivity login = host.startConnectedLogin();
		// An empty password is refused on the main thread: after idle, the dialog already shows
		// the connectionError title and the userPassError text.
		submit(login, AppHost.USER, "");
		AppHost.idle();
		assertEquals(login.getString(R.string.connectionError), dialogText(R.id.textTitle));
		assertEquals(login.getString(R.string.userPassError), dialogText(R.id.text));
		submit(login, "", AppHost.PASSWORD);
		// awaitRequest gives null on timeout, so an empty user name must produce no #19# frame
		// within one second.
		assertNull(host.gateway.awaitRequest("#19#", 1000));
	}

	/** A later start of the login screen, in the same host, once it is connected. */
	private static LoginActivity nextStart() {
		// setup runs the activity through resume in the same host, so it reads the preferences the
		// earlier screen saved.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		AppHost.waitFor("the login screen to connect", 15000, () -> login.findViewById(R.id.btLogin).isEnabled());
		return login;
	}

	private static void awaitTabScreen(LoginActivity login) {
		// Peeks rather than takes, so a caller can still read the recorded start afterwards.
		AppHost.waitFor("the tab screen", 15000, () -> shadowOf(login).peekNextStartedActivityForResult() != null);
	}

	@Test
	public void rememberMeSavesOrClearsTheUserForTheNextStart() throws Exception {
		host.startGateway();
		LoginActivity login = host.startConnectedLogin();
		((CheckBox) login.findViewById(R.id.checkBoxSaveDefault)).setChecked(true);
		submit(login, AppHost.USER, AppHost.PASSWORD);
		// The stores are read right after the click, so they are written on the main thread before
		// the gateway answers; "default" holds the gateway address joined to 13570 with #.
		SharedPreferences prefs = host.prefs();
		assertEquals(AppHost.USER, prefs.getString("username", null));
		assertEquals(AppHost.PASSWORD, prefs.getString("password", null));
		assertEquals(AppHost.GATEWAY_IP + "#13570", prefs.getString("default", null));
		awaitTabScreen(login);

		// The next screen fills both fields and ticks the box from the stored values.
		LoginActivity next = nextStart();
		assertEquals(AppHost.USER, ((EditText) next.findViewById(R.id.etUsername)).getText().toString());
		assertEquals(AppHost.PASSWORD, ((EditText) next.findViewById(R.id.etPassword)).getText().toString());
		CheckBox remember = (CheckBox) next.findViewById(R.id.checkBoxSaveDefault);
		assertTrue(remember.isChecked());
		// Unticked, a click with the prefilled fields overwrites the entries with "n/a" and "0#0"
		// instead of removing them.
		remember.setChecked(false);
		next.findViewById(R.id.btLogin).performClick();
		assertEquals("n/a", prefs.getString("username", null));
		assertEquals("n/a", prefs.getString("password", null));
		assertEquals("0#0", prefs.getString("default", null));
		awaitTabScreen(next);

		// A third start reads those markers as nothing saved: an empty user name and an unticked
		// box.
		LoginActivity third = nextStart();
		assertEquals("", ((EditText) third.findViewById(R.id.etUsername)).getText().toString());
		assertFalse(((CheckBox) third.findViewById(R.id.checkBoxSaveDefault)).isChecked());
	}

	@Test
	public void settingsIconSavesTheIpAndReconnectsThere() throws Exception {
		// The stored ip points where nothing listens, so the screen stays unconnected though the
		// gateway runs; after a second the overlay still shows.
		host.prefs().edit().putString("ip", "127.0.0.2").commit(); // nothing listens there
		host.startGateway();
		LoginActivity login = host.startLogin();
		AppHost.runFor(1000);
		assertEquals(View.VISIBLE, login.findViewById(R.id.layoutTCP).getVisibility());

		// The settings icon opens an AlertDialog whose view is an EditText prefilled with the
		// stored ip.
		login.findViewById(R.id.imageSettings).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) shadowOf(dialog).getView();
		assertEquals("127.0.0.2", input.getText().toString());
		input.setText(AppHost.GATEWAY_IP);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();

		// OK stores the typed address and reconnects there: the service's TCP connection targets
		// it and the gateway holds a control client.
		assertEquals(AppHost.GATEWAY_IP, host.prefs().getString("ip", null));
		AppHost.waitFor("the link to the new address", 15000, () -> login.findViewById(R.id.btLogin).isEnabled());
		assertEquals(View.INVISIBLE, login.findViewById(R.id.layoutTCP).getVisibility());
		assertEquals(AppHost.GATEWAY_IP, host.service.get().getTCPConnection().serverHostname);
		assertTrue(host.gateway.hasControlClient());
	}

	@Test
	public void flagPicksALanguageAndKeepsWhatWasTyped() throws Exception {
		host.startGateway();
		LoginActivity login = host.startConnectedLogin();
		((EditText) login.findViewById(R.id.etUsername)).setText(AppHost.USER);
		// Before any pick the flag shows English.
		assertEquals(R.drawable.en, flag((ImageView) login.findViewById(R.id.imageLanguage)));

		// The flag opens a list dialog backed by LanguageSpinnerAdapter with seven rows in the
		// order of flags; each row's icon and label must match the adapter's item at that index.
		login.findViewById(R.id.imageLanguage).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter adapter = dialog.getListView().getAdapter();
		assertTrue(adapter instanceof LanguageSpinnerAdapter);
		int[] flags = { R.drawable.ara, R.drawable.en, R.drawable.de, R.drawable.tr, R.drawable.ro, R.drawable.ru, R.drawable.es };
		assertEquals(flags.length, adapter.getCount());
		for (int i = 0; i < flags.length; i++) {
			View row = adapter.getView(i, null, dialog.getListView());
			assertEquals(flags[i], flag((ImageView) row.findViewById(R.id.icon)));
			assertEquals(adapter.getItem(i), ((TextView) row.findViewById(R.id.language)).getText().toString());
		}

		// Index 2 is German in that order; the pick sets both the default Locale and the
		// resources' configuration, swaps the flag and relabels the login button, and the typed
		// user name is kept.
		shadowOf(dialog).clickOnItem(2);
		AppHost.idle();
		assertEquals("de", Locale.getDefault().getLanguage());
		assertEquals("de", login.getResources().getConfiguration().locale.getLanguage());
		assertEquals(R.drawable.de, flag((ImageView) login.findViewById(R.id.imageLanguage)));
		assertEquals("Anmelden", ((TextView) login.findViewById(R.id.btLogin)).getText().toString());
		assertEquals(AppHost.USER, ((EditText) login.findViewById(R.id.etUsername)).getText().toString());
	}

	/** The login screen built again by a pick keeps one link check, which the login stops. */
	@Test
	public void aSessionAfterALanguagePickOutlivesThePingPongTimeout() throws Exception {
		host.startGateway();
		LoginActivity login = host.startConnectedLogin();
		login.findViewById(R.id.imageLanguage).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		AppHost.idle();
		// A login made after the pick must survive 30 seconds: exits stays unchanged and the
		// gateway keeps its control client.
		host.logIn(AppHost.USER, AppHost.PASSWORD);
		int exits = AppHost.exits.get();
		AppHost.runFor(30000);
		assertEquals(exits, AppHost.exits.get());
		assertTrue(host.gateway.hasControlClient());
	}

	@Test
	public void backAsksToExitAndYesExits() throws Exception {
		host.startGateway();
		LoginActivity login = host.startConnectedLogin();
		// Back does not close the screen; it shows a dialog whose message is the exit string.
		login.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(login.getString(R.string.exit), shadowOf(dialog).getMessage().toString());

		int exits = AppHost.exits.get();
		// Yes leads the next idle to throw AppHost.ExitCalled and raises exits by one; the screen
		// is then finishing and its tcp link is no longer alive.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertThrows(AppHost.ExitCalled.class, AppHost::idle);
		assertEquals(exits + 1, AppHost.exits.get());
		assertTrue(login.isFinishing());
		assertFalse(login.tcp.isAlive());
	}
}
