/*
 * Exercises the live view activity against simulated cameras. It covers the picture and clock, the
 * sound toggle and the settings hand-off. It also covers a friend's camera, landscape, a failed
 * connection, snapshot and share, the last-frame thumbnail and recording. `watch` opens a view and
 * waits until the picture shows; `spinning`, `spinner` and `find` locate the loading indicator in
 * the view tree. `boxes` and `u32` split a recorded MP4 into its boxes by path so the test can
 * check their fields.
 */
package com.dorvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvania.bean.DeviceInfo;
import com.dorvania.camera.R;
import com.tutk.IOTC.SimulatedCamera;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.concurrent.TimeUnit;

/** Live view: picture, connection retry, sound, settings, landscape, snapshot, record. */
public class LiveViewTest extends AppTest {
	/**
	 * Folder under external storage where the app writes snapshots, videos and last-frame
	 * thumbnails, each keyed by camera UID.
	 */
	private File home;

	@Before
	public void mount() {
		// Storage must be mounted before each test or the snapshot and record paths have nowhere
		// to write.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		home = new File(Environment.getExternalStorageDirectory(), ".ants/home");
	}

	static DeviceInfo camera(String uid, boolean my) {
		// The last boolean before the two nulls marks the camera as the user's own; `false` gives
		// a friend's camera.
		return new DeviceInfo(1, null, "Porch", uid, "Home", "admin", "pw", 0, true, false, false, false, my, null, null);
	}

	/** Opens the live view of the camera and waits for its picture. */
	static LiveViewActivity watch(DeviceInfo device) throws Exception {
		return watch(Robolectric.buildActivity(LiveViewActivity.class, new Intent().putExtra("deviceInfo", device)));
	}

	static LiveViewActivity watch(ActivityController<LiveViewActivity> controller) throws Exception {
		final LiveViewActivity live = controller.setup().get();
		// Right after setup, before any frame, the spinner must be on screen.
		assertTrue(spinning(live));
		// Advances the looper half a second first; the picture's label is then polled until
		// visible.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		Screens.waitFor(() -> shown(live, R.id.cameraLiveTextView));
		return live;
	}

	static boolean shown(LiveViewActivity live, int id) {
		return live.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The loading spinner is on screen. */
	static boolean spinning(LiveViewActivity live) {
		// The spinner counts as shown only if it and every ancestor up to the root are `VISIBLE`.
		for (View v = spinner(live); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.getVisibility() != View.VISIBLE) {
				return false;
			}
		}
		return true;
	}

	static View spinner(LiveViewActivity live) {
		return find((ViewGroup) live.getWindow().getDecorView(), ProgressBar.class);
	}

