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
}
