/*
 * Covers the camera Wi-Fi flows against simulated cameras: setting a camera's Wi-Fi from More
 * while joined to its access point, and first setup that joins the stronger camera access point in
 * range. It also covers adding a camera after setting its Wi-Fi, the timeout, back and
 * unreachable-network cases of that add, and adding a camera found by LAN search. The helpers at
 * the end act as the phone's radio: inRange sets scan results, connectTo sets the current network
 * and broadcasts the change, and joinEnabledNetwork joins whatever network the app enabled last.
 * Tests alternate between tapping screens and idling loopers or sleeping, because parts of the
 * app's work run in real time.
 */
package com.dorvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvania.bean.DeviceInfo;
import com.dorvania.bean.DeviceSearchResult;
import com.dorvania.camera.R;
import com.google.zxing.CaptureActivity;
import com.tutk.IOTC.SimulatedCamera;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Wi-Fi setup and adding cameras on the LAN. Robolectric's Wi-Fi and connectivity shadows are the
 * phone's radio: the test puts networks in range and joins the one the app asks for.
 */
public class WifiSetupTest extends AppTest {

	@Test
	public void moreSetsTheCameraWifiThroughItsAccessPoint() throws Exception {
		// The access point names in this file are MyAP plus the first three characters of the
		// camera's UID, e.g. INIT0000000000000001 with MyAPINI. The assertions below show HomeNet
		// reported at 80 % and Office as the network the camera is on.
		SimulatedCamera sim = SimulatedCamera.add("INIT0000000000000001");
		sim.addWifiAp("HomeNet", 0, 6, 80, 0);
		sim.addWifiAp("Office", 0, 4, 40, 1);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Menu entry 6 is the More screen, as in the account step of VideosTest.
		Screens.menu(main, 6);
		// not on the camera's access point yet: the user is sent to the Wi-Fi settings
		connectTo("HomeNet");
		main.findViewById(R.id.rlInitSetting).performClick();
		assertEquals(main.getString(R.string.please_select_my_ap_first), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(main).getNextStartedActivity());

		// Joining the camera's access point is what lets the init entry open its screen.
		connectTo("MyAPINI");
		// left during the LAN search, the screen connects to no camera
		main.findViewById(R.id.rlInitSetting).performClick();
		CameraInitSettingActivity left = Screens.next(main, CameraInitSettingActivity.class);
		left.onBackPressed();
		// The 1.5 s sleep plus twenty short idle rounds give the abandoned search time to finish
		// and post any results. The list must still be empty afterwards, so the left screen
		// ignores late results.
		Thread.sleep(1500);
		for (int i = 0; i < 20; i++) {
			Screens.idleFor(0);
			Thread.sleep(10);
		}
		assertTrue(rows(left).isEmpty());

		main.findViewById(R.id.rlInitSetting).performClick();
		final CameraInitSettingActivity init = Screens.next(main, CameraInitSettingActivity.class);
		// There are two rows once the camera's network list has been read; each row is the SSID
		// and the status joined by a space.
		Screens.waitFor(() -> rows(init).size() == 2);
		assertEquals(Arrays.asList("HomeNet Not connected", "Office Connected"), rows(init));
		ListView list = (ListView) init.findViewById(R.id.list);
		// the camera refuses a WPA password shorter than 8 characters
		list.performItemClick(list.getChildAt(0), 0, 0);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.text4)).setText("short");
		Screens.confirm();
		// "short" has 5 characters, so setting it fails and the row keeps its status.
		Screens.waitFor(() -> init.getString(R.string.set_wifi_fail).equals(Screens.toast()));
		assertEquals("HomeNet Not connected", rows(init).get(0));
		list.performItemClick(list.getChildAt(0), 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's two detail fields show the camera's report for HomeNet, signal first and
		// then security.
		assertEquals("80% WPA2 AES", text(dialog, R.id.text5) + " " + text(dialog, R.id.text6));
		((EditText) dialog.findViewById(R.id.text4)).setText("home pass");
		Screens.confirm();
		Screens.waitFor(() -> init.getString(R.string.set_wifi_success).equals(Screens.toast()));
		assertEquals("HomeNet Connected", rows(init).get(0));
		// The simulated camera keeps the SSID and password it last accepted, which proves the full
		// password reached it.
		assertEquals("HomeNet home pass", sim.wifiSsid + " " + sim.wifiPassword);
	}

	@Test
	public void firstSetupJoinsTheCameraThenSetsItsWifi() throws Exception {
		SimulatedCamera sim = SimulatedCamera.add("FRST0000000000000001");
		sim.addWifiAp("HomeNet", 0, 6, 80, 0);
		sim.addWifiAp("Cafe", 0, 1, 60, 0);
		connectTo("HomeNet");
		// two cameras in setup mode: the nearer (stronger) one is joined
		inRange("HomeNet", "MyAPFRS", "MyAPFAR");
		MainActivity main = openFromMenu(6);
		main.findViewById(R.id.rlAutoFirstWifiSetting).performClick();
		final CameraWifiSettingActivity first = Screens.next(main, CameraWifiSettingActivity.class);
		first.findViewById(R.id.btnFirstConfig).performClick();
		// inRange gave HomeNet -50, MyAPFRS -51 and MyAPFAR -52 dBm, so MyAPFRS is the stronger
		// camera. The wait is for the single configured network the app adds for it.
		Screens.waitFor(() -> wifi().getConfiguredNetworks().size() == 1);
		// news of the phone's own network does not end the wait for the camera's
		connectTo("HomeNet");
		// Three seconds of idling plus a real pause must leave the screen still asking to connect,
		// because only joining the camera's network ends its wait.
		Screens.idleFor(3);
		Thread.sleep(200);
		Screens.idleFor(0);
		assertEquals(first.getString(R.string.camera_wifi_config_message_connect_to_wifi), CameraSettingsTest.text(first, R.id.tvMessage));
		// The network the app enabled is MyAPFRS, which confirms the stronger camera was chosen;
		// joining it lets the screen move on after more idling.
		assertEquals("MyAPFRS", joinEnabledNetwork());
		Screens.idleFor(3);
		Screens.waitFor(() -> first.isFinishing());

		final CameraWifiSettingSecondActivity second = Screens.next(first, CameraWifiSettingSecondActivity.class);
		ListView list = (ListView) second.findViewById(R.id.lvCameraWifi);
		// The second screen lists the networks the camera reported, in the order the simulation
		// added them.
		assertEquals(Arrays.asList("HomeNet", "Cafe"), Screens.rows(list));
		// OK with no network checked only shows a toast and keeps the screen open.
		second.findViewById(R.id.btnCameraWifiOK).performClick();
		assertEquals(second.getString(R.string.please_select_wifi), Screens.toast());
		list.setItemChecked(1, true);
		((EditText) second.findViewById(R.id.edtCameraWifiPassword)).setText("cafe pass");
		second.findViewById(R.id.btnCameraWifiOK).performClick();
		Screens.waitFor(() -> second.isFinishing());
		assertEquals(second.getString(R.string.set_wifi_success), Screens.toast());
		assertEquals("Cafe cafe pass", sim.wifiSsid + " " + sim.wifiPassword);
		// the phone has left the camera's access point
		assertTrue(wifi().getConfiguredNetworks().isEmpty());
	}

	@Test
	public void myCamerasAddsACameraAfterSettingItsWifi() throws Exception {
		String uid = "ADDW0000000000000001";
		SimulatedCamera sim = SimulatedCamera.add(uid);
		sim.addWifiAp("HomeNet", 0, 6, 90, 0);
		connectTo("HomeNet");
		inRange("HomeNet", "MyAPADD");
		MainActivity main = login("cat@mail.example", "secret3");
		Screens.idleFor(1);
		main.findViewById(R.id.btnAddDevice).performClick();
		CaptureActivity scan = Screens.next(main, CaptureActivity.class);
		((EditText) scan.findViewById(android.R.id.edit)).setText(uid);
		scan.findViewById(android.R.id.button1).performClick();
		Screens.returnResult(main, scan);

		final AddDeviceAndWifiConfigActivity add = Screens.next(main, AddDeviceAndWifiConfigActivity.class);
		// The Wi-Fi name is filled in from the phone's current network, HomeNet.
		assertEquals("HomeNet", CameraSettingsTest.text(add, R.id.edtWifiName));
		((EditText) add.findViewById(R.id.edtNickName)).setText("Porch");
		((EditText) add.findViewById(R.id.edtWifiPassword)).setText("home pass");
		// The first OK has no security code yet, so the screen stops with a toast and goes no
		// further.
		add.findViewById(R.id.btnOK).performClick();
		assertEquals(add.getString(R.string.tips_dev_security_code), Screens.toast());
		((EditText) add.findViewById(R.id.edtSecurityCode)).setText("123456");
		add.findViewById(R.id.btnOK).performClick();

		// the app finds MyAPADD and joins it, then sets the camera's Wi-Fi
		assertEquals("MyAPADD", joinCameraAccessPoint());
		// The camera gets its Wi-Fi settings only after the phone has joined its access point.
		Screens.waitFor(() -> sim.wifiSsid != null);
		assertEquals("HomeNet home pass", sim.wifiSsid + " " + sim.wifiPassword);
		// the phone is back on its own network; the app waits for the camera, adds it and shows it
		connectTo("HomeNet");
		// Idling 25 s covers the screen's wait for the camera; only after that does the camera
		// appear on the server and live view open.
		Screens.idleFor(25);
		Screens.waitFor(() -> add.isFinishing());
		assertEquals("cat@mail.example", server.getCameraOwner(uid));
		Intent live = shadowOf(add).getNextStartedActivity();
		assertEquals(LiveViewActivity.class.getName(), live.getComponent().getClassName());
		// The live view intent carries a DeviceInfo built with the typed nickname.
		assertEquals("Porch", ((DeviceInfo) live.getSerializableExtra("deviceInfo")).nickName);
	}

	@Test
	public void addThatTimesOutWhileWaitingForTheCameraAddsNothingLater() throws Exception {
		String uid = "ADDW0000000000000003";
		SimulatedCamera sim = SimulatedCamera.add(uid);
		sim.addWifiAp("HomeNet", 0, 6, 90, 0);
		connectTo("HomeNet");
		inRange("HomeNet", "MyAPADD");
		login("eve@mail.example", "secret5");
		// Here the add screen is opened straight from a search result, skipping the scan, with the
		// name and code already typed.
		AddDeviceAndWifiConfigActivity add = adding(uid).get();
		((EditText) add.findViewById(R.id.edtWifiPassword)).setText("home pass");
		add.findViewById(R.id.btnOK).performClick();
		joinCameraAccessPoint();
		Screens.waitFor(() -> sim.wifiSsid != null);
		// the camera stays out of reach until the progress has run out
		sim.online = false;
		connectTo("HomeNet");
		// 150 s of idling runs the progress out while the camera stays offline, ending in the
		// failed-config dialog.
		Screens.idleFor(150);
		Screens.waitFor(() -> add.getString(R.string.camera_wifi_config_message_failed_config)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		// The camera comes back after the failure, then 20 s more of idling and real pauses must
		// not revive the add: no owner on the server and no live view.
		sim.online = true;
		for (int i = 0; i < 4; i++) {
			Screens.idleFor(5);
			Thread.sleep(200);
		}
		assertNull(server.getCameraOwner(uid));
		assertNull(shadowOf(add).getNextStartedActivity());
	}

	@Test
	public void leavingDuringAnAddStopsIt() throws Exception {
		connectTo("HomeNet");
		inRange("HomeNet", "MyAPADD");
		// No simulated camera exists for this UID, so the add cannot get past the access point
		// search before the screen is left.
		ActivityController<AddDeviceAndWifiConfigActivity> controller = adding("ADDW0000000000000004");
		controller.get().findViewById(R.id.btnOK).performClick();
		controller.get().onBackPressed();
		// The activity goes through its full teardown; afterwards, no camera access point may
		// remain configured on the phone.
		controller.pause().stop().destroy();
		Thread.sleep(4500); // the access point search ends
		Screens.idleFor(3);
		assertTrue(wifi().getConfiguredNetworks().isEmpty());
	}

	/** The add screen for the camera, as a scan or search opens it, with a name and security code typed. */
	private static ActivityController<AddDeviceAndWifiConfigActivity> adding(String uid) {
		// Builds the screen as a search would, with only the UID in a DeviceSearchResult extra.
		// setup() takes it to the resumed state so its fields exist for typing. The Wi-Fi password
		// stays empty unless a test types one.
		DeviceSearchResult result = new DeviceSearchResult();
		result.UID = uid;
		Intent intent = new Intent().putExtra("searchResult", result);
		ActivityController<AddDeviceAndWifiConfigActivity> controller = Robolectric.buildActivity(AddDeviceAndWifiConfigActivity.class, intent).setup();
		((EditText) controller.get().findViewById(R.id.edtNickName)).setText("Porch");
		((EditText) controller.get().findViewById(R.id.edtSecurityCode)).setText("123456");
		return controller;
	}

	@Test
	public void addStopsWhenTheCameraCannotSeeThePhonesNetwork() throws Exception {
		String uid = "ADDW0000000000000002";
		SimulatedCamera sim = SimulatedCamera.add(uid);
		// The camera reports only Office while the phone is on HomeNet, so after joining the
		// camera's access point the add must stop.
		sim.addWifiAp("Office", 0, 6, 90, 0);
		connectTo("HomeNet");
		inRange("HomeNet", "MyAPADD");
		AddDeviceAndWifiConfigActivity add = adding(uid).get();
		add.findViewById(R.id.btnOK).performClick();
		joinCameraAccessPoint();
		// The expected text is the message template with XXX replaced by the phone's network name.
		String message = add.getString(R.string.camera_not_found_wifi).replace("XXX", "HomeNet");
		Screens.waitFor(() -> message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		// The camera was never given Wi-Fi settings, and the app removed the access point network
		// it had configured.
		assertNull(sim.wifiSsid);
		assertTrue(wifi().getConfiguredNetworks().isEmpty());
	}

	@Test
	public void lanSearchOffersNewCamerasAndAddsOne() throws Exception {
		// LANS0000000000000001 is already bound to dan on the server and LANS0000000000000003 is
		// off the LAN, so only LANS0000000000000002 may be offered.
		server.addCamera("dan@mail.example", "LANS0000000000000001", "Hall", "", true, false);
		SimulatedCamera.add("LANS0000000000000001");
		SimulatedCamera.add("LANS0000000000000002");
		SimulatedCamera.add("LANS0000000000000003").onLan = false;
		final MainActivity main = login("dan@mail.example", "secret4");
		Screens.idleFor(1);
		// The bound camera's name Hall appearing shows the account's device list has loaded before
		// the search starts.
		Screens.waitFor(() -> Screens.texts(main).contains("Hall"));
		Screens.menu(main, 6);
		main.findViewById(R.id.rlAddDeviceByWifi).performClick();
		final DeviceListActivity found = Screens.next(main, DeviceListActivity.class);
		final ListView list = (ListView) found.findViewById(R.id.lvLanDevices);
		Screens.waitFor(() -> list.getChildCount() > 0);
		assertEquals(Arrays.asList("LANS0000000000000002"), Screens.rows(list));

		list.performItemClick(list.getChildAt(0), 0, 0);
		final AddDeviceActivity add = Screens.next(found, AddDeviceActivity.class);
		((EditText) add.findViewById(R.id.edtNickName)).setText("Porch");
		((EditText) add.findViewById(R.id.edtSecurityCode)).setText("123456");
		Screens.clickMenu(add, 101);
		Screens.waitFor(() -> add.isFinishing());
		assertEquals(add.getString(R.string.tips_add_camera_ok), Screens.toast());
		// The server now records dan as the owner of the camera added from the LAN list.
		assertEquals("dan@mail.example", server.getCameraOwner("LANS0000000000000002"));
	}

	private static WifiManager wifi() {
		// The application's WifiManager; every radio helper works through its Robolectric shadow.
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	/** The radio: the networks a scan finds. */
	private static void inRange(String... ssids) {
		// Each SSID gets a made-up BSSID ending in its index and a signal of -50 minus the index
		// in dBm, so earlier names are stronger. The BSSID stays well-formed for at most ten
		// names.
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (int i = 0; i < ssids.length; i++) {
			results.add(ShadowScanResult.newInstance(ssids[i], "02:00:00:00:00:0" + i, "[ESS]", -50 - i, 2412));
		}
		shadowOf(wifi()).setScanResults(results);
	}

	/** The radio: the phone is on this Wi-Fi network, and the app is told of the change. */
	private static void connectTo(String ssid) {
		// Sets the SSID the WifiManager reports, then a connected Wi-Fi NetworkInfo as both the
		// Wi-Fi entry and the active network, so checks through either manager agree.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(wifi()).setConnectionInfo(info);
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
		shadowOf(connectivity).setActiveNetworkInfo(network);
		// The connectivity broadcast is what reaches the app's receivers; idleFor(0) then runs the
		// work they posted.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Screens.idleFor(0);
	}

	/** Once the add screen has enabled the camera's access point, the radio joins it and the screen's 5 s wait passes; returns its name. */
	private static String joinCameraAccessPoint() throws Exception {
		// Exactly one configured network means the add screen has set up the camera's access point
		// and nothing else.
		Screens.waitFor(() -> wifi().getConfiguredNetworks().size() == 1);
		String ssid = joinEnabledNetwork();
		Screens.idleFor(5);
		return ssid;
	}

	/** The radio joins the network the app enabled last; returns its name. */
	private static String joinEnabledNetwork() {
		// The shadow remembers the network id from the last enableNetwork call, paired with its
		// disable-others flag.
		Pair<Integer, Boolean> enabled = shadowOf(wifi()).getLastEnabledNetwork();
		for (WifiConfiguration config : wifi().getConfiguredNetworks()) {
			if (config.networkId == enabled.first) {
				// WifiConfiguration keeps the SSID in double quotes, so they are stripped before
				// joining; the returned name is unquoted, e.g. MyAPFRS.
				String ssid = config.SSID.replace("\"", "");
				connectTo(ssid);
				return ssid;
			}
		}
		// No configured network carries the id of the last enabled one.
		throw new AssertionError("the app enabled no network");
	}

	private static List<String> rows(CameraInitSettingActivity screen) {
		// Each row as its SSID and status texts joined, e.g. "Office Connected".
		return Screens.rows((ListView) screen.findViewById(R.id.list), R.id.tvSSID, R.id.tvStatus);
	}

	private static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