	/**
	 * Depth-first search of the view tree that returns the first view of the given type in child
	 * order, or null.
	 */
	private static View find(ViewGroup group, Class<?> type) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			View found = type.isInstance(child) ? child : child instanceof ViewGroup ? find((ViewGroup) child, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void ownCameraShowsPictureTimeSoundAndSettings() throws Exception {
		SimulatedCamera sim = SimulatedCamera.add("LIVEA234567890ABCDEF");
		// Firmware 2.0.0 shows the sound button; the next test shows 1.9.9 does not.
		sim.firmwareVersion = "2.0.0";
		LiveViewActivity live = watch(camera(sim.uid, true));
		assertFalse(spinning(live));
		String time = ((TextView) live.findViewById(R.id.cameraTimeTextView)).getText().toString();
		assertTrue(time, time.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("Porch", live.getTitle().toString());

		assertTrue(shown(live, R.id.voiceButton));
		live.findViewById(R.id.voiceButton).performClick();
		// Each click on the voice button turns the camera's listening on and then off.
		assertTrue(sim.listening);
		live.findViewById(R.id.voiceButton).performClick();
		assertFalse(sim.listening);

		live.findViewById(R.id.settingsButton).performClick();
		Intent settings = shadowOf(live).getNextStartedActivity();
		assertEquals(CameraSettingActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals(sim.uid, ((DeviceInfo) settings.getSerializableExtra("device")).UID);
	}

	@Test
	public void friendsCameraHasNoSettingsOldFirmwareNoSoundAndTurnsToLandscape() throws Exception {
		SimulatedCamera sim = SimulatedCamera.add("LIVEB234567890ABCDEF");
		sim.firmwareVersion = "1.9.9";
		ActivityController<LiveViewActivity> controller = Robolectric.buildActivity(LiveViewActivity.class,
				new Intent().putExtra("deviceInfo", camera(sim.uid, false)));
		LiveViewActivity live = watch(controller);
		assertTrue(live.getSupportActionBar().isShowing());
		assertFalse(shown(live, R.id.left_button));
		// Switching qualifiers to landscape and applying a configuration change must keep the same
		// activity instance.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		assertTrue(live == controller.get());
		// In landscape the action bar hides and the left button takes over as the way back, while
		// settings and sound are hidden.
		assertFalse(live.getSupportActionBar().isShowing());
		assertTrue(shown(live, R.id.left_button));
		assertFalse(shown(live, R.id.settingsButton));
		assertFalse(shown(live, R.id.voiceButton));
		// Like back, the left button does not leave a running recording.
		live.findViewById(R.id.recordVideoButton).performClick();
		live.findViewById(R.id.left_button).performClick();
		assertFalse(live.isFinishing());
		assertEquals(live.getString(R.string.in_recording), ShadowToast.getTextOfLatestToast());
		live.findViewById(R.id.recordVideoButton).performClick();
		// Once recording is stopped the left button leaves and reports `RESULT_OK`.
		live.findViewById(R.id.left_button).performClick();
		assertTrue(live.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(live).getResultCode());
	}

	@Test
	public void withoutACameraBackStillCloses() {
		// Without a device the view cannot connect, yet back must still finish it.
		LiveViewActivity live = Robolectric.buildActivity(LiveViewActivity.class,
				new Intent().putExtra("deviceInfo", (DeviceInfo) null)).setup().get();
		live.onBackPressed();
		assertTrue(live.isFinishing());
	}

	@Test
	public void failedConnectionRetriesOnceThenWaitsForATap() throws Exception {
		String uid = "LIVEC234567890ABCDEF"; // no such camera yet
		final LiveViewActivity live = Robolectric.buildActivity(LiveViewActivity.class,
				new Intent().putExtra("deviceInfo", camera(uid, true))).setup().get();
		final String failed = live.getString(R.string.failed_to_connecting);
		Screens.waitFor(() -> Screens.texts(live).contains(failed));
		SimulatedCamera.add(uid);
		// Even with the camera now present, after 600 ms the failure message stays: no further
		// attempt is made on its own.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		assertTrue(Screens.texts(live).contains(failed));

		((View) spinner(live).getParent()).performClick(); // tap the message
		Screens.waitFor(() -> shown(live, R.id.cameraLiveTextView));
		assertFalse(Screens.texts(live).contains(failed));
	}

	@Test
	public void snapshotIsSavedScannedAndSharedAndLastFrameKeptOnLeaving() throws Exception {
		SimulatedCamera sim = SimulatedCamera.add("LIVED234567890ABCDEF");
		final LiveViewActivity live = watch(camera(sim.uid, true));
		live.findViewById(R.id.capturePictureButton).performClick();
		File[] shots = new File(home, "snapshot/" + sim.uid).listFiles();
		assertEquals(1, shots.length);
		// Snapshot names follow IMG_ plus eight date digits, underscore and six time digits.
		assertTrue(shots[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
		assertPicture(shots[0]);
		// The first broadcast asks the media scanner to add the new snapshot, pointing at its
		// exact path.
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(shots[0].getPath(), scan.getData().getPath());

		// The share dialog lists the platforms; sharing the picture succeeds ...
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		assertEquals(live.getString(R.string.share_success), ShadowToast.getTextOfLatestToast());
		// ... and fails once the picture is gone.
		live.findViewById(R.id.capturePictureButton).performClick();
		// A second snapshot opens a new share dialog; its files are deleted before sharing so the
		// share finds nothing.
		for (File shot : new File(home, "snapshot/" + sim.uid).listFiles()) {
			assertTrue(shot.delete());
		}
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowLooper.idleMainLooper();
		assertEquals(live.getString(R.string.share_faild), ShadowToast.getTextOfLatestToast());

		live.onBackPressed();
		assertTrue(live.isFinishing());
		final File thumbnail = new File(home, "device_last_snapshot/" + sim.uid + ".jpg");
		// The thumbnail may be missing or half written at first. Decoding then fails with a null
		// bitmap or the size check fails, both read as not ready yet.
		Screens.waitFor(() -> {
			try {
				assertPicture(thumbnail); // written on a thread of its own
				return true;
			} catch (RuntimeException | AssertionError notYet) {
				return false;
			}
		});
	}

	@Test
	public void snapshotAndRecordFailWithoutWritableStorage() throws Exception {
		SimulatedCamera sim = SimulatedCamera.add("LIVEF234567890ABCDEF");
		LiveViewActivity live = watch(camera(sim.uid, true));
		// A file stands where the camera's snapshot folder belongs: nothing is scanned or shared.
		new File(home, "snapshot").mkdirs();
		// A file at the UID's snapshot path means no folder can be made there, so the snapshot is
		// not saved.
		assertTrue(new File(home, "snapshot/" + sim.uid).createNewFile());
		live.findViewById(R.id.capturePictureButton).performClick();
		// Neither a media-scan broadcast nor a share dialog follows a snapshot that was not saved.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		// Without a card, record does not start, so back leaves.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		live.findViewById(R.id.recordVideoButton).performClick();
		assertFalse(shown(live, R.id.cameraRecTextView));
		live.onBackPressed();
		assertTrue(live.isFinishing());
	}

	/** A frame of the simulated camera: 320x180. */
	private static void assertPicture(File file) {
		Bitmap picture = BitmapFactory.decodeFile(file.getPath());
		assertEquals(320, picture.getWidth());
		assertEquals(180, picture.getHeight());
	}

	@Test
	public void recordWritesAnMp4AndLeavingWaitsForItsEnd() throws Exception {
		SimulatedCamera sim = SimulatedCamera.add("LIVEE234567890ABCDEF");
		final LiveViewActivity live = watch(camera(sim.uid, true));
		live.findViewById(R.id.recordVideoButton).performClick();
		assertTrue(shown(live, R.id.cameraRecTextView));
		final File[] videos = new File(home, "video/" + sim.uid).listFiles();
		assertEquals(1, videos.length);
		assertTrue(videos[0].getName().matches("VID_\\d{8}_\\d{6}\\.mp4"));
		// The recording is polled until the file has grown enough to hold at least 15 frames.
		Screens.waitFor(() -> videos[0].length() > 50 + 36 * 15); // 15 frames and more
		live.onBackPressed();
		// Back is refused while recording, with the in-recording toast instead.
		assertFalse(live.isFinishing());
		assertEquals(live.getString(R.string.in_recording), ShadowToast.getTextOfLatestToast());

		live.findViewById(R.id.recordVideoButton).performClick();
		assertFalse(shown(live, R.id.cameraRecTextView));
		// Stopping the recording reports the saved file's path in a toast.
		assertEquals(videos[0].getPath(), ShadowToast.getTextOfLatestToast());
		Map<String, byte[]> mp4 = boxes(Files.readAllBytes(videos[0].toPath()));
		// Keys without a slash are the top-level boxes, in file order: ftyp, then mdat, then moov.
		assertEquals("[ftyp, mdat, moov]", mp4.keySet().stream().filter(k -> !k.contains("/")).collect(Collectors.toList()).toString());
		byte[] stsz = mp4.get("moov/trak/mdia/minf/stbl/stsz");
		// In stsz, after version/flags and the fixed sample size, offset 8 holds the sample count.
		int samples = u32(stsz, 8);
		assertTrue(samples >= 15);
		assertEquals(samples * 36, mp4.get("mdat").length); // each frame one 32-byte slice
		// stco has one chunk offset per sample, and stts one entry whose count covers all samples.
		assertEquals(samples, u32(mp4.get("moov/trak/mdia/minf/stbl/stco"), 4));
		assertEquals(samples, u32(mp4.get("moov/trak/mdia/minf/stbl/stts"), 8));
		// The movie duration at offset 16 of mvhd grows by 100 per frame.
		assertEquals(samples * 100, u32(mp4.get("moov/mvhd"), 16)); // 10 fps
		// The file starts on a key frame, and every tenth frame is one.
		byte[] stss = mp4.get("moov/trak/mdia/minf/stbl/stss");
		// Key frames are samples 1, 11, 21 and so on, so their number rounds up: 23 samples give
		// (23 + 9) / 10 = 3 key frames.
		assertEquals((samples + 9) / 10, u32(stss, 4));
		for (int k = 0; k < u32(stss, 4); k++) {
			assertEquals(1 + 10 * k, u32(stss, 8 + 4 * k));
		}
		byte[] tkhd = mp4.get("moov/trak/tkhd");
		// tkhd stores width and height as 16.16 fixed point at offsets 76 and 80; 320 becomes 320
		// << 16.
		assertEquals(320 << 16, u32(tkhd, 76));
		assertEquals(180 << 16, u32(tkhd, 80));
		// The SPS begins after six avcC header bytes and a two-byte length, so its first byte sits
		// at offset 8.
		assertEquals(0x67, mp4.get("moov/trak/mdia/minf/stbl/stsd/avc1/avcC")[8]); // the SPS
	}

	/**
	 * Boxes whose contents are only child boxes, walked into with no bytes skipped.
	 */
	private static final List<String> CONTAINERS = Arrays.asList("moov", "trak", "mdia", "minf", "stbl", "dinf");

	/** The boxes of an MP4 file by path ("moov/trak/tkhd"), top level first, with their contents. */
	static Map<String, byte[]> boxes(byte[] data) {
		return boxes(data, 0, data.length, "", new LinkedHashMap<String, byte[]>());
	}

	private static Map<String, byte[]> boxes(byte[] data, int from, int to, String parent, Map<String, byte[]> out) {
		// Each box starts with a big-endian 32-bit size that includes its 8-byte header, so `p`
		// jumps from box to box by that size.
		for (int p = from; p < to; p += u32(data, p)) {
			String type = new String(data, p + 4, 4, StandardCharsets.US_ASCII);
			// The stored contents drop the 8-byte header; a repeated path keeps only the last
			// box's contents.
			out.put(parent + type, Arrays.copyOfRange(data, p + 8, p + u32(data, p)));
			// stsd has 8 bytes of version, flags and entry count before its entries. avc1 has 78
			// bytes of sample-entry fields before its child boxes. Any other box not in
			// `CONTAINERS` is not entered.
			int skip = type.equals("stsd") ? 8 : type.equals("avc1") ? 78 : CONTAINERS.contains(type) ? 0 : -1;
			if (skip >= 0) {
				boxes(data, p + 8 + skip, p + u32(data, p), parent + type + "/", out);
			}
		}
		return out;
	}

	static int u32(byte[] b, int off) {
		// `ByteBuffer` reads big-endian by default, matching the MP4 byte order.
		return ByteBuffer.wrap(b, off, 4).getInt();
	}
}
