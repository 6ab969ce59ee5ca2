/*
 * Drives the Photos page under Robolectric against snapshot files written to external storage,
 * then checks what the grid and the per-camera list show and what each cell opens. mount marks
 * storage as mounted before every test and sets the snapshot root. snapshot writes one small
 * bitmap into a camera folder with a chosen modification time, so the order of the photos is fully
 * under the test's control. Each test opens the page from the side menu, waits for the adapter to
 * fill, and uses opened to turn grid cells into the files their view intents carry.
 */
package com.dorvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.ListView;

import com.dorvania.camera.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Photos (menu > Photos): by time, by device, view one, delete one. */
public class PhotosTest extends AppTest {
	/**
	 * Root of the per-camera snapshot folders, set again before each test.
	 */
	private File snapshots;

	@Before
	public void mount() {
		// Without the mounted state the app finds no external storage and the grid stays empty.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		snapshots = new File(Environment.getExternalStorageDirectory(), ".ants/home/snapshot");
	}

	/** A snapshot as the live view saves it, taken at the given minute. */
	private File snapshot(String uid, String name, int minute) throws Exception {
		// One folder per camera UID; the by-device tab counts files per folder.
		File file = new File(snapshots, uid + "/" + name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(320, 180, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The modification time is a fixed base plus whole minutes, so minute 3 gives base +
		// 180000 ms and a higher minute always sorts as newer.
		file.setLastModified(1400000000000L + minute * 60000L);
		return file;
	}

	@Test
	public void byTimeShowsNewestFirstOpensOneAndDeletesOne() throws Exception {
		File a1 = snapshot("CAMAAAAAAAAAAAAAAAAA", "IMG_1.jpg", 1);
		File b3 = snapshot("CAMBBBBBBBBBBBBBBBBB", "IMG_3.jpg", 3);
		File a2 = snapshot("CAMAAAAAAAAAAAAAAAAA", "IMG_2.jpg", 2);
		// It must not become a cell: the grid is awaited at exactly three items.
		assertTrue(new File(snapshots, "notes.txt").createNewFile()); // a plain file beside the camera folders
		MainActivity main = openFromMenu(1);
		GridView grid = (GridView) main.findViewById(R.id.grid);
		Screens.waitFor(() -> grid.getAdapter().getCount() == 3);
		// Newest first across both cameras, by minute: 3, 2, 1.
		assertEquals(Arrays.asList(b3, a2, a1), opened(main, grid));

		grid.performItemClick(null, 0, 0);
		Intent view = shadowOf(main).getNextStartedActivity();
		// The viewer is built from the intent that the first cell (b3) started; its 320-pixel
		// width is the width snapshot drew.
		PhotoViewActivity photo = Robolectric.buildActivity(PhotoViewActivity.class, view).setup().get();
		ImageView image = (ImageView) photo.findViewById(R.id.ivPhoto);
		assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		// A tap on the photo closes the viewer.
		image.performClick();
		assertTrue(photo.isFinishing());

		// Long press, then Delete in the context menu.
		grid.getChildAt(1).performLongClick();
		// Child 1 is a2, the second newest; the context menu appears as the latest alert dialog,
		// with Delete as its first item.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.menu_delete), ((MenuItem) menu.getListView().getAdapter().getItem(0)).getTitle());
		shadowOf(menu).clickOnItem(0);
		// Delete removes the file from storage, and the grid then drops its cell.
		assertFalse(a2.exists());
		assertEquals(Arrays.asList(b3, a1), opened(main, grid));
	}

	@Test
	public void byDeviceListsCamerasAndOpensTheirPhotos() throws Exception {
		// Only camera A is known to the app, so its row shows the name Porch while B's row shows
		// its bare UID; the counts 2 and 1 come from the files.
		AntsApplication.myDeviceList.add(LiveViewTest.camera("CAMAAAAAAAAAAAAAAAAA", true));
		File a1 = snapshot("CAMAAAAAAAAAAAAAAAAA", "IMG_1.jpg", 1);
		snapshot("CAMBBBBBBBBBBBBBBBBB", "IMG_3.jpg", 3);
		File a2 = snapshot("CAMAAAAAAAAAAAAAAAAA", "IMG_2.jpg", 2);
		MainActivity main = openFromMenu(1);
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(1); // Robolectric's TabHost keeps the indicators outside the TabWidget
		ShadowLooper.idleMainLooper();
		List<String> rows = Screens.texts(main);
		assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Porch (2)", "CAMBBBBBBBBBBBBBBBBB (1)")));

		ListView cameras = (ListView) main.findViewById(R.id.list);
		int row = 0;
		// Looks up Porch's adapter position rather than assuming one; the assertion above has
		// already shown that the row exists.
		while (!"Porch (2)".equals(cameras.getAdapter().getItem(row))) {
			row++;
		}
		cameras.performItemClick(null, row, row);
		Intent intent = shadowOf(main).getNextStartedActivity();
		PhotoDeviceActivity device = Robolectric.buildActivity(PhotoDeviceActivity.class, intent).setup().get();
		assertEquals("Porch", device.getTitle().toString());
		GridView grid = (GridView) device.findViewById(R.id.grid);
		Screens.waitFor(() -> grid.getAdapter().getCount() == 2);
		// Only A's photos appear, newest first; B's picture is left out.
		assertEquals(Arrays.asList(a2, a1), opened(device, grid));
	}

	/** The photos the grid opens, in grid order. */
	private static List<File> opened(Activity activity, GridView grid) {
		// getNextStartedActivity consumes each click's intent, so every pass reads the intent of
		// its own cell.
		List<File> files = new ArrayList<File>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			grid.performItemClick(null, i, i);
			Intent view = shadowOf(activity).getNextStartedActivity();
			assertEquals(PhotoViewActivity.class.getName(), view.getComponent().getClassName());
			// The viewer receives the photo as a "uri" string extra; its path is compared with the
			// file that was written.
			files.add(new File(Uri.parse(view.getStringExtra("uri")).getPath()));
		}
		return files;
	}
}
