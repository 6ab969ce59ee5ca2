package com.dorvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvania.bean.DeviceInfo;
import com.dorvania.camera.R;
import com.tutk.IOTC.SimulatedCamera;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Firmware check in CameraUpgradeActivity against the catalogue on firmware.example. */
public class FirmwareCheckTest extends AppTest {

	@Test
	public void moreCameraUpgradeShowsTheNewerFirmware() throws Exception {
		String uid = "FIRMWARECAMERA000001";
		server.start(80);
		server.setFirmware("IPC_V", "IPC_V1.1.0", "Faster start");
		SimulatedCamera.add(uid).firmwareVersion = "IPC_V1.0.5";
		server.addUser("ann@example.com", "pw1");
		server.addCamera("ann@example.com", uid, "Hall", "Home", true, false);
		MainActivity main = logIn("ann@example.com", "pw1");
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		Screens.waitFor(() -> Screens.texts(main).contains("Hall"));

		main.toggle();
		((ListView) main.findViewById(android.R.id.list)).performItemClick(null, 6, 6);
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.rlCameraUpgrade).performClick();
		CameraUpgradeActivity choose = Robolectric.buildActivity(CameraUpgradeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Opened without a camera, it asks which one.
		AlertDialog which = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hall", which.getListView().getAdapter().getItem(0));
		which.getListView().performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		assertTrue(choose.isFinishing());

		CameraUpgradeActivity upgrade = Robolectric.buildActivity(CameraUpgradeActivity.class, shadowOf(choose).getNextStartedActivity()).setup().get();
		Screens.waitFor(() -> upgrade.findViewById(R.id.btnUpgrade).getVisibility() == View.VISIBLE);
		assertTrue(Screens.texts(upgrade).containsAll(Arrays.asList("IPC_V1.0.5", "IPC_V1.1.0", "Faster start")));
	}

	@Test
	public void catalogueAnswersNewestAndError() throws Exception {
		server.start(80);
		server.setFirmware("IPC_V", "IPC_V1.1.0", "Faster start");
		// Already the newest.
		CameraUpgradeActivity newest = open("FIRMWARECAMERA000002", "IPC_V1.1.0");
		Screens.waitFor(() -> newest.getString(R.string.current_is_the_newest_version).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(newest.findViewById(R.id.btnUpgrade).getVisibility() == View.VISIBLE);
		assertEquals(Arrays.asList("IPC_V1.1.0", "IPC_V1.1.0", "The firmware is the newest"), values(newest));

		// A camera the catalogue has no firmware for: its answer is shown.
		CameraUpgradeActivity unknown = open("FIRMWARECAMERA000003", "CAM2_V1.0");
		Screens.waitFor(() -> "No firmware for CAM2_V1.0".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(unknown.findViewById(R.id.btnUpgrade).getVisibility() == View.VISIBLE);
		assertEquals(Arrays.asList("CAM2_V1.0", "", "No firmware for CAM2_V1.0"), values(unknown));
	}

	/** Current version, newest version, note. */
	private static List<String> values(CameraUpgradeActivity screen) {
		return Arrays.asList(text(screen, R.id.tvCurrentVersionNo), text(screen, R.id.tvNewVersionNo),
				text(screen, R.id.tvCameraUpgradeMemo));
	}

	private static String text(CameraUpgradeActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static CameraUpgradeActivity open(String uid, String version) {
		SimulatedCamera.add(uid).firmwareVersion = version;
		DeviceInfo device = new DeviceInfo(uid, "Cam", "Home", true, false, false, true, null);
		return Robolectric.buildActivity(CameraUpgradeActivity.class, new Intent().putExtra("device", device)).setup().get();
	}
}
