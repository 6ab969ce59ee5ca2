/*
 * Opens camera settings straight from a DeviceInfo through AppTest.settings and drives three of
 * its screens against simulated cameras: reboot under other settings, the SD card, and firmware
 * upgrade. It also covers the upgrade entry under More, which first asks which camera to upgrade.
 * Each scenario runs with the camera present and then removed or misreporting. Results are checked
 * through toasts, the screen's text views and the simulated camera's counters and fields.
 * Screens.idleFor and waitFor control time, so the order of removing a camera and advancing the
 * clock decides which message appears.
 */
package com.dorvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.dorvania.camera.R;
import com.tutk.IOTC.SimulatedCamera;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

/** Camera settings: reboot, SD card, firmware, and the upgrade from More. */
public class CameraSettingsTest extends AppTest {

	@Test
	public void rebootIsAnsweredOrReportedAsFailed() throws Exception {
		String uid = "BOOT0000000000000001";
		SimulatedCamera sim = SimulatedCamera.add(uid);
		CameraSettingActivity settings = settings(uid, "Hall");
		settings.findViewById(R.id.rlOtherSetting).performClick();
		CameraAdvanceSettingActivity other = Screens.next(settings, CameraAdvanceSettingActivity.class);
		other.findViewById(R.id.btnReboot).performClick();
		Screens.confirm();
		// The camera has counted one reboot by the time the success toast appears.
		Screens.waitFor(() -> other.getString(R.string.reboot_message_send_success).equals(Screens.toast()));
		assertEquals(1, sim.rebootCount);

		// the camera has gone: no reply comes, and after 10 s the screen says so
		SimulatedCamera.remove(uid);
		other.findViewById(R.id.btnReboot).performClick();
		Screens.confirm();
		// After nine seconds the latest toast is still the earlier success, and the tenth second
		// brings the failure, so the wait for a reply lasts 10 s.
		Screens.idleFor(9);
		assertEquals(other.getString(R.string.reboot_message_send_success), Screens.toast());
		Screens.idleFor(1);
		assertEquals(other.getString(R.string.reboot_message_send_fail), Screens.toast());
	}

	@Test
	public void sdCardStateAndFormat() throws Exception {
		String uid = "CARD0000000000000001";
		SimulatedCamera sim = SimulatedCamera.add(uid);
		sim.sdTotalMB = 7600;
		sim.sdFreeMB = 100;
		final CameraSDCardSettingActivity card = sdCard(uid);
		Screens.waitFor(() -> card.getString(R.string.sdcard_state_normal).equals(text(card, R.id.tvSDCardState)));
		// Total, then free, as the camera reports them.
		assertEquals("7600 MB 100 MB", text(card, R.id.tvSDCardTotalSize) + " " + text(card, R.id.tvSDCardFreeSize));

		card.findViewById(R.id.btnSDCardFormat).performClick();
		Screens.confirm();
		// The camera counts the format first; three more seconds let the screen poll until it
		// reports success.
		Screens.waitFor(() -> sim.formatCount == 1);
		Screens.idleFor(3);
		Screens.waitFor(() -> card.getString(R.string.format_success).equals(Screens.toast()));
		// After the format, free space equals the total: 7600 MB.
		assertEquals("7600 MB", text(card, R.id.tvSDCardFreeSize));

		// the camera goes away while the format is polled: the screen says so and refreshes again
		card.findViewById(R.id.btnSDCardFormat).performClick();
		Screens.confirm();
		Screens.waitFor(() -> sim.formatCount == 2);
		Thread.sleep(100);
		Screens.idleFor(0);
		// The camera is removed after the format has started and before the three-second poll, so
		// the poll finds no camera.
		SimulatedCamera.remove(uid);
		Screens.idleFor(3);
		Screens.waitFor(() -> card.getString(R.string.failed_to_connect_camera).equals(Screens.toast()));
		// Re-adding the camera with a different free size makes the refresh (menu item 0) visibly
		// reload: 7000 MB.
		SimulatedCamera back = SimulatedCamera.add(uid);
		back.sdFreeMB = 7000;
		assertTrue(Screens.clickMenu(card, 0));
		Screens.waitFor(() -> "7000 MB".equals(text(card, R.id.tvSDCardFreeSize)));

		// no card: nothing to format; a card error
		back.sdTotalMB = 0;
		// A total of 0 reads as no card and hides the format button; -1 below reads as a card
		// error with a total of 0 MB.
		assertTrue(Screens.clickMenu(card, 0));
		Screens.waitFor(() -> card.getString(R.string.sdcard_state_nofound).equals(text(card, R.id.tvSDCardState)));
		assertEquals(View.GONE, card.findViewById(R.id.btnSDCardFormat).getVisibility());
		back.sdTotalMB = -1;
		Screens.clickMenu(card, 0);
		Screens.waitFor(() -> card.getString(R.string.sdcard_state_error).equals(text(card, R.id.tvSDCardState)));
		assertEquals("0 MB", text(card, R.id.tvSDCardTotalSize));
	}

