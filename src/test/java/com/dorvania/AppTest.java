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
	 * Logs in through LoginActivity against the server, as a user does, and returns the main
	 * screen it opens.
	 */
	protected MainActivity logIn(String name, String password) throws Exception {
		LoginActivity login = org.robolectric.Robolectric.buildActivity(LoginActivity.class).setup().get();
		((android.widget.TextView) login.findViewById(com.dorvania.camera.R.id.login_username)).setText(name);
		((android.widget.TextView) login.findViewById(com.dorvania.camera.R.id.login_password)).setText(password);
		login.findViewById(com.dorvania.camera.R.id.loginButton).performClick();
		Screens.waitFor(login::isFinishing);
		android.content.Intent next = org.robolectric.Shadows.shadowOf(login).getNextStartedActivity();
		return org.robolectric.Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	/** Taps an action bar item of an ActionBarSherlock screen; false when the screen has none with that id. */
	protected static boolean clickMenu(android.app.Activity activity, int id) {
		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(activity);
		activity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
		android.view.MenuItem item = menu.findItem(id);
		boolean done = item != null && activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		return done;
	}
}
