/*
 * Tests the Text tab against the test gateway. It covers the conversation list built from the
 * gateway's texts, opening a conversation, asking for older messages on scroll, starting a
 * conversation from a contact or from a dialled number, incoming texts and the barcode scanner.
 * The static helpers are shared with TextSendTest. openTextTab starts a session, presses the Text
 * menu button and waits until three conversations are listed with Unit 103 first, so every test
 * starts from the same list. Rows are read by asking the grid's adapter for a view, not from the
 * laid-out children.
 */
package com.quabevel.radiopad_tetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.citizen.jpos.printer.ESCPOSPrinter;
import com.quabevel.lib.AppParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TextTabTest {
	private final AppHost host = new AppHost();

	@Before public void setUp() { resetAppState(); }

	/** The app keeps its session in statics, which outlive a test in this sandbox. */
	public static void resetAppState() {
		AppParams.hashTextMessagesByRadioID.clear();
		AppParams.hashNotAckMsg.clear();
		AppParams.listContacts.clear();
		AppParams.crtTab = AppParams.Tabs.radio;
		// This is the stub printer's record of every print call in the process, cleared so that
		// print checks see only this test's calls.
		ESCPOSPrinter.printed.clear();
	}

	@After public void tearDown() { host.close(); }

	/** Session start, then the Text menu button, as the dispatcher opens the Text tab; waits for the conversations. */
	public static PadMessagesActivity openTextTab(AppHost host) throws Exception {
		PadTabLayoutActivity screen = host.startSession();
		screen.findViewById(R.id.rlMessage).performClick();
		PadMessagesActivity text = (PadMessagesActivity) host.showCurrentTab();
		// Both conditions are waited for, so a test never starts from a list that is only partly
		// loaded or not yet in order.
		AppHost.waitFor("the conversations", 30000, () -> grid(text).getCount() == 3
				&& row(text, 0, R.id.textViewContact).equals("Unit 103 :"));
		return text;
	}

	static GridView grid(PadMessagesActivity text) {
		return (GridView) text.findViewById(1); // the activity renumbers its grid
	}

	static View rowView(PadMessagesActivity text, int position) {
		GridView grid = grid(text);
		// Passing null as the view to reuse asks the adapter for a new row view, built from its
		// data at the time of the call. Each call may return a different object.
		return grid.getAdapter().getView(position, null, grid);
	}

	static String row(PadMessagesActivity text, int position, int viewId) {
		return ((TextView) rowView(text, position).findViewById(viewId)).getText().toString();
	}

	static String shown(Activity activity, int viewId) {
		return ((TextView) activity.findViewById(viewId)).getText().toString();
	}

	/** Taps the conversation row of the list, as the dispatcher does. */
	public static void tapRow(PadMessagesActivity text, int position) {
		GridView grid = grid(text);
		// performItemClick calls the grid's item-click listener directly with id 0. idle() then
		// runs the work that the click posts.
		grid.performItemClick(rowView(text, position), position, 0);
		AppHost.idle();
	}

	@Test
	public void conversationListGroupsTheGatewayTextsByRadioNewestFirst() throws Exception {
		PadMessagesActivity text = openTextTab(host);
		// The list request is expected to have been sent while openTextTab waited, so a short wait
		// is enough.
		assertNotNull(host.gateway.awaitRequest("#25#7#0#", 1000));
		assertEquals("Patrol complete", row(text, 0, R.id.textViewLastMsg));
		assertEquals("Unit 102 :", row(text, 1, R.id.textViewContact));
		assertEquals("Unit 101 :", row(text, 2, R.id.textViewContact));
		assertEquals("Copy that, stand by", row(text, 2, R.id.textViewLastMsg));
		// The last date is three word characters, a dash, two digits, a space and a two-digit hour
		// and minute.
		assertTrue(row(text, 2, R.id.textViewLastDate).matches("\\w{3}-\\d\\d \\d\\d:\\d\\d"));
	}

	@Test
	public void tappingAConversationShowsItsMessagesOldestFirstWithTheCount() throws Exception {
		PadMessagesActivity text = openTextTab(host);
		tapRow(text, 2);
		assertEquals("Unit 101", shown(text, R.id.textViewSelectedContact));
		// Unit 101 holds two messages, one received and one sent, and they are listed oldest
		// first.
		assertEquals("[2]", shown(text, R.id.textViewCount));
		assertEquals(View.VISIBLE, text.findViewById(R.id.layoutSendMsg).getVisibility());
		View first = rowView(text, 0), second = rowView(text, 1);
		assertEquals(View.VISIBLE, first.findViewById(R.id.layoutReceived).getVisibility());
		assertEquals("Unit 101 on scene", ((TextView) first.findViewById(R.id.textViewReceivedMsg)).getText().toString());
		assertEquals(View.VISIBLE, second.findViewById(R.id.layoutSend).getVisibility());
		assertEquals("Copy that, stand by", ((TextView) second.findViewById(R.id.textViewSendMsg)).getText().toString());
	}

	@Test
	public void scrollingAConversationToTheTopAsksForOlderMessages() throws Exception {
		PadMessagesActivity text = openTextTab(host);
		tapRow(text, 2);
		GridView grid = grid(text);
		AbsListView.OnScrollListener listener = shadowOf(grid).getOnScrollListener();
		// The scroll listener is called directly: first with row 0 as the first visible of 2, then
		// with the idle state. This matches a scroll that reaches the top and stops.
		listener.onScroll(grid, 0, 2, grid.getCount());
		listener.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertNotNull(host.gateway.awaitRequest("#25#7#101#2#20#", 15000));
		assertEquals(text.getString(R.string.moreTextMessages), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addButtonOpensAPrivateContactOrAManuallyDialledConversation() throws Exception {
		PadMessagesActivity text = openTextTab(host);
		text.findViewById(R.id.imageButtonAdd).performClick();
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		ShadowAlertDialog shadowPick = shadowOf(pick);
		// The picker lists the three contacts and then the manual-dial entry, so index 2 is Unit
		// 103 and index 3 opens the dial pad.
		assertEquals(4, shadowPick.getAdapter().getCount());
		assertEquals("Unit 103", shadowPick.getAdapter().getItem(2));
		assertEquals(text.getString(R.string.manualDial), shadowPick.getAdapter().getItem(3));
		shadowPick.clickOnItem(2);
		AppHost.idle();
		assertEquals("Unit 103", shown(text, R.id.textViewSelectedContact));
		assertEquals("[1]", shown(text, R.id.textViewCount));
		// a conversation holding one message asks for its first page
		assertNotNull(host.gateway.awaitRequest("#25#7#103#0#20#", 15000));

		// Back returns to the conversation list, so the second Add starts from the same state as
		// the first.
		text.findViewById(R.id.imageButtonBack).performClick();
		text.findViewById(R.id.imageButtonAdd).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		AppHost.idle();
		Dialog dial = ShadowDialog.getLatestDialog();
		// Digits 1, 0 and 5 then OK dial "105". This number has no stored messages, so the
		// conversation opens with a count of [0] but with the send layout shown.
		dial.findViewById(R.id.btn_one).performClick();
		dial.findViewById(R.id.btn_zero).performClick();
		dial.findViewById(R.id.btn_five).performClick();
		dial.findViewById(R.id.btn_ok).performClick();
		AppHost.idle();
		assertEquals("105", shown(text, R.id.textViewSelectedContact));
		assertEquals("[0]", shown(text, R.id.textViewCount));
		assertEquals(View.VISIBLE, text.findViewById(R.id.layoutSendMsg).getVisibility());
	}

	@Test
	public void receivedTextJoinsItsConversationAndTheOpenConversationRedraws() throws Exception {
		PadMessagesActivity text = openTextTab(host);
		tapRow(text, 2);
		// The text is sent as received from Unit 101 while its conversation is open.
		assertTrue(host.gateway.sendIncomingText(101, "p Meet at gate 4") > 0);
		// The open conversation grows from two rows to three. The new-message popup on the tab
		// host activity names Unit 101.
		AppHost.waitFor("the received text and its popup", 15000, () -> grid(text).getCount() == 3
				&& shown(host.tabs.get(), R.id.textViewNMFrom).endsWith("Unit 101"));
		assertEquals("[3]", shown(text, R.id.textViewCount));
		// Messages are listed oldest first, so the received text is the last row.
		View received = rowView(text, 2);
		assertEquals(View.VISIBLE, received.findViewById(R.id.layoutReceived).getVisibility());
		assertEquals("p Meet at gate 4", ((TextView) received.findViewById(R.id.textViewReceivedMsg)).getText().toString());
		// with the printer setting off, a print command is only a text
		assertTrue(ESCPOSPrinter.printed.isEmpty());

		// Back shows the list again, newest first, so Unit 101 moves up to row 0.
		text.findViewById(R.id.imageButtonBack).performClick();
		assertEquals("p Meet at gate 4", row(text, 0, R.id.textViewLastMsg));
		assertEquals("Unit 101 :", row(text, 0, R.id.textViewContact));
	}

	@Test
	public void barcodeButtonStartsTheScannerAndTheResultLandsInTheTextField() throws Exception {
		PadMessagesActivity text = openTextTab(host);
		tapRow(text, 2);
		EditText field = (EditText) text.findViewById(R.id.editTextMsg);
		field.setText("Item ");
		text.findViewById(R.id.imageBarcode).performClick();
		// The scan is started through the tab host activity, so the request is read from it. Its
		// request code is then handed to the Text tab's onActivityResult, as the host would
		// forward it.
		ShadowActivity.IntentForResult scan = shadowOf(host.tabs.get()).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
		text.onActivityResult(scan.requestCode, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4006381333931"));
		// The scanned code is appended to the text already in the field.
		assertEquals("Item 4006381333931", field.getText().toString());
	}
}
