/*
 * Tests sending a text from an open conversation against a test gateway: the sending dialog, the
 * request frame, the acknowledgements that mark the message sent and then delivered, and the
 * timeout that swaps the sending dialog for an error. Each test starts the gateway with an
 * acknowledgement mode string, then send() opens the Text tab through the TextTabTest helpers,
 * taps the Unit 101 row and presses Send. AppHost.runFor and AppHost.waitFor advance the clock
 * that the send timeouts run on.
 */
package com.quabevel.radiopad_tetra;

import static com.quabevel.radiopad_tetra.TextTabTest.grid;
import static com.quabevel.radiopad_tetra.TextTabTest.openTextTab;
import static com.quabevel.radiopad_tetra.TextTabTest.rowView;
import static com.quabevel.radiopad_tetra.TextTabTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TextSendTest {
	private final AppHost host = new AppHost();

	/**
	 * The conversations, unacknowledged messages and contacts live in statics that TextTabTest
	 * also fills, so they are cleared before every test.
	 */
	@Before public void resetAppState() { TextTabTest.resetAppState(); }

	@After public void tearDown() { host.close(); }

	private static String dialogText(Dialog dialog, int viewId) {
		return ((TextView) dialog.findViewById(viewId)).getText().toString();
	}

	/** Opens the conversation with Unit 101 and sends a text from it. */
	private PadMessagesActivity send(String message) throws Exception {
		PadMessagesActivity text = openTextTab(host);
		// Row 2 is Unit 101, the oldest of the three conversations that openTextTab waits for.
		tapRow(text, 2);
		((EditText) text.findViewById(R.id.editTextMsg)).setText(message);
		text.findViewById(R.id.imageButtonSend).performClick();
		return text;
	}

	/**
	 * The argument to startGateway sets how the gateway acknowledges texts: here with sequence IDs
	 * above 127, and "off" in the later tests, so that no acknowledgement comes.
	 */
	@Test
	public void sentTextIsMarkedSentOnTheAckAndDeliveredOnTheSecondAck() throws Exception {
		// a gateway that has carried a few hundred texts gives tmSeqIDs above 127
		host.startGateway("smsack 300");
		PadMessagesActivity text = send("On my way");
		Dialog sending = ShadowDialog.getLatestDialog();
		assertEquals(text.getString(R.string.messagesending), dialogText(sending, R.id.textView1));
		assertNotNull(host.gateway.awaitRequest("#24#7#101#On my way#", 15000));
		// Only the first recorded frame that holds "#24#" is checked. Its third '#'-separated
		// field must be 101, a dot and digits.
		String frame = host.gateway.receivedFrames().stream().filter(f -> f.contains("#24#")).findFirst().get();
		assertTrue(frame.split("#")[2].matches("101\\.\\d+")); // seq radioID.time

		// The conversation held two messages before the send, so a third row means the sent one
		// was added when the first acknowledgement came.
		AppHost.waitFor("the sent ack", 15000, () -> grid(text).getCount() == 3);
		assertFalse(sending.isShowing());
		assertEquals("On my way", ((TextView) rowView(text, 2).findViewById(R.id.textViewSendMsg)).getText().toString());
		// The second acknowledgement hides both the acknowledgement image and the not-acknowledged
		// label.
		AppHost.waitFor("the delivered ack", 15000,
				() -> rowView(text, 2).findViewById(R.id.imageAck).getVisibility() == View.INVISIBLE);
		assertEquals(View.INVISIBLE, rowView(text, 2).findViewById(R.id.textViewNotACK).getVisibility());
	}

	@Test
	public void noAckWithinFifteenSecondsShowsTheSendError() throws Exception {
		host.startGateway("smsack off");
		PadMessagesActivity text = send("Anyone there");
		Dialog sending = ShadowDialog.getLatestDialog();
		// After 12 s the dialog must still show, and it must close within the next 8 s, so the
		// error comes between 12 s and 20 s after the send.
		AppHost.runFor(12000);
		assertTrue(sending.isShowing());
		AppHost.waitFor("the send error", 8000, () -> !sending.isShowing());
		Dialog error = ShadowDialog.getLatestDialog();
		assertTrue(error.isShowing());
		assertEquals(text.getString(R.string.senderror), dialogText(error, R.id.textTitle));
		assertEquals(text.getString(R.string.errorsending), dialogText(error, R.id.text));
	}

	@Test
	public void aSendAfterACancelledOneWaitsItsOwnFifteenSeconds() throws Exception {
		host.startGateway("smsack off");
		PadMessagesActivity text = send("Anyone there");
		ShadowDialog.getLatestDialog().cancel(); // Back closes the sending dialog
		AppHost.runFor(5000);
		text.findViewById(R.id.imageButtonSend).performClick();
		Dialog sending = ShadowDialog.getLatestDialog();
		// The second send came about 5 s after the first, so now 17 s have passed since the first
		// send but only 12 s since the second. A timeout shared between sends would have closed
		// this dialog already.
		AppHost.runFor(12000); // the first send's fifteen seconds are over
		assertTrue(sending.isShowing());
	}
}
