package com.dorvania;

import com.dorvania.util.PreferenceUtil;
import com.tutk.IOTC.SimulatedCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import server.VendorServer;

/**
 * Base of the job tests: the web service stand-in on 127.0.0.1 with the app pointed at it, no
 * simulated cameras and no cameras in memory, and the app's sounds playable.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected VendorServer server;

	@Before
	public void startServer() throws Exception {
		server = new VendorServer();
		PreferenceUtil.getInstance().putString("SERVER_URL", "http://127.0.0.1:" + server.start(0));
		SimulatedCamera.clear();
		AntsApplication.myDeviceList.clear();
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void stopServer() {
		SimulatedCamera.clear();
		server.stop();
	}

	/** Main screen with the page of the side menu's row (0 My cameras ... 6 More) shown. */
	protected static MainActivity openFromMenu(int row) {
		MainActivity main = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
		main.toggle();
		((android.widget.ListView) main.findViewById(android.R.id.list)).performItemClick(null, row, row);
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		return main;
	}
}
