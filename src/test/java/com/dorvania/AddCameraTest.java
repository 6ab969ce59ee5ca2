/*
 * Drives the add-camera screen through Robolectric against the server that AppTest starts. One
 * test reaches the screen from a scanned code. Another builds it straight from a search result so
 * that each refusal can be triggered. Two more reach the same screen and the settings screen from
 * My cameras to rename and remove an owned camera. Each test checks three things together: the
 * toast shown, what the server holds, and what the main screen and the stored UIDs show
 * afterwards.
 */
package com.dorvania;

import static com.dorvania.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.dorvania.bean.DeviceSearchResult;
import com.dorvania.camera.R;
import com.google.zxing.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Adding a camera from a scanned code; editing and removing it from the camera settings. */
public class AddCameraTest extends AppTest {
	/**
	 * Twenty characters long; the refusal test passes a code one character shorter and expects the
	 * UID-character message.
	 */
	static final String UID = "NEWCAMERA00000000001";
	/**
	 * Item id of the save action in the add-camera screen's menu, passed to Screens.clickMenu.
	 */
	static final int MENU_SAVE = 101;

	@Test
	public void scanThenAddCameraFromMore() throws Exception {
		server.addUser("ann", "pw1");
		MainActivity main = Screens.logIn("ann", "pw1");
		// Row 6 of the side menu is More, where the scan entry sits.
		Screens.menu(main, 6);
		main.findViewById(R.id.rlAddDeviceByScan).performClick();
		Intent toScan = shadowOf(main).getNextStartedActivity();
		CaptureActivity scan = Robolectric.buildActivity(CaptureActivity.class, toScan).setup().get();
		type(scan, android.R.id.edit, UID);
		scan.findViewById(android.R.id.button1).performClick();
		// Hands the scanner's result code and intent back to the main screen as if the scanner had
		// closed. The idle then lets the main screen act on it and start the add-camera screen
		// that the next line builds.
		shadowOf(main).receiveResult(toScan, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		ShadowLooper.idleMainLooper();

		AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertTrue(Screens.texts(add).contains("UID: " + UID));
		// Saving without a name is refused.
		Screens.clickMenu(add, MENU_SAVE);
		assertEquals(add.getString(R.string.tips_camera_name), ShadowToast.getTextOfLatestToast());
		// Once a name and a security code are typed, the same save succeeds and closes the screen.
		type(add, R.id.edtNickName, "Garden");
		type(add, R.id.edtSecurityCode, "123456");
		Screens.clickMenu(add, MENU_SAVE);
		Screens.waitFor(add::isFinishing);
		assertEquals(add.getString(R.string.tips_add_camera_ok), ShadowToast.getTextOfLatestToast());
		// An empty location is sent as the default description.
		assertEquals(Arrays.asList("Garden", add.getString(R.string.my_camera_description)),
				Arrays.asList(server.getCameraNameAndLocation(UID)));
		// The new UID is also kept locally. After switching to My cameras (row 0), the main screen
		// lists the new name.
		assertEquals(Arrays.asList(UID), Screens.storedUids());
		Screens.menu(main, 0);
		assertTrue(Screens.texts(main).contains("Garden"));
	}

	@Test
	public void addCameraChecksTheCodeAndReportsRefusals() throws Exception {
		server.addUser("ann", "pw1");
		server.addUser("bob", "pw2");
		// The full UID already belongs to the second account, so the third attempt must end with
		// the other-user message.
		server.addCamera("bob", UID, "Bob's", "Shop", true, false);
		Screens.logIn("ann", "pw1");
		// { scanned code, security code, message }
		Object[][] tries = { { "NEWCAMERA0000000001", "123456", R.string.tips_dev_uid_character },
				{ UID, " ", R.string.tips_dev_security_code }, { UID, "123456", R.string.camera_added_by_other_user },
				{ "NEWCAMERA00000000002", "123456", R.string.failed_to_add_device } };
		for (Object[] attempt : tries) {
			// The server is stopped only before the last attempt, whose UID no account holds, so
			// that attempt can fail only for lack of an answer.
			if (attempt[2].equals(R.string.failed_to_add_device)) {
				server.stop();
			}
			DeviceSearchResult code = new DeviceSearchResult();
			code.UID = (String) attempt[0];
			// Builds the screen from a search result that has only its UID set, instead of going
			// through the scanner.
			AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class, new Intent().putExtra("searchResult", code)).setup().get();
			type(add, R.id.edtNickName, "Garden");
			type(add, R.id.edtSecurityCode, (String) attempt[1]);
			// Clears earlier toasts so that the wait below can only match the message this attempt
			// produces.
			ShadowToast.reset();
			Screens.clickMenu(add, MENU_SAVE);
			Screens.waitForToast(add, (Integer) attempt[2]);
			// A refused save leaves the screen open for another try.
			assertFalse(add.isFinishing());
		}
		assertEquals("bob", server.getCameraOwner(UID));
		// None of the four attempts put a camera into the in-memory list.
		assertTrue(AntsApplication.myDeviceList.isEmpty());
	}