	@Test
	public void sdCardFreeErrorAndACameraThatIsNotThere() throws Exception {
		// Only the free size fails (-1). The state shows an error, while the total, not set here,
		// still reads 7600 MB and free reads 0 MB.
		SimulatedCamera.add("CARD0000000000000002").sdFreeMB = -1;
		final CameraSDCardSettingActivity card = sdCard("CARD0000000000000002");
		Screens.waitFor(() -> card.getString(R.string.sdcard_state_error).equals(text(card, R.id.tvSDCardState)));
		assertEquals("7600 MB 0 MB", text(card, R.id.tvSDCardTotalSize) + " " + text(card, R.id.tvSDCardFreeSize));

		// No simulated camera has this UID, so the connection toast appears and all three fields
		// show the load-failed text.
		final CameraSDCardSettingActivity none = sdCard("CARD0000000000000003");
		Screens.waitFor(() -> none.getString(R.string.failed_to_connect_camera).equals(Screens.toast()));
		String failed = none.getString(R.string.data_load_failed);
		assertEquals(Arrays.asList(failed, failed, failed), Arrays.asList(text(none, R.id.tvSDCardState),
				text(none, R.id.tvSDCardTotalSize), text(none, R.id.tvSDCardFreeSize)));
	}

	private static CameraSDCardSettingActivity sdCard(String uid) {
		CameraSettingActivity settings = settings(uid, "Hall");
		settings.findViewById(R.id.rlSDCardSetting).performClick();
		return Screens.next(settings, CameraSDCardSettingActivity.class);
	}

