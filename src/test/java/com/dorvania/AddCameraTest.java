package com.dorvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.dorvania.bean.DeviceSearchResult;
import com.dorvania.camera.R;
import com.google.zxing.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Adding a camera from a scanned code; editing and removing it from the camera settings. */
public class AddCameraTest extends AppTest {
	static final String UID = "NEWCAMERA00000000001";
	static final int MENU_SAVE = 101;

	@Test
	public void scanThenAddCameraFromMore() throws Exception {
		server.addUser("ann@example.com", "pw1");
		MainActivity main = logIn("ann@example.com", "pw1");
		main.toggle();
		((ListView) main.findViewById(android.R.id.list)).performItemClick(null, 6, 6);
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.rlAddDeviceByScan).performClick();
		Intent toScan = shadowOf(main).getNextStartedActivity();
		CaptureActivity scan = Robolectric.buildActivity(CaptureActivity.class, toScan).setup().get();
		AccountTest.type(scan, android.R.id.edit, UID);
		scan.findViewById(android.R.id.button1).performClick();
		shadowOf(main).receiveResult(toScan, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		ShadowLooper.idleMainLooper();

		AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals(add.getString(R.string.title_add_device), add.getTitle().toString());
		assertTrue(Screens.texts(add).contains(add.getString(R.string.txtUID) + ": " + UID));
		// Saving without a name is refused.
		assertTrue(clickMenu(add, MENU_SAVE));
		assertEquals(add.getString(R.string.tips_camera_name), ShadowToast.getTextOfLatestToast());
		AccountTest.type(add, R.id.edtNickName, "Garden");
		AccountTest.type(add, R.id.edtSecurityCode, "123456");
		clickMenu(add, MENU_SAVE);
		Screens.waitFor(add::isFinishing);
		assertEquals(add.getString(R.string.tips_add_camera_ok), ShadowToast.getTextOfLatestToast());
		assertEquals("ann@example.com", server.getCameraOwner(UID));
		assertEquals(Arrays.asList(UID), MyCamerasTest.storedUids());
		// An empty location is sent as the default description.
		assertEquals(main.getString(R.string.my_camera_description), AntsApplication.myDeviceList.get(0).location);

		// My cameras now lists it.
		main.toggle();
		((ListView) main.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		assertTrue(Screens.texts(main).contains("Garden"));
	}

	@Test
	public void addCameraChecksTheCodeAndReportsRefusals() throws Exception {
		server.addUser("ann@example.com", "pw1");
		server.addUser("bob@example.com", "pw2");
		server.addCamera("bob@example.com", UID, "Bob's", "Shop", true, false);
		logIn("ann@example.com", "pw1");
		// { scanned code, security code, expected message }
		String[][] tries = { { "NEWCAMERA0000000001", "123456", "tips_dev_uid_character" },
				{ UID, " ", "tips_dev_security_code" },
				{ UID, "123456", "camera_added_by_other_user" },
				{ "NEWCAMERA00000000002", "123456", "failed_to_add_device" } };
		for (String[] attempt : tries) {
			if (attempt[2].equals("failed_to_add_device")) {
				server.stop();
			}
			DeviceSearchResult code = new DeviceSearchResult();
			code.UID = attempt[0];
			AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class,
					new Intent().putExtra("searchResult", code)).setup().get();
			AccountTest.type(add, R.id.edtNickName, "Garden");
			AccountTest.type(add, R.id.edtSecurityCode, attempt[1]);
			ShadowToast.reset();
			clickMenu(add, MENU_SAVE);
			String expected = add.getString(add.getResources().getIdentifier(attempt[2], "string", add.getPackageName()));
			Screens.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(add.isFinishing());
		}
		assertEquals("bob@example.com", server.getCameraOwner(UID));
		assertTrue(AntsApplication.myDeviceList.isEmpty());
	}

	@Test
	public void editNameAndLocationFromCameraSettings() throws Exception {
		server.addUser("ann@example.com", "pw1");
		server.addCamera("ann@example.com", UID, "Hall", "Home", true, false);
		MainActivity main = logIn("ann@example.com", "pw1");
		CameraSettingActivity settings = openSettings(main, "Hall");
		assertTrue(Screens.texts(settings).containsAll(Arrays.asList(UID, "Hall", "Home")));

		settings.findViewById(R.id.rlLocation).performClick();
		AddDeviceActivity edit = Robolectric.buildActivity(AddDeviceActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		assertEquals(edit.getString(R.string.title_modify_device), edit.getTitle().toString());
		AccountTest.type(edit, R.id.edtNickName, "Hallway");
		AccountTest.type(edit, R.id.edtLocation, "Garage");
		AccountTest.type(edit, R.id.edtSecurityCode, "123456");
		clickMenu(edit, MENU_SAVE);
		Screens.waitFor(edit::isFinishing);
		assertEquals(edit.getString(R.string.success_to_update_device), ShadowToast.getTextOfLatestToast());

		assertEquals(Arrays.asList("Hallway", "Garage"), Arrays.asList(server.getCameraNameAndLocation(UID)));
		assertTrue(Screens.texts(settings).containsAll(Arrays.asList("Hallway", "Garage")));
		assertTrue(Screens.texts(main).contains("Hallway"));
	}

	@Test
	public void removeCameraFromCameraSettings() throws Exception {
		server.addUser("ann@example.com", "pw1");
		server.addCamera("ann@example.com", UID, "Hall", "Home", true, false);
		MainActivity main = logIn("ann@example.com", "pw1");
		CameraSettingActivity settings = openSettings(main, "Hall");

		settings.findViewById(R.id.btnCameraRemove).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.sure_to_delete_device), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitFor(settings::isFinishing);
		assertEquals(settings.getString(R.string.success_to_delete_device), ShadowToast.getTextOfLatestToast());

		assertEquals(null, server.getCameraOwner(UID));
		assertTrue(MyCamerasTest.storedUids().isEmpty());
		assertFalse(Screens.texts(main).contains("Hall"));
	}

	/** Waits for My cameras to list the camera and taps its settings icon. */
	static CameraSettingActivity openSettings(MainActivity main, String name) throws Exception {
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		Screens.waitFor(() -> Screens.texts(main).contains(name));
		MyCamerasTest.row(main, name).findViewById(R.id.ivCameraSetting).performClick();
		return Robolectric.buildActivity(CameraSettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}
}
