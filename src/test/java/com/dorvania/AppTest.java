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

	/**
	 * Logs in through LoginActivity as a user the server knows, and returns the MainActivity it opens
	 * once My cameras has loaded the user's cameras (count of them) from the server.
	 */
	protected MainActivity logInWithCameras(String name, String password, int count) throws Exception {
		final LoginActivity login = org.robolectric.Robolectric.buildActivity(LoginActivity.class).setup().get();
		((android.widget.TextView) login.findViewById(com.dorvania.camera.R.id.login_username)).setText(name);
		((android.widget.TextView) login.findViewById(com.dorvania.camera.R.id.login_password)).setText(password);
		login.findViewById(com.dorvania.camera.R.id.loginButton).performClick();
		Screens.waitFor(() -> login.isFinishing());
		android.content.Intent main = org.robolectric.Shadows.shadowOf(login).getNextStartedActivity();
		MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class, main).setup().get();
		org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		Screens.waitFor(() -> AntsApplication.myDeviceList.size() == count);
		return activity;
	}
}
