/*
 * Checks the alarm screen that a push opens. The push carries the alarm time as UTC text, and the
 * screen must show that time in the device's zone, which the rule fixes to Asia/Tokyo, under the
 * camera's name. Every MediaPlayer the app creates is collected through the create listener, so
 * state(i) reads the sound of the i-th alarm screen in creation order. switchAlarm toggles the
 * camera's alarm through its settings screen, and that setting decides whether a push gets through
 * at all. push both delivers the message and builds the screen it started.
 */
package com.dorvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;

import com.baidu.frontia.FrontiaPush;
import com.baidu.push.AlarmMessageActivity;
import com.dorvania.bean.DeviceInfo;
import com.dorvania.bean.EventInfo;
import com.dorvania.camera.R;
import com.tutk.IOTC.SimulatedCamera;

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** Alarm pushes: the alarm screen for a camera whose alarm is on, nothing for the others. */
public class AlarmPushTest extends AppTest {
	/**
	 * A fixed zone away from UTC makes the conversion visible. Tokyo is UTC+9, so a push sent as
	 * 12:00 UTC must be shown as 21:00.
	 */
	@Rule
	public final InZone zone = new InZone("Asia/Tokyo");
	static final String UID = "ALMA1B2C3D4E5F6G7H8";
	/**
	 * Filled in creation order: index 0 is the first alarm screen's player, index 1 the second,
	 * and so on.
	 */
	final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Test
	public void pushForAlarmedCameraShowsAlarm() throws Exception {
		server.addUser("al@example.com", "secret1");
		server.addCamera("al@example.com", UID, "Garage", "Home", true, false);
		SimulatedCamera sim = SimulatedCamera.add(UID);
		// Truncated to whole seconds because the pushed text has only seconds. This lets the event
		// time be compared exactly at the end; for example, 10:00:00.750 becomes 10:00:00.000, and
		// then two hours are taken off.
		long alarm = System.currentTimeMillis() / 1000 * 1000 - 7200000;
		sim.addEvent(alarm, 60);
		Screens.logInAndSee("al@example.com", "secret1", "Garage");
		// Turns the alarm on; the one camera is the only entry in the in-memory list.
		switchAlarm(AntsApplication.myDeviceList.get(0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// A long sound: Robolectric's looping of a short one piles up events over the minute.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));

		// The camera's name and the alarm's local time, with the sound; back does not close it.
		ActivityController<AlarmMessageActivity> shown = push(UID, alarm);
		// Formats in the default zone, which the rule set, so this is the Tokyo wall time of the
		// UTC instant that was pushed.
		String local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(alarm);
		assertTrue(Screens.texts(shown.get()).contains("Garage\n" + local));
		assertEquals(State.STARTED, state(0));
		assertTrue(players.get(0).isLooping());
		// A full back press, down then up, is ignored by the alarm screen.
		shown.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shown.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(shown.get().isFinishing());
		// Cancel stops the sound and closes; so does the minute's end (the sound).
		shown.get().findViewById(R.id.caneJB).performClick();
		assertEquals(State.END, state(0));
		assertTrue(shown.get().isFinishing());
		// Destroying each screen before the next push keeps one screen at a time; the next push
		// creates player 1.
		shown.destroy();
		shown = push(UID, alarm);
		// Advancing the looper clock by 59 seconds leaves the sound playing, and one more second
		// ends it. This works only because the sound set above lasts 120 s and so cannot have
		// ended on its own.
		ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
		assertEquals(State.STARTED, state(1));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(State.END, state(1));
		shown.destroy();

		// See: playback from the alarm time; the sound stops.
		shown = push(UID, alarm);
		shown.get().findViewById(R.id.seeJB).performClick();
		// See stops this screen's sound (player 2) and starts playback with the event.
		assertEquals(State.END, state(2));
		assertTrue(shown.get().isFinishing());
		Intent see = shadowOf(shown.get()).getNextStartedActivity();
		shown.destroy();
		// The event passed on starts exactly at the pushed time in milliseconds, which the
		// truncation above makes comparable.
		assertEquals(alarm, ((EventInfo) see.getSerializableExtra("eventInfo")).sTimeDay.getTimeInMillis());
		PlaybackActivity playback = Robolectric.buildActivity(PlaybackActivity.class, see).setup().get();
		PlaybackTest.assertPlaysFrom(playback, alarm);
	}

	@Test
	public void pushShowsNothingForAlarmOffOrRemovedCamera() throws Exception {
		server.addUser("al@example.com", "secret1");
		server.addCamera("al@example.com", UID, "Garage", "Home", true, false);
		SimulatedCamera.add(UID);
		Screens.logInAndSee("al@example.com", "secret1", "Garage");
		DeviceInfo garage = AntsApplication.myDeviceList.get(0);
		Application app = RuntimeEnvironment.getApplication();
		// Alarm switched on, then off: no push gets through.
		switchAlarm(garage);
		// The second switch turns the alarm back off, so deliver reports false and nothing is
		// started.
		switchAlarm(garage);
		assertFalse(FrontiaPush.deliver(app, UID, "2026-03-01 23:30:00"));

		// Alarm on, then the camera is removed: its push opens nothing.
		switchAlarm(garage);
		CameraSettingActivity settings = Robolectric.buildActivity(CameraSettingActivity.class,
				new Intent().putExtra("device", garage)).setup().get();
		settings.findViewById(R.id.btnCameraRemove).performClick();
		// Confirms the removal dialog by pressing its positive button directly.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitFor(() -> settings.isFinishing());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Time 0 is enough here, because the screen finishes for the removed camera and no player
		// is ever created.
		ActivityController<AlarmMessageActivity> shown = push(UID, 0);
		assertTrue(shown.get().isFinishing());
		assertTrue(players.isEmpty());
	}

	/**
	 * State of the player-th collected player; this fails with an index error if fewer screens
	 * have played.
	 */
	State state(int player) {
		return shadowOf(players.get(player)).getState();
	}

	/** Switches the camera's alarm (on, off) in its alarm settings and saves. */
	static void switchAlarm(DeviceInfo device) throws Exception {
		CameraAlarmSettingActivity alarm = Robolectric.buildActivity(CameraAlarmSettingActivity.class,
				new Intent().putExtra("device", device)).setup().get();
		alarm.findViewById(R.id.swhAlarm).performClick();
		// Menu item 0 saves; the wait relies on the screen closing once the save is done.
		shadowOf(alarm).clickMenuItem(0);
		Screens.waitFor(() -> alarm.isFinishing());
	}

	/** The push service delivers an alarm of the camera; returns the screen it opens. */
	static ActivityController<AlarmMessageActivity> push(String uid, long time) {
		Application app = RuntimeEnvironment.getApplication();
		// The push text is always UTC, so any local time shown comes from the screen's own
		// conversion.
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		// deliver must accept the push. The idle then lets the app start its alarm screen, which
		// the application shadow records.
		assertTrue(FrontiaPush.deliver(app, uid, utc.format(time)));
		ShadowLooper.idleMainLooper();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmMessageActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(AlarmMessageActivity.class, intent).setup();
	}
}