	@Test
	public void editNameAndLocationFromCameraSettings() throws Exception {
		MainActivity main = logInAsOwner();
		CameraSettingActivity settings = openSettings(main, "Hall");
		assertTrue(Screens.texts(settings).containsAll(Arrays.asList(UID, "Hall", "Home",
				settings.getString(R.string.camera_alarm_closed))));

		settings.findViewById(R.id.rlLocation).performClick();
		// The location row opens the same add-camera screen, here used for editing.
		AddDeviceActivity edit = Screens.next(settings, AddDeviceActivity.class);
		type(edit, R.id.edtNickName, "Hallway");
		type(edit, R.id.edtLocation, "Garage");
		// The security code is asked for here too.
		Screens.clickMenu(edit, MENU_SAVE);
		assertEquals(edit.getString(R.string.tips_dev_security_code), ShadowToast.getTextOfLatestToast());
		type(edit, R.id.edtSecurityCode, "123456");
		Screens.clickMenu(edit, MENU_SAVE);
		Screens.waitFor(edit::isFinishing);
		assertEquals(edit.getString(R.string.success_to_update_device), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Hallway", "Garage"), Arrays.asList(server.getCameraNameAndLocation(UID)));
		// Both the open settings screen and the main list show the new values without being
		// rebuilt.
		assertTrue(Screens.texts(settings).containsAll(Arrays.asList("Hallway", "Garage")));
		assertTrue(Screens.texts(main).contains("Hallway"));
	}

	@Test
	public void removeCameraFromCameraSettings() throws Exception {
		MainActivity main = logInAsOwner();
		CameraSettingActivity settings = openSettings(main, "Hall");
		// Cancel keeps it.
		settings.findViewById(R.id.btnCameraRemove).performClick();
		// Answering the confirmation with its negative button must leave the camera in place.
		Screens.answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(settings.isFinishing());
		settings.findViewById(R.id.btnCameraRemove).performClick();
		Screens.confirm();
		Screens.waitFor(settings::isFinishing);
		assertEquals(settings.getString(R.string.success_to_delete_device), ShadowToast.getTextOfLatestToast());
		// Deletion clears the owner on the server, the local UID store and the camera's row on the
		// main screen.
		assertEquals(null, server.getCameraOwner(UID));
		assertTrue(Screens.storedUids().isEmpty());
		assertFalse(Screens.texts(main).contains("Hall"));
	}

	/**
	 * Creates the owner account with one camera and waits until My cameras shows it, so that
	 * openSettings can find its row.
	 */
	private MainActivity logInAsOwner() throws Exception {
		server.addUser("ann", "pw1");
		server.addCamera("ann", UID, "Hall", "Home", true, false);
		return Screens.logInAndSee("ann", "pw1", "Hall");
	}

	/** Taps the settings icon of the camera in My cameras. */
	static CameraSettingActivity openSettings(MainActivity main, String name) {
		Screens.row(main, name).findViewById(R.id.ivCameraSetting).performClick();
		// Builds the screen that the tap started, as a CameraSettingActivity.
		return Screens.next(main, CameraSettingActivity.class);
	}
}
