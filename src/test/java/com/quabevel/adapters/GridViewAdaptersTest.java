/*
 * Builds rows of the live, alert, messages and conversation adapters under Robolectric. It checks
 * the text, drawable resource and background each row shows. It also checks how the Boolean state
 * lists handed to the adapters change when rows are toggled. Drawables are compared by the
 * resource id Robolectric records for an image created from a resource. The last test recycles a
 * row into another position and checks that an update for an item reaches only a row still showing
 * that item.
 */
package com.quabevel.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabevel.lib.Alarm;
import com.quabevel.lib.Msg;
import com.quabevel.lib.R;
import com.quabevel.lib.Vehicle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class GridViewAdaptersTest {
	/**
	 * One set-up activity is passed to each adapter both as its context and as its activity
	 * argument.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final Vehicle van = new Vehicle(12, "353001", 4711, "Van 1", 101, 0, 0, 0);
	private final Vehicle car = new Vehicle(13, "353002", 4712, "Car 2", 89, 0, 0, 0);

	private static int image(View row, int id) {
		// This returns the resource id the ImageView's drawable was created from, so the image
		// must have been set from a resource.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int background(View row, int id) {
		// The cast requires the view's background to be a plain ColorDrawable.
		return ((ColorDrawable) row.findViewById(id).getBackground()).getColor();
	}

	@Test
	public void vehicleRowsShowTheirStateAndChangeOnScreen() {
		// The adapter keeps these very lists, and the asserts below show it changes them in place.
		ArrayList<Boolean> displayed = new ArrayList<Boolean>(Arrays.asList(true, false));
		ArrayList<Boolean> disabled = new ArrayList<Boolean>(Arrays.asList(false, false));
		LiveGridViewAdapter adapter = new LiveGridViewAdapter(activity, new ArrayList<Vehicle>(Arrays.asList(van, car)), activity, displayed, disabled);
		View row = adapter.getView(1, null, null);
		assertEquals("Car 2", text(row, R.id.textViewName));
		assertEquals(R.drawable.car2, image(row, R.id.imageViewIcon));
		assertEquals(R.drawable.unchecked, image(row, R.id.imageViewChecked));
		assertEquals(Color.WHITE, background(row, R.id.layoutVehicle));

		// After changeDisplayed(1, 0) and then changeDisplayed(1, -1), index 1 of both displayed
		// and disabled reads true.
		adapter.changeDisplayed(1, 0);
		adapter.changeDisplayed(1, -1);
		assertEquals(Arrays.asList(true, true), displayed);
		assertEquals(Arrays.asList(false, true), disabled);
		// changeView updates the row already built, so the same row turns light grey and shows the
		// checked box.
		adapter.changeView(1);
		assertEquals(Color.LTGRAY, background(row, R.id.layoutVehicle));
		assertEquals(R.drawable.checked, image(row, R.id.imageViewChecked));
	}

	@Test
	public void alarmRowsShowTheAlarmAndItsAcknowledge() {
		// A time of now in seconds falls today, so the date shows as HH:mm:ss, which is 8
		// characters.
		Alarm alarm = new Alarm(15, 3, "Too fast", (int) (System.currentTimeMillis() / 1000), 0, 101);
		alarm.unitName = "Van 1";
		ArrayList<Boolean> acknowledged = new ArrayList<Boolean>(Arrays.asList(false));
		AlertGridViewAdapter adapter = new AlertGridViewAdapter(activity, new ArrayList<Alarm>(Arrays.asList(alarm)), activity, acknowledged);
		View row = adapter.getView(0, null, null);
		assertEquals("Van 1", text(row, R.id.textViewUnitName));
		assertEquals("speed", text(row, R.id.textViewType));
		assertEquals(8, text(row, R.id.textViewDate).length()); // today: HH:mm:ss
		assertEquals(R.drawable.alert, image(row, R.id.imageViewAlert));

		// changeACK sets the shared list's entry, and the test redraws the row with getView before
		// checking the icon.
		adapter.changeACK(0);
		assertEquals(Arrays.asList(true), acknowledged);
		adapter.getView(0, row, null);
		assertEquals(R.drawable.alert_off, image(row, R.id.imageViewAlert));
	}

	@Test
	public void anAlarmOfTheSameDayLastMonthShowsItsDate() {
		Calendar monthAgo = Calendar.getInstance();
		// A month back is before today's midnight, so the MMM-dd HH:mm format in the default
		// locale is expected.
		monthAgo.add(Calendar.MONTH, -1);
		Alarm alarm = new Alarm(15, 3, "Too fast", (int) (monthAgo.getTimeInMillis() / 1000), 0, 101);
		AlertGridViewAdapter adapter = new AlertGridViewAdapter(activity, new ArrayList<Alarm>(Arrays.asList(alarm)), activity,
				new ArrayList<Boolean>(Arrays.asList(false)));
		assertEquals(new SimpleDateFormat("MMM-dd HH:mm").format(monthAgo.getTime()), text(adapter.getView(0, null, null), R.id.textViewDate));
	}

	@Test
	public void messageAndConversationRowsShowTheTextsAndAcks() {
		Msg received = new Msg(van, "A message longer than twenty-five characters", new Date(), "101.1");
		Msg sent = new Msg(van, "On my way", new Date(), "7.2");
		View row = new MessagesGridViewAdapter(activity, new ArrayList<Msg>(Arrays.asList(received)), activity).getView(0, null, null);
		assertEquals("Van 1 :", text(row, R.id.textViewContact));
		// Text longer than 25 characters is cut to its first 25 characters, "A message longer than
		// twe", followed by "...".
		assertEquals("A message longer than twe...", text(row, R.id.textViewLastMsg));
		assertEquals(R.drawable.lorrygreen_large, image(row, R.id.imageViewContact));

		ArrayList<Boolean> acks = new ArrayList<Boolean>(Arrays.asList(true, false));
		// acks is the last list; setACK with a message's id sets that message's entry to true, as
		// asserted below.
		ConversationGridViewAdapter conversation = new ConversationGridViewAdapter(activity,
				new ArrayList<Msg>(Arrays.asList(received, sent)), activity, 101, 0, new ArrayList<Boolean>(Arrays.asList(false, true)), acks);
		View in = conversation.getView(0, null, null);
		assertEquals(View.VISIBLE, in.findViewById(R.id.layoutReceived).getVisibility());
		assertEquals(View.GONE, in.findViewById(R.id.layoutSend).getVisibility());
		assertEquals(R.drawable.lorrygreen_large, image(in, R.id.imageViewReceivedIco));
		View out = conversation.getView(1, null, null);
		assertEquals(View.VISIBLE, out.findViewById(R.id.layoutSend).getVisibility());
		assertEquals("On my way", text(out, R.id.textViewSendMsg));
		assertEquals(View.VISIBLE, out.findViewById(R.id.textViewNotACK).getVisibility());

		// setACK updates the list, and changeView updates the visible row, where the ack icon and
		// the not-ack text both become INVISIBLE.
		conversation.setACK("7.2");
		conversation.changeView("7.2");
		assertTrue(acks.get(1));
		assertEquals(View.INVISIBLE, out.findViewById(R.id.imageAck).getVisibility());
		assertEquals(View.INVISIBLE, out.findViewById(R.id.textViewNotACK).getVisibility());
	}

	@Test
	public void changesReachOnlyTheRowStillShowingTheirItem() {
		Msg first = new Msg(van, "First", new Date(), "7.1"), second = new Msg(van, "Second", new Date(), "7.2"), third = new Msg(van, "Third", new Date(), "7.3");
		ConversationGridViewAdapter conversation = new ConversationGridViewAdapter(activity, new ArrayList<Msg>(Arrays.asList(first, second, third)),
				activity, 101, 0, new ArrayList<Boolean>(Arrays.asList(true, true, true)), new ArrayList<Boolean>(Arrays.asList(false, false, false)));
		View row = conversation.getView(1, null, null);
		// Reusing row for position 2 leaves it showing the third message, not the second.
		conversation.getView(2, row, null); // scrolled on: the row now shows the third message
		conversation.setACK("7.1");
		// The first message was never drawn, so changeView has no row to update and must simply do
		// nothing.
		conversation.changeView("7.1"); // never shown
		conversation.setACK("7.2");
		conversation.changeView("7.2");
		// The row shows the unacknowledged third message, so the ack for the second does not hide
		// its icon.
		assertEquals(View.VISIBLE, row.findViewById(R.id.imageAck).getVisibility());
		// With an empty acks list, the calls below must not throw for a message that has no entry.
		ConversationGridViewAdapter noAcks = new ConversationGridViewAdapter(activity, new ArrayList<Msg>(Arrays.asList(first)),
				activity, 101, 0, new ArrayList<Boolean>(Arrays.asList(true)), new ArrayList<Boolean>());
		noAcks.getView(0, null, null);
		noAcks.changeView("7.1");

		LiveGridViewAdapter vehicles = new LiveGridViewAdapter(activity, new ArrayList<Vehicle>(Arrays.asList(van, car)), activity,
				new ArrayList<Boolean>(Arrays.asList(false, false)), new ArrayList<Boolean>(Arrays.asList(false, false)));
		View vehicleRow = vehicles.getView(0, null, null);
		vehicles.getView(1, vehicleRow, null); // now shows the car
		// The car now fills the row, so toggling the van leaves the row's background white.
		vehicles.changeDisplayed(0, 0);
		vehicles.changeView(0);
		assertEquals(Color.WHITE, background(vehicleRow, R.id.layoutVehicle));
	}
}
