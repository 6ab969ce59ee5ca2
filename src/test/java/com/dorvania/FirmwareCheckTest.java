package com.dorvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dorvania.camera.R;
import com.tutk.IOTC.SimulatedCamera;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

/** Firmware check in CameraUpgradeActivity against the catalogue on firmware.example (port 80). */
public class FirmwareCheckTest extends AppTest {
	static final String UID = "FIRMWARECAMERA000001";

	@Test
	public void moreCameraUpgradeShowsNewerNewestOrTheCatalogueError() throws Exception {
		server.start(80);
		server.setFirmware("IPC_V", "IPC_V1.1.0", "Faster start");
		SimulatedCamera.add(UID).firmwareVersion = "IPC_V1.0.5";
		server.addUser("ann", "pw1");
		server.addCamera("ann", UID, "Hall", "Home", true, false);
		MainActivity main = Screens.logInAndSee("ann", "pw1", "Hall");
		Screens.menu(main, 6);
		main.findViewById(R.id.rlCameraUpgrade).performClick();
		CameraUpgradeActivity choose = Robolectric.buildActivity(CameraUpgradeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Opened without a camera, it asks which one.
		AlertDialog which = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hall", which.getListView().getAdapter().getItem(0));
		which.getListView().performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();

		Intent toUpgrade = shadowOf(choose).getNextStartedActivity();
		CameraUpgradeActivity upgrade = Robolectric.buildActivity(CameraUpgradeActivity.class, toUpgrade).setup().get();
		Screens.waitFor(() -> upgrade.findViewById(R.id.btnUpgrade).getVisibility() == View.VISIBLE);
		assertEquals(Arrays.asList("IPC_V1.0.5", "IPC_V1.1.0", "Faster start"), values(upgrade));

		// Already the newest.
		SimulatedCamera.get(UID).firmwareVersion = "IPC_V1.1.0";
		CameraUpgradeActivity newest = Robolectric.buildActivity(CameraUpgradeActivity.class, toUpgrade).setup().get();
		Screens.waitFor(() -> values(newest).get(2).length() > 0);
		assertEquals(newest.getString(R.string.current_is_the_newest_version), Screens.toast());
		assertEquals(Arrays.asList("IPC_V1.1.0", "IPC_V1.1.0", "The firmware is the newest"), values(newest));
		// A firmware the catalogue doesn't know: its answer is shown.
		SimulatedCamera.get(UID).firmwareVersion = "CAM2_V1.0";
		CameraUpgradeActivity unknown = Robolectric.buildActivity(CameraUpgradeActivity.class, toUpgrade).setup().get();
		Screens.waitFor(() -> values(unknown).get(2).length() > 0);
		assertEquals(Arrays.asList("CAM2_V1.0", "", "No firmware for CAM2_V1.0"), values(unknown));
		assertTrue(newest.findViewById(R.id.btnUpgrade).getVisibility() == View.GONE);
		assertTrue(unknown.findViewById(R.id.btnUpgrade).getVisibility() == View.GONE);
	}

	/** Current version, newest version, note. */
	private static List<String> values(CameraUpgradeActivity screen) {
		String[] texts = new String[3];
		int[] ids = { R.id.tvCurrentVersionNo, R.id.tvNewVersionNo, R.id.tvCameraUpgradeMemo };
		for (int i = 0; i < 3; i++) {
			texts[i] = ((TextView) screen.findViewById(ids[i])).getText().toString();
		}
		return Arrays.asList(texts);
	}
}
