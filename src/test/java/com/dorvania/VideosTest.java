/*
 * Drives the Videos screen end to end. Two recordings are written where the app reads a camera's
 * videos, and a video account is bound through the More screen. Both rows are then uploaded, one
 * good and one empty, with the upload service started by hand from the intent the screen sends.
 * The test checks the row texts, the records in the app's database, the bytes the returned link
 * serves and the share toast.
 */
package com.dorvania;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dorvania.bean.VideoUploadInfo;
import com.dorvania.camera.R;
import com.dorvania.db.SdCardDbManager;
import com.dorvania.manager.UserManager;
import com.dorvania.service.UploadShareService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

/** Videos (menu > Videos): the recorded files, upload with the bound account, share the link. */
public class VideosTest extends AppTest {
	/**
	 * One camera UID names both the video folder and the camera added to the device list, so each
	 * row can show that camera's name.
	 */
	private static final String UID = "VIDAAAAAAAAAAAAAAAAA";

	@Before
	public void mount() {
		// External storage is reported as mounted so the app can reach the video files. The
		// getYoukuToken token is cleared so each test binds the video account afresh.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		UserManager.getInstance().getYoukuToken().clear();
	}

	/**
	 * Writes a recording into the camera's video folder and stamps its time as a fixed base plus
	 * the given minutes. For example, minute 2 gives 1400000000000 + 120000 = 1400000120000 ms, so
	 * a larger minute means a newer file.
	 */
	private static File video(String name, byte[] data, int minute) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), ".ants/home/video/" + UID + "/" + name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		file.setLastModified(1400000000000L + minute * 60000L);
		return file;
	}

	@Test
	public void uploadWithTheBoundAccountThenShareTheLink() throws Exception {
		// A 40000-byte body with one marked byte; the same array is later compared byte for byte
		// with what the upload link serves.
		byte[] mp4 = new byte[40000];
		mp4[7] = 'p';
		File good = video("VID_20140513_100000.mp4", mp4, 2);
		// The zero-length file is the one whose upload must fail with "The file is empty".
		File empty = video("VID_20140513_090000.mp4", new byte[0], 1);
		AntsApplication.myDeviceList.add(LiveViewTest.camera(UID, true));
		server.addVideoAccount("me@video.example", "secret");

		// More > account settings: bind the video account.
		MainActivity more = openFromMenu(6);
		more.findViewById(R.id.rlAccountSetting).performClick();
		// The account row starts the bind screen; building it from that exact intent keeps any
		// extras the screen expects.
		Intent intent = shadowOf(more).getNextStartedActivity();
		final SnsBindActivity bind = Robolectric.buildActivity(SnsBindActivity.class, intent).setup().get();
		((EditText) bind.findViewById(R.id.edtSnsAccount)).setText("me@video.example");
		((EditText) bind.findViewById(R.id.edtSnsPassword)).setText("secret");
		bind.findViewById(R.id.btnSnsBind).performClick();
		final String bound = bind.getString(R.string.sns_bound_account, "me@video.example");
		// Binding is not finished when the click returns, so the test waits for the bound-account
		// text instead of asserting at once.
		Screens.waitFor(() -> Screens.texts(bind).contains(bound));

		// Videos: newest first, named after their camera, not uploaded yet.
		final MainActivity main = openFromMenu(2);
		final ListView list = (ListView) main.findViewById(R.id.list);
		// Rows appear once the list is filled. The good file (minute 2) sits above the empty one
		// (minute 1) because the list is newest first.
		Screens.waitFor(() -> list.getChildCount() == 2);
		String notUploaded = main.getString(R.string.video_not_uploaded);
		// Each row gives three texts: the camera name with the file name, the upload status and
		// the button label. The first six texts therefore cover both rows.
		assertEquals(Arrays.asList("Porch  " + good.getName(), notUploaded, main.getString(R.string.video_upload),
				"Porch  " + empty.getName(), notUploaded, main.getString(R.string.video_upload)),
				Screens.texts(main).subList(0, 6));

		// Each upload is waited on until its final status shows before the next row is tapped, so
		// the two uploads never overlap.
		upload(main, list.getChildAt(0));
		final String uploaded = main.getString(R.string.video_uploaded);
		Screens.waitFor(() -> Screens.texts(main).contains(uploaded));
		upload(main, list.getChildAt(1));
		final String failed = main.getString(R.string.video_upload_failed, "The file is empty");
		Screens.waitFor(() -> Screens.texts(main).contains(failed));
		// After the uploads, the good row's button turns to Share, while the failed row shows the
		// error and keeps its Upload button.
		assertEquals(Arrays.asList("Porch  " + good.getName(), uploaded, main.getString(R.string.video_share),
				"Porch  " + empty.getName(), failed, main.getString(R.string.video_upload)), Screens.texts(main).subList(0, 6));

		SdCardDbManager db = new SdCardDbManager(main);
		// addVideo is given a path the database already holds. The test relies on it returning
		// that record's id, so the stored progress, URL and error can be read back.
		VideoUploadInfo done = db.getVideoUploadInfo(db.addVideo(good.getPath()));
		assertTrue(done.isUploaded());
		assertEquals(100, done.getProgress());
		assertEquals("The file is empty", db.getVideoUploadInfo(db.addVideo(empty.getPath())).getErrorMsg());
		db.close();
		// The link plays the uploaded file.
		assertArrayEquals(mp4, read(new URL(done.getUrl()).openStream()));

		// The first dialog item is the share stub's first platform, whose callback reports
		// completion at once. Idling the main looper lets the resulting toast appear.
		list.getChildAt(0).findViewById(R.id.btnVideoShare).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		assertEquals(main.getString(R.string.share_success), ShadowToast.getTextOfLatestToast());
	}

	/** Taps Upload on the row; the row shows the upload going on while the service sends the file. */
	private static void upload(MainActivity main, View row) {
		row.findViewById(R.id.btnVideoUpload).performClick();
		ShadowLooper.idleMainLooper();
		// The 0 % uploading text is checked before the service exists, so the screen shows it by
		// itself as soon as Upload is tapped.
		assertTrue(Screens.texts(main).contains(main.getString(R.string.video_uploading, 0)));
		// Robolectric only records the started service. The test builds the service from the
		// recorded intent and delivers one start command (flags 0, start id 1), which performs the
		// upload.
		Intent intent = shadowOf(main).getNextStartedService();
		Robolectric.buildService(UploadShareService.class, intent).create().startCommand(0, 1);
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Copies 8 KB chunks until read reports the end of the stream, then closes the stream.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
