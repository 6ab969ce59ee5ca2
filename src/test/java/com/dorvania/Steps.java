package com.dorvania;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvania.camera.R;
import com.dorvania.db.DatabaseManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Steps of the account and camera jobs. */
class Steps {
	/** Logs in on LoginActivity and opens the main screen it starts. */
	static MainActivity logIn(String name, String password) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_username, name);
		type(login, R.id.login_password, password);
		login.findViewById(R.id.loginButton).performClick();
		Screens.waitFor(login::isFinishing);
		return Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
	}

	/** Logs in and waits until My cameras (loaded after 500 ms) shows the camera. */
	static MainActivity logInAndSee(String name, String password, String camera) throws Exception {
		MainActivity main = logIn(name, password);
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		Screens.waitFor(() -> Screens.texts(main).contains(camera));
		return main;
	}

	/** Opens a side menu page: 0 My cameras, 4 Public cameras, 6 More. */
	static void menu(MainActivity main, int row) {
		main.toggle();
		((ListView) main.findViewById(android.R.id.list)).performItemClick(null, row, row);
		ShadowLooper.idleMainLooper();
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Taps an action bar item of an ActionBarSherlock screen. */
	static void clickMenu(Activity activity, int id) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		ShadowLooper.idleMainLooper();
	}

	/** Answers the last dialog with its positive button. */
	static void confirm() {
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Waits until the latest toast shows the message. */
	static void waitForToast(Activity activity, int message) throws Exception {
		String expected = activity.getString(message);
		Screens.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The screen's texts from the first one equal to text on. */
	static List<String> textsFrom(Activity activity, String text) {
		List<String> texts = Screens.texts(activity);
		return texts.subList(texts.indexOf(text), texts.size());
	}

	/** The row of My cameras showing the camera name. */
	static View row(MainActivity main, String name) {
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) main.findViewById(R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.cameraListItemPrimary);
			if (text != null && name.equals(text.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** UIDs in the app's device table. */
	static List<String> storedUids() {
		List<String> uids = new ArrayList<String>();
		Cursor cursor = new DatabaseManager(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.query("device", new String[] { "dev_uid" }, null, null, null, null, "_id");
		while (cursor.moveToNext()) {
			uids.add(cursor.getString(0));
		}
		cursor.close();
		return uids;
	}
}
