/*
 * Shared setup for every app test. Before each test it starts a fresh server, points the app's
 * SERVER_URL preference at the port that start returns, empties the simulated cameras and the
 * static device list, and gives every sound a one-second length. After each test it clears the
 * cameras and stops the server. The static helpers open screens the way a user reaches them.
 */
package com.dorvania;

import android.content.Intent;

import com.dorvania.bean.DeviceInfo;
import com.dorvania.util.PreferenceUtil;
import com.tutk.IOTC.SimulatedCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import server.VendorServer;

/**
 * Base of the app tests: the web service stand-in on 127.0.0.1 with the app pointed at it, no
 * simulated cameras and no cameras in memory, and the app's sounds playable.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected VendorServer server;

	@Before
	public void startServer() throws Exception {
		server = new VendorServer();
		// start(0) returns the port that goes into the URL.
		PreferenceUtil.getInstance().putString("SERVER_URL", "http://127.0.0.1:" + server.start(0));
		SimulatedCamera.clear();
		// The device list is static and would otherwise carry cameras from one test into the next.
		AntsApplication.myDeviceList.clear();
		// Tests that need a longer sound replace this provider after setup.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void stopServer() {
		SimulatedCamera.clear();
		server.stop();
	}

	/** Main screen with the page of the side menu's row (0 My cameras ... 6 More) shown. */
	protected static MainActivity openFromMenu(int row) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screens.menu(main, row);
		return main;
	}

	/** Makes the account on the server and logs in through the login screen; returns the main screen it opens. */
	protected MainActivity login(String name, String password) throws Exception {
		server.addUser(name, password);
		return Screens.logIn(name, password);
	}

	/** The camera settings screen of one of the user's cameras, as My cameras opens it. */
	protected static CameraSettingActivity settings(String uid, String name) {
		DeviceInfo device = new DeviceInfo(1, null, name, uid, "Home", "admin", "", 0, true, false, false, false, true,
				null, null);
		// Both extras are what the settings screen expects when My cameras opens it, so tests can
		// reach settings without logging in.
		Intent intent = new Intent().putExtra("device", device).putExtra("ShouldCloseCamera", true);
		return Robolectric.buildActivity(CameraSettingActivity.class, intent).setup().get();
	}
}
