package com.quabevel.mandown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.widget.Button;
import android.widget.TextView;

import com.quabevel.radiopad_tetra.AppHost;
import com.quabevel.radiopad_tetra.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ManDownTest {
	/**
	 * A new host per test; tearDown closes it, ending its connection, gateway, parser listeners
	 * and login timers.
	 */
	private final AppHost host = new AppHost();

	@After public void tearDown() { host.close(); }

	/**
	 * No motion for motionlessTime shows the dialog, and with no answer within 7 s the emergency
	 * goes out and shows on the radio screen; a fall shows the dialog again, and Yes cancels it.
	 */
	@Test
	public void motionlessUnansweredSendsEmergencyAndYesCancelsAFall() throws Exception {
		// every asset played is named by its offset in the package, which is unique to the file
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Players are recorded from whatever thread creates them while the test thread streams
		// over the list.
		List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		AssetFileDescriptor asset = host.app.getAssets().openFd("notification.mp3");
		// Players are matched to the notification sound by comparing their data source with this
		// one.
		DataSource notification = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());

		startSession();
		// The 20 s allows for login and session loading as well as the 8 s motionless time.
		Dialog still = awaitDialog(R.string.motionlessTitle, 20000);
		AppHost.waitFor("notification.mp3 to play", 5000,
				() -> players.stream().anyMatch(p -> notification.equals(p.getDataSource()) && p.isReallyPlaying()));
		TextView status = host.tab("Radio").findViewById(R.id.textViewMessageStatus);
		String emergency = host.app.getString(R.string.emergencyMSG);
		// After the dialog's 7 s countdown runs out, the Radio screen's status text shows the
		// emergency message.
		AppHost.waitFor("the emergency to show", 15000, () -> emergency.contentEquals(status.getText()));
		assertFalse(still.isShowing());
		// Exactly one emergency frame reached the gateway.
		assertEquals(List.of("#30#130#1#"), emergencies());

		fall();
		Dialog fall = awaitDialog(R.string.mandownTitle, 5000);
		Button yes = fall.findViewById(R.id.buttonOK);
		assertEquals("Yes (7)", yes.getText().toString());
		// Two notification players so far: one for the motionless dialog and one for the fall.
		assertEquals(2, players.stream().filter(p -> notification.equals(p.getDataSource())).count());
		AppHost.waitFor("the countdown", 5000, () -> yes.getText().toString().equals("Yes (6)"));
		yes.performClick();
		// Runs the main looper so the click's dismissal takes effect before it is checked.
		AppHost.idle();
		assertFalse(fall.isShowing());
		// motionlessTime after the fall, later than the 7 s an unanswered fall waits
		awaitDialog(R.string.motionlessTitle, 15000);
		// Yes on the fall sent nothing, so the earlier emergency is still the only one.
		assertEquals(List.of("#30#130#1#"), emergencies());
	}

	/** A fall while the "No movement" dialog is open counts down from 7 at one step a second. */
	@Test
	public void aFallDuringTheMotionlessDialogCountsDownOnce() throws Exception {
		startSession();
		awaitDialog(R.string.motionlessTitle, 20000);
		long start = System.currentTimeMillis();
		fall();
		Button yes = awaitDialog(R.string.mandownTitle, 5000).findViewById(R.id.buttonOK);
		AppHost.waitFor("three steps", 6000, () -> yes.getText().toString().equals("Yes (5)"));
		// Reaching "Yes (5)" sooner than this would mean the number fell faster than one step a
		// second.
		assertTrue(System.currentTimeMillis() - start >= 2900);
	}

	/**
	 * Set by startSession and used by fall to deliver events.
	 */
	private ShadowSensorManager sensors;
	private Sensor accelerometer;

	/** A session with man down and no movement (8 s) on, an accelerometer and playable sounds. */
	private void startSession() throws Exception {
		host.prefs().edit().putBoolean("isRadioIDSet", true).putBoolean("mandown", true)
				.putBoolean("motionless", true).putInt("motionlessTime", 8).commit();
		shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors = shadowOf((SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(accelerometer);
		// Every media source reports a 500 ms duration and no preparation delay, so sounds can
		// play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		host.startSession();
	}

	/** A free fall, then the impact. */
	private void fall() {
		long t = System.nanoTime();
		// 30 readings alternating 0.1 and 0.2, 20 ms apart: about 600 ms of near-zero
		// acceleration.
		for (int i = 0; i < 30; i++)
			sensors.sendSensorEventToListeners(event(accelerometer, i % 2 == 0 ? 0.1f : 0.2f, t += 20000000), accelerometer);
		// A spike of 20, then 10, near gravity, as the impact after the free fall.
		sensors.sendSensorEventToListeners(event(accelerometer, 20f, t += 20000000), accelerometer);
		sensors.sendSensorEventToListeners(event(accelerometer, 10f, t += 20000000), accelerometer);
	}

	private List<String> emergencies() {
		// Emergencies are told apart from other gateway traffic by the "#30#130#" prefix.
		return host.gateway.received().stream().filter(r -> r.startsWith("#30#130#")).toList();
	}

	private static android.hardware.SensorEvent event(Sensor sensor, float magnitude, long timestamp) {
		// Only z carries a value, so the vector's magnitude equals the given number.
		return SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {0f, 0f, magnitude})
				.setTimestamp(timestamp).build();
	}

	private Dialog awaitDialog(int title, long timeoutMs) {
		String text = host.app.getString(title);
		Dialog[] found = new Dialog[1];
		AppHost.waitFor("the " + text + " dialog", timeoutMs, () -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				TextView t = d.findViewById(R.id.textTitle);
				// A dialog counts only while it is showing and its title view holds the text; the
				// last match wins.
				if (d.isShowing() && t != null && text.contentEquals(t.getText())) found[0] = d;
			}
			return found[0] != null;
		});
		return found[0];
	}
}
