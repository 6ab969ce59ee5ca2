/*
 * Exercises event playback against SimulatedCamera: opening an event from the list, seeking by
 * dragging the bar in three scales, reaching the end, retrying after a failed connection, cutting
 * and exporting a range, and draining the cut queue. The tests share static helpers: intent builds
 * a playback intent directly from a time, drag sends a down, move, move, up gesture, and
 * assertPlaysFrom polls the activity's last frame time. SimulatedCamera.playbackSpeed is static
 * and shared by all tests, so normalSpeed resets it after each one. The InZone rule is given a
 * fixed zone so that times which depend on the zone are the same on every machine.
 */
package com.dorvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dorvania.camera.R;
import com.dorvania.service.CutTaskManager;
import com.dorvania.service.ShareTaskService;
import com.dorvania.widget.VideoSeekBar;
import com.tutk.IOTC.SimulatedCamera;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** Playback of an event: from its time, seeking in each scale, its end, a failed connection. */
public class PlaybackTest extends AppTest {
	@Rule
	public final InZone zone = new InZone("Asia/Tokyo");
	/**
	 * A 19-character UID; password reads its even positions 0 to 18.
	 */
	static final String UID = "PBKA1B2C3D4E5F6G7H8";

	@After
	public void normalSpeed() {
		SimulatedCamera.playbackSpeed = 1f;
	}

	@Test
	public void playsEventSeeksInEachScaleAndEnds() throws Exception {
		SimulatedCamera sim = SimulatedCamera.add(UID);
		sim.password = password(UID);
		// Midpoint of today's midnight and now, cut to a whole second. For example, midnight
		// 1000000 and now 1007777 give 2007777 / 2 = 1003888, which becomes 1003000. The event
		// therefore starts today and in the past.
		long t0 = (EventsTest.midnight() + System.currentTimeMillis()) / 2 / 1000 * 1000;
		// The event lasts 1000 seconds, as the end check below relies on.
		sim.addEvent(t0, 1000);
		EventListActivity events = EventsTest.open(EventsTest.device(UID));
		Screens.waitFor(() -> EventsTest.rows(events).size() == 1);
		((ListView) events.findViewById(R.id.list)).performItemClick(null, 0, 0);
		Intent open = shadowOf(events).getNextStartedActivity();

		PlaybackActivity playback = Robolectric.buildActivity(PlaybackActivity.class, open).setup().get();
		assertPlaysFrom(playback, t0);
		// A quarter of the bar is a quarter of the scale: 1 min, 5 min, 1 h.
		long at = t0;
		// Each pass drags a quarter of the width to the left, so the time moves forward by a
		// quarter of that scale: 15 s, then 75 s, then 900 s.
		int[] scales = { R.id.one_minute, R.id.five_minutes, R.id.one_hour };
		long[] spans = { 60000, 300000, 3600000 };
		for (int i = 0; i < scales.length; i++) {
			playback.findViewById(scales[i]).performClick();
			VideoSeekBar bar = seekBar(playback);
			drag(bar, bar.getWidth() / 2f, bar.getWidth() / 4f);
			// Running total after t0: 15000, then 90000, then 990000 ms.
			at += spans[i] / 4;
			assertPlaysFrom(playback, at);
		}
		// 10 s are left of the event's 1000 s.
		SimulatedCamera.playbackSpeed = 50;
		// At 50 times speed the last 10 s pass in about 0.2 s, well within waitFor's limit.
		String end = playback.getString(R.string.tips_play_record_end);
		Screens.waitFor(() -> Screens.texts(playback).contains(end));
	}

	@Test
	public void failedConnectionRetriesOnTap() throws Exception {
		SimulatedCamera sim = SimulatedCamera.add(UID);
		// The camera starts offline, so the first connection fails.
		sim.online = false;
		// One hour back, cut to a whole second; the event lasts 60 s.
		long t0 = System.currentTimeMillis() / 1000 * 1000 - 3600000;
		sim.addEvent(t0, 60);
		PlaybackActivity playback = Robolectric.buildActivity(PlaybackActivity.class, intent(t0)).setup().get();
		String failed = playback.getString(R.string.failed_to_connecting);
		Screens.waitFor(() -> Screens.texts(playback).contains(failed));

		sim.online = true;
		// The tap goes to the parent of the message's TextView, and textView finds that TextView
		// by its exact text.
		View message = textView(playback.getWindow().getDecorView(), failed);
		((View) message.getParent()).performClick();
		assertPlaysFrom(playback, t0);
		// The failure message is gone once frames arrive.
		assertFalse(Screens.texts(playback).contains(failed));
	}

