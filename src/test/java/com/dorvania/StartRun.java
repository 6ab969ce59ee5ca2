package com.dorvania;

import com.dorvania.util.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.VendorServer;

/**
 * The app's start (not a test): Robolectric hosts the app, the web service stand-in runs on
 * 127.0.0.1, and the launcher screen's texts are printed. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {
	@Test
	public void start() throws Exception {
		VendorServer server = new VendorServer();
		PreferenceUtil.getInstance().putString("SERVER_URL", "http://127.0.0.1:" + server.start(0));
		WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		System.out.println("Screen: " + activity.getTitle());
		for (String text : Screens.texts(activity)) {
			System.out.println("  " + text);
		}
		server.stop();
	}
}
