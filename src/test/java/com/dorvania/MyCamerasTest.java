package com.dorvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvania.bean.DeviceInfo;

import com.dorvania.camera.R;
import com.dorvania.db.DatabaseManager;
import com.dorvania.fragment.MyCameraFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** My cameras: the list from the database and the server, pull to refresh, the context menu. */
public class MyCamerasTest extends AppTest {
	static final String OWN = "OWNCAMERA00000000001", SHARED = "SHAREDCAMERA00000001", OLD = "OLDCAMERA00000000001";

	@Test
	public void listShowsStoredCamerasThenOwnAndSharedFromServer() throws Exception {
		server.addUser("ann@example.com", "pw1");
		server.addUser("bob@example.com", "pw2");
		server.addCamera("ann@example.com", OWN, "Hall", "Home", true, true);
		server.addCamera("bob@example.com", SHARED, "Shop", "Town", false, false);
		server.shareCamera(SHARED, "ann@example.com", "Bob's shop");
		// A camera stored by an earlier run of the app, since removed on the server.
		new DatabaseManager(RuntimeEnvironment.getApplication()).addMyDevice("Old", OLD, "admin",
				"code", "Attic", 0, true, false, false, false);
		ReflectionHelpers.setStaticField(MyCameraFragment.class, "mCameraLoaded", false);

		MainActivity main = logIn("ann@example.com", "pw1");
		ShadowLooper.idleMainLooper();
		assertTrue(Screens.texts(main).contains("Old"));

		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		Screens.waitFor(() -> Screens.texts(main).contains("Shop"));
		// Own camera online and public, the friend's camera offline; the old one is gone.
		List<String> texts = Screens.texts(main);
		assertEquals(Arrays.asList("Hall", "Online", "Public", "Shop", "Offline", "My cameras"),
				texts.subList(texts.indexOf("Hall"), texts.size()));
		assertEquals(Arrays.asList(OWN, SHARED), storedUids());
	}

	@Test
	public void emptyListThenPullToRefresh() throws Exception {
		server.addUser("ann@example.com", "pw1");
		MainActivity main = logIn("ann@example.com", "pw1");
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		Screens.waitFor(() -> main.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE);
		assertTrue(Screens.texts(main).contains(main.getString(R.string.lbl_no_camera)));

		server.addCamera("ann@example.com", OWN, "Hall", "Home", true, false);
		pull((ListView) main.findViewById(R.id.list));
		Screens.waitFor(() -> main.findViewById(R.id.empty_layout).getVisibility() == View.GONE);
		List<String> texts = Screens.texts(main);
		assertTrue(texts.containsAll(Arrays.asList("Hall", "Online")));
		assertFalse(texts.contains(main.getString(R.string.lbl_no_camera)));
	}

	@Test
	public void contextMenuOpensSettingsAndDeletesOwnAndSharedCameras() throws Exception {
		server.addUser("ann@example.com", "pw1");
		server.addUser("bob@example.com", "pw2");
		server.addCamera("ann@example.com", OWN, "Hall", "Home", true, false);
		server.addCamera("bob@example.com", SHARED, "Shop", "Town", false, false);
		server.shareCamera(SHARED, "ann@example.com", "Bob's shop");
		MainActivity main = logIn("ann@example.com", "pw1");
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		Screens.waitFor(() -> Screens.texts(main).contains("Shop"));

		AlertDialog menu = longClick(main, "Hall");
		assertEquals(main.getString(R.string.menu_setting), menu.getListView().getAdapter().getItem(0).toString());
		assertEquals(main.getString(R.string.menu_delete), menu.getListView().getAdapter().getItem(1).toString());
		menu.getListView().performItemClick(null, 0, 0);
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(CameraSettingActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals(OWN, ((DeviceInfo) settings.getSerializableExtra("device")).UID);

		longClick(main, "Shop").getListView().performItemClick(null, 0, 0);
		assertEquals(main.getString(R.string.cant_set_share_device), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(main).getNextStartedActivity());

		longClick(main, "Shop").getListView().performItemClick(null, 1, 1);
		Screens.waitFor(() -> !Screens.texts(main).contains("Shop"));
		assertTrue(server.getShareUsers(SHARED).isEmpty());
		longClick(main, "Hall").getListView().performItemClick(null, 1, 1);
		Screens.waitFor(() -> !Screens.texts(main).contains("Hall"));
		assertEquals(null, server.getCameraOwner(OWN));
		assertTrue(storedUids().isEmpty());
	}

	/** Long-presses the row showing the name and returns the context menu it opens. */
	static AlertDialog longClick(MainActivity main, String name) {
		row(main, name).performLongClick();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The list row showing the camera name. */
	static View row(MainActivity main, String name) {
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) main.findViewById(R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.cameraListItemPrimary);
			if (text != null && name.equals(text.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + name);
	}

	static List<String> storedUids() {
		List<String> uids = new ArrayList<String>();
		Cursor cursor = new DatabaseManager(RuntimeEnvironment.getApplication()).getReadableDatabase().query("device",
				new String[] { "dev_uid" }, null, null, null, null, "_id");
		while (cursor.moveToNext()) {
			uids.add(cursor.getString(0));
		}
		cursor.close();
		return uids;
	}

	static void pull(ListView list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 50; y <= 410; y += 40) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 410, 0));
	}
}