	@Test
	public void firmwareIsCheckedThenUpgraded() throws Exception {
		server.start(80);
		// The catalogue answers for the IPC_V line with version IPC_V1.2.0 and its note.
		server.setFirmware("IPC_V", "IPC_V1.2.0", "Faster start");
		String uid = "FWUP0000000000000001";
		SimulatedCamera sim = SimulatedCamera.add(uid);
		sim.firmwareVersion = "IPC_V1.1.0";
		CameraSettingActivity settings = settings(uid, "Hall");
		settings.findViewById(R.id.rlCameraUpgrade).performClick();
		final CameraUpgradeActivity upgrade = Screens.next(settings, CameraUpgradeActivity.class);
		// The button appears only once both versions are known and the catalogue has a newer one.
		Screens.waitFor(() -> upgrade.findViewById(R.id.btnUpgrade).getVisibility() == View.VISIBLE);
		assertTrue(Screens.texts(upgrade).containsAll(Arrays.asList("IPC_V1.1.0", "IPC_V1.2.0", "Faster start")));
		upgrade.findViewById(R.id.btnUpgrade).performClick();
		Screens.confirm();
		Screens.waitFor(() -> upgrade.getString(R.string.camera_upgrade_send_success).equals(Screens.toast()));
		// The upgrade command makes the simulated camera take the new version and record where it
		// was told to fetch it.
		assertEquals("IPC_V1.2.0", sim.firmwareVersion);
		assertTrue(sim.upgradeUrl.startsWith("http://firmware.example/upload/"));

		// the camera now has the newest firmware: no upgrade is offered
		settings.findViewById(R.id.rlCameraUpgrade).performClick();
		final CameraUpgradeActivity again = Screens.next(settings, CameraUpgradeActivity.class);
		// Reopening with equal versions gives the newest-version toast and keeps the button
		// hidden.
		Screens.waitFor(() -> again.getString(R.string.current_is_the_newest_version).equals(Screens.toast()));
		assertEquals("IPC_V1.2.0", text(again, R.id.tvCurrentVersionNo));
		assertEquals(View.GONE, again.findViewById(R.id.btnUpgrade).getVisibility());

		// a firmware the catalogue doesn't know: its answer is shown, and no upgrade is offered
		sim.firmwareVersion = "CAM2_V1.0";
		// A version outside the catalogue's line: the memo shows the catalogue's answer text and
		// the new-version field stays empty.
		settings.findViewById(R.id.rlCameraUpgrade).performClick();
		final CameraUpgradeActivity unknown = Screens.next(settings, CameraUpgradeActivity.class);
		Screens.waitFor(() -> text(unknown, R.id.tvCameraUpgradeMemo).length() > 0);
		assertEquals("No firmware for CAM2_V1.0", text(unknown, R.id.tvCameraUpgradeMemo));
		assertEquals("", text(unknown, R.id.tvNewVersionNo));
		assertEquals(View.GONE, unknown.findViewById(R.id.btnUpgrade).getVisibility());
	}

	@Test
	public void moreAsksWhichCameraToUpgrade() throws Exception {
		// a guest has no camera to upgrade
		MainActivity guest = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A main screen built without logging in has no cameras, so the upgrade entry finishes at
		// once with a toast.
		Activity chooser = Screens.next(openMore(guest), CameraUpgradeActivity.class);
		assertEquals(chooser.getString(R.string.no_camera_to_upgrade), Screens.toast());
		assertTrue(chooser.isFinishing());

		String uid = "MORE0000000000000002";
		server.addCamera("bob@mail.example", "MORE0000000000000001", "Hall", "", true, false);
		server.addCamera("bob@mail.example", uid, "Garden", "", true, false);
		// Only the second camera is simulated, with its version set, so the chooser's pick can be
		// confirmed by the version shown.
		SimulatedCamera.add(uid).firmwareVersion = "2.0.1";
		final MainActivity main = login("bob@mail.example", "secret2");
		// One second of idling lets the login finish before waiting for the list.
		Screens.idleFor(1);
		Screens.waitFor(() -> Screens.texts(main).contains("Garden"));
		chooser = Screens.next(openMore(main), CameraUpgradeActivity.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The chooser is a list dialog of camera names. Clicking one finishes the chooser and
		// starts the upgrade screen for that camera.
		List<CharSequence> names = Arrays.asList(shadowOf(dialog).getItems());
		assertTrue(names.containsAll(Arrays.asList("Hall", "Garden")));
		shadowOf(dialog).clickOnItem(names.indexOf("Garden"));
		assertTrue(chooser.isFinishing());
		final CameraUpgradeActivity upgrade = Screens.next(chooser, CameraUpgradeActivity.class);
		Screens.waitFor(() -> "2.0.1".equals(text(upgrade, R.id.tvCurrentVersionNo)));
		// its firmware check is answered before the test ends: no catalogue listens here, so it fails
		Screens.waitForToast(upgrade, R.string.fail_to_get_newest_version);
	}

	/** Taps More > camera upgrade. */
	private static Activity openMore(MainActivity main) {
		Screens.menu(main, 6);
		main.findViewById(R.id.rlCameraUpgrade).performClick();
		return main;
	}

	/**
	 * The view must be a TextView, otherwise the cast throws.
	 */
	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