	@Test
	public void cutExportsRange() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SimulatedCamera sim = SimulatedCamera.add(UID);
		// Cut to a whole minute, one hour back.
		long t0 = System.currentTimeMillis() / 60000 * 60000 - 3600000;
		sim.addEvent(t0, 60);
		AntsApplication.myDeviceList.add(EventsTest.device(UID));
		PlaybackActivity playback = Robolectric.buildActivity(PlaybackActivity.class, intent(t0)).setup().get();
		assertPlaysFrom(playback, t0);

		// Cut mode (back in 20 s): the range starts at the time shown and is 5 s long; drag its end 3 s on.
		playback.findViewById(R.id.btnCut).performClick();
		playback.findViewById(R.id.five_minutes2).performClick();
		playback.findViewById(R.id.twenty_second).performClick();
		VideoSeekBar bar = seekBar(playback);
		float w = bar.getWidth();
		// In the 20-second scale, 3/20 of the width is 3 s, so the range end moves from 5 s to 8
		// s.
		drag(bar, w * 3 / 4, w * 3 / 4 + w * 3 / 20);
		long length = bar.getRealCutRangeLength();
		// 8000 ms, within 10 ms.
		assertEquals(8000, length, 10);
		// The simulated camera runs faster for the export.
		SimulatedCamera.playbackSpeed = 10;
		playback.findViewById(R.id.btnSave).performClick();
		String done = playback.getString(R.string.video_export_finished);
		Screens.waitFor(() -> Screens.texts(playback).contains(done));
		File video = new File(Environment.getExternalStorageDirectory(), ".ants/home/video");
		// Exports go into one folder per UID, and only this camera's folder exists.
		assertEquals(java.util.Arrays.asList(UID), java.util.Arrays.asList(video.list()));
		File[] saved = new File(video, UID).listFiles();
		assertEquals(1, saved.length);
		// The file's own movie duration must be within 300 ms of the cut length.
		assertEquals(length, mp4Duration(saved[0]), 300);
	}

	/** The movie duration of an MP4 file in ms (mvhd, timescale 1000). */
	static long mp4Duration(File file) throws Exception {
		// The mvhd payload holds 4 bytes of version and flags, then the creation time,
		// modification time and timescale, so a version-0 duration sits at offset 16.
		return LiveViewTest.u32(LiveViewTest.boxes(java.nio.file.Files.readAllBytes(file.toPath())).get("moov/mvhd"), 16);
	}

	/** Frames of the recording from that time (to the second) come in (the camera plays on while the screen starts). */
	static void assertPlaysFrom(PlaybackActivity playback, long time) throws Exception {
		// The lower bound is time cut to a whole second, and the camera may play up to 10 s
		// further. A time of 1003500 accepts values from 1003000 up to, but not including,
		// 1013500.
		Screens.waitFor(() -> playback.mLastTime >= time / 1000 * 1000);
		assertTrue(playback.mLastTime + " from " + time, playback.mLastTime < time + 10000);
	}

	static Intent intent(long eventTime) {
		// Starts playback without the event list, passing the device and the event as extras.
		return new Intent().putExtra("deviceInfo", EventsTest.device(UID)).putExtra("eventInfo",
				new com.dorvania.bean.EventInfo(new com.tutk.IOTC.AVIOCTRLDEFs.STimeDay(eventTime), (byte) 1, (byte) 0,
						(short) 60));
	}

	static VideoSeekBar seekBar(PlaybackActivity playback) {
		// The bar is the first child of progressView, fetched again after each scale change.
		return (VideoSeekBar) ((LinearLayout) playback.findViewById(R.id.progressView)).getChildAt(0);
	}

	static void drag(View view, float fromX, float toX) {
		long now = SystemClock.uptimeMillis();
		// Halfway down the view; the two moves sit between down and up, 10 ms apart.
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, toX, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, toX, y, 0));
	}

	static View textView(View view, String text) {
		// Searches depth-first in child order and returns the first match, or null if none.
		if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				View found = textView(((android.view.ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The view password: every other character of the UID, the first ten. */
	static String password(String uid) {
		// For example, "ABCDEFGHIJKLMNOPQRST" gives "ACEGIKMOQS"; charAt throws for a UID shorter
		// than 19 characters.
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 20; i += 2) {
			b.append(uid.charAt(i));
		}
		return b.toString();
	}

	@Test
	public void cutQueueServiceSkipsTasksOfUnknownCamerasAndStops() throws Exception {
		for (int i = 0; i < 2; i++) {
			CutTaskManager.CutTask task = new CutTaskManager.CutTask();
			// 20-character UIDs that neither the simulator nor the device list knows.
			task.UID = "NOSUCHCAMERA0000000" + i;
			CutTaskManager.addTask(task);
		}
		ShareTaskService service = Robolectric.buildService(ShareTaskService.class).create().startCommand(0, 1).get();
		// The service must stop itself after dropping both tasks, leaving the queue empty.
		Screens.waitFor(() -> shadowOf(service).isStoppedBySelf());
		assertTrue(CutTaskManager.isEmpty());
	}
}
