/*
 * Tests the share and public actions on a camera's advanced settings screen. openAdvancedSettings
 * reaches that screen through login, My cameras and camera settings, with two accounts on the
 * server and the camera owned by the first. Each action goes through a dialog answered by confirm,
 * and its outcome is checked through the toast and the server's share list or public flag. The
 * second test checks that sharing and public exclude each other in both directions.
 */
package com.dorvania;

import static com.dorvania.Screens.confirm;
import static com.dorvania.Screens.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import com.dorvania.camera.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** Camera advanced settings: share to a friend, the share users, public on and off. */
public class CameraSharingTest extends AppTest {
	static final String UID = "OWNCAMERA00000000001";

	@Test
	public void shareToFriendThenListAndRemoveShareUsers() throws Exception {
		CameraAdvanceSettingActivity advanced = openAdvancedSettings();
		// OK with no account asks for one and shows the dialog again.
		AlertDialog share = shareTo(advanced, "");
		waitForToast(advanced, R.string.hint_share_friend_account);
		// A short idle lets the dialog reappear before it is checked.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertTrue(share.isShowing());
		((TextView) share.findViewById(R.id.edtShareFriendAccount)).setText("bob");
		confirm();
		waitForToast(advanced, R.string.success_to_share_device);
		assertEquals(Arrays.asList("bob"), server.getShareUsers(UID));

		advanced.findViewById(R.id.rlShareUserManage).performClick();
		// (the spinner shown meanwhile is a dialog too)
		Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		AlertDialog users = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, users.getListView().getCount());
		assertEquals("bob", users.getListView().getAdapter().getItem(0));
		// Tapping the only user and confirming removes the share; opening the list again then
		// gives only the no-share-user toast.
		users.getListView().performItemClick(null, 0, 0);
		confirm();
		waitForToast(advanced, R.string.success_to_remove_share_device);
		assertEquals(Collections.emptyList(), server.getShareUsers(UID));
		advanced.findViewById(R.id.rlShareUserManage).performClick();
		waitForToast(advanced, R.string.no_share_user);
	}

	@Test
	public void publicOnAndOffAndTheRefusalsBetweenSharingAndPublic() throws Exception {
		CameraAdvanceSettingActivity advanced = openAdvancedSettings();
		TextView toAll = (TextView) advanced.findViewById(R.id.btnShareToAll);
		toAll.performClick();
		confirm();
		waitForToast(advanced, R.string.success_to_add_public_device);
		assertTrue(server.isCameraPublic(UID));
		assertEquals(advanced.getString(R.string.cancel_public_to_all), toAll.getText().toString());
		// Public: it can't be shared with a friend.
		shareTo(advanced, "bob");
		waitForToast(advanced, R.string.cant_share_public_device_other);

		// Turning public off needs no confirmation, unlike turning it on.
		toAll.performClick();
		waitForToast(advanced, R.string.success_to_remove_public_device);
		assertFalse(server.isCameraPublic(UID));
		assertEquals(advanced.getString(R.string.public_to_all), toAll.getText().toString());
		// Shared with a friend: it can't be made public.
		server.shareCamera(UID, "bob", "hi");
		toAll.performClick();
		confirm();
		waitForToast(advanced, R.string.cant_set_shared_device_to_public);
		assertFalse(server.isCameraPublic(UID));
	}

	/** Taps "share to a friend", types the account and answers OK. */
	private static AlertDialog shareTo(CameraAdvanceSettingActivity advanced, String friend) {
		advanced.findViewById(R.id.rlShareToFriend).performClick();
		// The latest dialog is the share dialog that the tap just opened.
		AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) share.findViewById(R.id.edtShareFriendAccount)).setText(friend);
		confirm();
		return share;
	}

	/** Ann logs in and opens her camera's settings, then its advanced settings. */
	private CameraAdvanceSettingActivity openAdvancedSettings() throws Exception {
		server.addUser("ann", "pw1");
		server.addUser("bob", "pw2");
		server.addCamera("ann", UID, "Hall", "Home", true, false);
		CameraSettingActivity settings = AddCameraTest.openSettings(Screens.logInAndSee("ann", "pw1", "Hall"), "Hall");
		settings.findViewById(R.id.rlOtherSetting).performClick();
		// The advanced screen is built from the intent that the settings screen started.
		return Robolectric.buildActivity(CameraAdvanceSettingActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
	}
}
