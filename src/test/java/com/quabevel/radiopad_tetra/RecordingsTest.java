/*
 * Exercises the Recordings tab through its GridView: loading, paging, recreation, playback,
 * failure and deletion, each checked against the requests host.gateway recorded. The last test
 * exercises RecordingsHandler on its own. openRecordings resets static state, starts a session,
 * opens the tab with its menu button and waits until five rows are laid out. The row helpers then
 * turn an adapter position into the visible child view, so they work only for rows on screen. The
 * handler test feeds bytes through TCPAudioClient's static listeners and counts AudioTrack writes
 * through Robolectric's shadow.
 */
package com.quabevel.radiopad_tetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabevel.interfaces.IPlaybackListener;
import com.quabevel.lib.AppParams;
import com.quabevel.lib.sound.RecordingListener;
import com.quabevel.lib.sound.RecordingsHandler;
import com.quabevel.lib.sound.TCPAudioClient;
import com.quabevel.libpad.PadRecording;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/** The Recordings tab against the gateway stand-in, whose recordings newest first are 604, 603, 602, 601, 605. */
@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {
	/**
	 * JUnit makes a new instance for each test, so every test has its own host.
	 */
	private final AppHost host = new AppHost();
	/**
	 * Set by openRecordings and replaced by the recreation test with the new activity.
	 */
	private PadRecordingsActivity rec;
	private GridView grid;

	@After public void tearDown() { host.close(); }

	/** Starts a session and opens the Recordings tab with its menu button; waits for the list. */
	private void openRecordings() throws Exception {
		// The app's statics outlive a test here; on a device each session is a new process.
		AppParams.crtTab = AppParams.Tabs.radio;
		// TCPAudioClient._listeners is a static list as well; clearing it keeps listeners added in
		// earlier tests from receiving this test's audio.
		TCPAudioClient._listeners.clear();
		host.startSession();
		host.tabs.get().findViewById(R.id.rlRecordings).performClick();
		rec = (PadRecordingsActivity) host.showCurrentTab();
		grid = (GridView) rec.findViewById(R.id.gridViewRecordings);
		// Five rows match the gateway's five recordings; the wait gives up after 10000 ms.
		AppHost.waitFor("the recordings", 10000, () -> grid.getChildCount() == 5);
	}

	private View row(int position) {
		// Child views exist only for visible rows, so the position is offset by the first visible
		// one; for a row off screen getChildAt returns null and the caller fails.
		return grid.getChildAt(position - grid.getFirstVisiblePosition());
	}

	private String text(int position, int id) {
		return ((TextView) row(position).findViewById(id)).getText().toString();
	}

	private int playIcon(int position) {
		// Reads, through the drawable's shadow, which resource the play icon was made from; the
		// tests compare it with play, play_over and recycle.
		return shadowOf(((ImageView) row(position).findViewById(R.id.imageViewPlay)).getDrawable()).getCreatedFromResId();
	}

	private int[] dbIDs() {
		int[] ids = new int[grid.getAdapter().getCount()];
		// Reads the adapter's items instead of the views, so the order covers every recording,
		// including any scrolled off screen.
		for (int i = 0; i < ids.length; i++) ids[i] = ((PadRecording) grid.getAdapter().getItem(i)).dbID;
		return ids;
	}

	private String count() {
		// The count label shows the number in brackets, for example "[5]".
		return ((TextView) rec.findViewById(R.id.textViewCount)).getText().toString();
	}

	private void tap(int position) {
		// Calls the grid's item-click handling as a tap would, with the row view, its position and
		// its id.
		grid.performItemClick(row(position), position, grid.getAdapter().getItemId(position));
	}

	@Test
	public void resumeLoadsTheRecordingsNewestFirstWithTheirCount() throws Exception {
		openRecordings();
		// The list has already arrived, so its load request is already recorded and no wait is
		// needed.
		assertEquals("#27#7#0#20#", host.gateway.awaitRequest("#27#", 0));
		// The grid keeps the gateway's newest-first order, with 605 last.
		assertArrayEquals(new int[] {604, 603, 602, 601, 605}, dbIDs());
		assertEquals("[5]", count());
		assertEquals("All Call", text(0, R.id.textViewSender));
		assertEquals("Unit 103", text(1, R.id.textViewSender));
		// Row 1's duration is shown as minutes and seconds.
		assertEquals("0:04", text(1, R.id.textViewDuration));

		// Back on the tab, only recordings newer than the newest one held are asked for.
		host.tabs.get().findViewById(R.id.rlRadio).performClick();
		// Each menu click is followed by showCurrentTab, as in openRecordings, so the tab that is
		// switched to is the one shown.
		host.showCurrentTab();
		host.tabs.get().findViewById(R.id.rlRecordings).performClick();
		host.showCurrentTab();
		assertNotNull(host.gateway.awaitRequest("#27#7#1700000700#", 5000));
	}

	@Test
	public void aRecreatedTabLoadsAgainAndTheDestroyedOneHearsNoMore() throws Exception {
		openRecordings();
		PadRecordingsActivity old = rec;
		// Pauses, stops and destroys the first Recordings activity in lifecycle order.
		host.tabActivities.get("Recordings").pause().stop().destroy();
		// The new instance is built from the old Intent and parented to the tab screen, like a
		// tab's child activity.
		ActivityController<PadRecordingsActivity> again = Robolectric.buildActivity(PadRecordingsActivity.class, old.getIntent());
		shadowOf(again.get()).setParent(host.tabs.get());
		// Clearing the records lets the awaitRequest below see only the new activity's load.
		host.gateway.clearRecords();
		rec = again.setup().get();
		assertEquals("#27#7#0#20#", host.gateway.awaitRequest("#27#", 5000));
		// Every registered receiver is checked: the destroyed activity's receiver must be gone,
		// and the new one's must carry RECEIVER_NOT_EXPORTED.
		for (ShadowApplication.Wrapper w : shadowOf(host.app).getRegisteredReceivers()) {
			assertTrue(w.broadcastReceiver != old.mReceiver);
			if (w.broadcastReceiver == rec.mReceiver) assertTrue((w.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
		}
		int shown = ShadowDialog.getShownDialogs().size();
		// Fires the playback failure; any failed dialog shown from here on must belong to a live
		// activity, not to the destroyed one.
		RecordingListener._fireFailedPlaying();
		// The sublist from the count taken above covers only the dialogs this fire showed.
		for (Dialog failed : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size()))
			assertTrue(((ContextWrapper) failed.getContext()).getBaseContext() != old);
	}

	@Test
	public void scrollingToTheEndAsksForOlderRecordings() throws Exception {
		openRecordings();
		// A finger drags the last row up and lifts; the list comes to rest at its end.
		long t = SystemClock.uptimeMillis();
		// Starts at the middle of the last row; the ten moves below lift the finger by y/10 each,
		// 100 ms apart, ending at the top.
		float x = grid.getWidth() / 2f, y = row(4).getTop() + row(4).getHeight() / 2f;
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, x, y - i * y / 10, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, 0, 0));
		// The list settles and asks for the next page asynchronously, so this polls for up to 5000
		// ms.
		assertNotNull(host.gateway.awaitRequest("#27#7#5#20#", 5000));
	}

	@Test
	public void tappingARowPlaysItsRecordingUntilItsBytesHaveArrived() throws Exception {
		// The shadow's listener can run on the playback thread, so the byte total is kept in an
		// AtomicLong.
		AtomicLong played = new AtomicLong();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
		openRecordings();
		// Waits up to 15000 ms for the gateway to see the audio connection before any row is
		// tapped.
		AppHost.waitFor("the audio link", 15000, () -> host.gateway.hasAudioClient());
		tap(2);
		// Right after the tap, the latest dialog is the loading dialog.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		assertEquals(rec.getString(R.string.loadingRecording), ((TextView) loading.findViewById(R.id.textView1)).getText().toString());
		assertNotNull(host.gateway.awaitRequest("#28#7#602#", 5000));

		// play_over marks the playing row; by then the loading dialog is gone and the grid stays
		// disabled while the row plays.
		AppHost.waitFor("the row to play", 5000, () -> playIcon(2) == R.drawable.play_over);
		assertFalse(loading.isShowing());
		assertFalse(grid.isEnabled());
		AppHost.waitFor("the row to stop", 10000, () -> playIcon(2) == R.drawable.play);
		// 602 is 2 s of audio at 32000 B/s; the row stops once all but the last 4096 bytes are in.
		AppHost.waitFor("the received audio to be played", 5000, () -> played.get() >= 2 * 32000 - 4096);
		// The grid is enabled again once playback ends.
		assertTrue(grid.isEnabled());
	}

	@Test
	public void aRecordingTheGatewayCannotPlayShowsTheFailedDialog() throws Exception {
		openRecordings();
		// Row 4 holds 605, the recording the gateway cannot play.
		tap(4);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertNotNull(host.gateway.awaitRequest("#28#7#605#", 5000));
		// Polls until some dialog other than the loading one is the latest shown.
		AppHost.waitFor("the failed dialog", 5000, () -> ShadowDialog.getLatestDialog() != loading);
		Dialog failed = ShadowDialog.getLatestDialog();
		assertTrue(failed.isShowing());
		assertEquals(rec.getString(R.string.faildPlayingRecording), ((TextView) failed.findViewById(R.id.text)).getText().toString());
		assertFalse(loading.isShowing());
		// The failed row goes back to the play icon.
		assertEquals(R.drawable.play, playIcon(4));
		assertTrue(grid.isEnabled());
	}

	@Test
	public void longPressDeletesARecordingOnYesAndKeepsItOnNo() throws Exception {
		openRecordings();
		// The long press asks with an AlertDialog and, while it asks, marks the row with the
		// recycle icon.
		row(1).performLongClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(rec.getString(R.string.deleteRecording), shadowOf(ask).getMessage().toString());
		AppHost.waitFor("the row to be marked", 5000, () -> playIcon(1) == R.drawable.recycle);
		// No removes the mark and keeps all five recordings.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.waitFor("the mark to go", 5000, () -> playIcon(1) == R.drawable.play);
		assertArrayEquals(new int[] {604, 603, 602, 601, 605}, dbIDs());

		row(1).performLongClick();
		// Yes deletes row 1, which held 603.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.waitFor("the row to go", 5000, () -> grid.getChildCount() == 4);
		assertArrayEquals(new int[] {604, 602, 601, 605}, dbIDs());
		// The deletion also removes 603 from the static AppParams.listRecordings map.
		assertFalse(AppParams.listRecordings.containsKey(603));
		assertEquals("[4]", count());
		// Row 1 now holds 602 and shows the play icon, so the mark did not move on to the next
		// row.
		assertEquals(R.drawable.play, playIcon(1));
	}

	/** RecordingsHandler buffers the received audio once, however many handlers were made, and plays it in 4096-byte chunks. */
	@Test
	public void theRecordingsHandlerBuffersEachPacketOncePlaysWhatArrivedAndStopsWhenTold() throws Exception {
		// Fixes AudioTrack's minimum buffer size at 4096, the chunk size the write lengths are
		// checked against below.
		ShadowAudioTrack.setMinBufferSize(4096);
		TCPAudioClient._listeners.clear();
		// With two handlers in place, a packet buffered once per handler would leave the position
		// at 20000 rather than the 10000 asserted below.
		new RecordingsHandler(host.app); // the handler of an earlier Recordings screen
		RecordingsHandler handler = new RecordingsHandler(host.app);
		// The semaphore starts at 0, so each tryAcquire waits for exactly one finishedPlaying.
		Semaphore finished = new Semaphore(0);
		handler.addPlaybackListener(new IPlaybackListener() {
			public void startPlaying() {}
			public void stopedPlaying() {}
			public void finishedPlaying() { finished.release(); }
			public void failedPlaying() {}
		});
		AtomicBoolean blockNextWrite = new AtomicBoolean();
		// The test counts this latch down after stopRecording, which lets the blocked write
		// return.
		CountDownLatch stopped = new CountDownLatch(1);
		// Writes are added on the playback thread and read by the test, so a copy-on-write list is
		// used.
		List<Integer> writes = new CopyOnWriteArrayList<>();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			writes.add(data.length);
			if (blockNextWrite.getAndSet(false)) // a write that takes until the user stops
				try { stopped.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
		});

		// 10000 of 100000 bytes arrived: two whole chunks play
		AppParams.crtPlayingRecording.dbID = 602;
		// crtPlayingRecording is static and shared with earlier tests, so its byte count is reset
		// before the packet.
		AppParams.crtPlayingRecording.bytes_received = 0;
		AppParams.recordingBuffer = ByteBuffer.allocate(100000);
		// One packet of 10000 zero bytes, counted in full and stored once.
		TCPAudioClient._fireSoundReceivedEvent(new byte[10000], 10000);
		assertEquals(10000, AppParams.crtPlayingRecording.bytes_received);
		assertEquals(10000, AppParams.recordingBuffer.position());
		// 10000 bytes hold two whole 4096-byte chunks (8192); the remaining 1808 are not played.
		handler.playRecording("602");
		assertTrue(finished.tryAcquire(5, TimeUnit.SECONDS));
		assertEquals(List.of(4096, 4096), writes);
		// When playback finishes the handler sets recordingBuffer to null, which takes it some
		// time.
		AppHost.waitFor("the buffer to be released", 5000, () -> AppParams.recordingBuffer == null);

		// five chunks; the user stops during the first
		writes.clear();
		// put leaves the position at 5 * 4096 = 20480, the same state a received packet of that
		// size would leave.
		AppParams.recordingBuffer = ByteBuffer.allocate(5 * 4096).put(new byte[5 * 4096]);
		// Only the first write blocks, until stopped is counted down.
		blockNextWrite.set(true);
		handler.playRecording("602");
		AppHost.waitFor("the first chunk", 5000, () -> writes.size() == 1);
		// Stops while the first write is still blocked; once it is released no further write
		// follows, so one write is counted out of five buffered chunks.
		handler.stopRecording();
		stopped.countDown();
		assertTrue(finished.tryAcquire(5, TimeUnit.SECONDS));
		assertEquals(1, writes.size());
	}
}
