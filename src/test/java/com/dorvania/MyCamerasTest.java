/*
 * Checks the My cameras list on the main screen against a fake server. Stored cameras show first
 * and are then replaced by the user's own and shared cameras from the server, with the database
 * following. Pull to refresh merges later server changes down to the empty state and closes its
 * header even when the server is down. The long-press menu opens settings for an own camera and
 * deletes own and shared ones. `pull`, `longClick` and `refreshing` drive the list by touch and
 * read its state.
 */
package com.dorvania;

import static com.dorvania.Screens.storedUids;
import static com.dorvania.Screens.textsFrom;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.dorvania.bean.DeviceInfo;
import com.dorvania.camera.R;
import com.dorvania.db.DatabaseManager;
import com.dorvania.fragment.MyCameraFragment;
import com.dorvania.util.PreferenceUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** My cameras: the list from the database and the server, pull to refresh, the context menu. */
public class MyCamerasTest extends AppTest {
	static final String OWN = "OWNCAMERA00000000001", SHARED = "SHAREDCAMERA00000001", OLD = "OLDCAMERA00000000001";

	/** Ann owns Hall (online), Bob shares Shop (offline) with her. */
	private void seed() {
		server.addUser("ann", "pw1");
		server.addUser("bob", "pw2");
		server.addCamera("ann", OWN, "Hall", "Home", true, false);
		// The fifth argument is the online flag: Hall is online, Shop offline.
		server.addCamera("bob", SHARED, "Shop", "Town", false, false);
		server.shareCamera(SHARED, "ann", "Bob's shop");
	}

	@Test
	public void listShowsStoredCamerasThenOwnAndSharedFromServer() throws Exception {
		seed();
		// Adding Hall again with its last flag set makes its row show Public.
		server.addCamera("ann", OWN, "Hall", "Home", true, true);
		// Stored by an earlier run as public; since gone from the server. The app starts afresh.
		new DatabaseManager(RuntimeEnvironment.getApplication()).addMyDevice("Old", OLD, "admin", "code", "Attic", 0,
				false, true, false, false);
		// Clearing this static flag makes the fragment load as on a fresh start, so the stored
		// rows show before the server answers.
		ReflectionHelpers.setStaticField(MyCameraFragment.class, "mCameraLoaded", false);

		MainActivity main = Screens.logIn("ann", "pw1");
		// Before the server replies only the stored camera shows, with its stored state.
		assertEquals(Arrays.asList("Old", "Offline", "Public", "My cameras"), textsFrom(main, "Old"));

		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		Screens.waitFor(() -> Screens.texts(main).contains("Shop"));
		assertEquals(Arrays.asList("Hall", "Online", "Public", "Shop", "Offline", "My cameras"), textsFrom(main, "Hall"));
		// Once the server has answered, the database holds exactly its cameras, in list order, and
		// Old is dropped.
		assertEquals(Arrays.asList(OWN, SHARED), storedUids());
		// The signed requests' data stays out of the log.
		String signed = "token=" + PreferenceUtil.getInstance().getString("TOKEN");
		assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(signed)));
	}

	@Test
	public void pullToRefreshMergesServerChangesDownToTheEmptyState() throws Exception {
		seed();
		server.addCamera("ann", OLD, "Attic", "Home", true, false);
		MainActivity main = Screens.logInAndSee("ann", "pw1", "Shop");

		// Meanwhile Hall goes offline, Attic passes to Bob and Bob stops sharing Shop.
		server.setOnline(OWN, false);
		// Adding a camera under another user moves it away from Ann, and she no longer sees it.
		server.addCamera("bob", OLD, "Attic", "Home", true, false);
		server.addCamera("bob", SHARED, "Shop", "Town", false, false);
		pull(main);
		Screens.waitFor(() -> !Screens.texts(main).contains("Shop"));
		assertEquals(Arrays.asList("Hall", "Offline", "My cameras"), textsFrom(main, "Hall"));
		// Only Hall remains stored after the merge, and it now shows offline.
		assertEquals(Arrays.asList(OWN), storedUids());

		server.addCamera("bob", OWN, "Hall", "Home", true, false);
		pull(main);
		Screens.waitFor(() -> main.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE);
		assertTrue(Screens.texts(main).contains(main.getString(R.string.lbl_no_camera)));
		assertTrue(storedUids().isEmpty());

		// A failed refresh closes the header too.
		server.stop();
		pull(main);
		// Right after the pull the header shows Refreshing; the failed request must still close
		// it.
		assertTrue(refreshing(main));
		Screens.waitFor(() -> !refreshing(main));
	}

	@Test
	public void contextMenuOpensSettingsAndDeletesOwnAndSharedCameras() throws Exception {
		seed();
		MainActivity main = Screens.logInAndSee("ann", "pw1", "Shop");
		AlertDialog menu = longClick(main, "Hall");
		// Item 1 of the context menu is delete; item 0 opens settings.
		assertEquals(main.getString(R.string.menu_delete), menu.getListView().getAdapter().getItem(1).toString());
		menu.getListView().performItemClick(null, 0, 0);
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(CameraSettingActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals(OWN, ((DeviceInfo) settings.getSerializableExtra("device")).UID);

		longClick(main, "Shop").getListView().performItemClick(null, 0, 0);
		// A shared camera cannot be set up, so item 0 on Shop only shows a toast.
		assertEquals(main.getString(R.string.cant_set_share_device), ShadowToast.getTextOfLatestToast());

		// Hall's delete is answered before Shop's, so Shop's row has moved up by then.
		View hall = Screens.row(main, "Hall"), shop = Screens.row(main, "Shop");
		hall.performLongClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		// Polls up to 500 × 10 ms, about 5 s, until the server no longer has an owner for Hall.
		for (int i = 0; i < 500 && server.getCameraOwner(OWN) != null; i++) {
			Thread.sleep(10);
		}
		shop.performLongClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		Screens.waitFor(() -> Screens.texts(main).stream().noneMatch(t -> t.equals("Hall") || t.equals("Shop")));
		// Deleting a shared camera removes Ann from its share list instead of deleting the camera.
		assertTrue(server.getShareUsers(SHARED).isEmpty());
		assertEquals(null, server.getCameraOwner(OWN));
		// Both the in-memory device list and the database end up empty.
		assertTrue(AntsApplication.myDeviceList.isEmpty());
		assertTrue(storedUids().isEmpty());
	}

	/** Long-presses the row and returns the context menu it opens. */
	static AlertDialog longClick(MainActivity main, String name) {
		Screens.row(main, name).performLongClick();
		// The context menu is taken as the latest dialog, so it must be the one just opened.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The list's header says it is refreshing. */
	static boolean refreshing(MainActivity main) {
		// The header's text begins with "Refreshing..." only while a refresh is running.
		return Screens.texts(main).stream().anyMatch(text -> text.startsWith("Refreshing..."));
	}

	/** Pulls the list down from its top and lets go. */
	static void pull(MainActivity main) {
		ListView list = (ListView) main.findViewById(R.id.list);
		long t = SystemClock.uptimeMillis();
		// Down at y 10 near the top, moves every 40 px from 50 to 410, then up at 410; all events
		// share one timestamp.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 50; y <= 410; y += 40) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 410, 0));
	}
}
