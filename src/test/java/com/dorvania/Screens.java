/*
 * Test helpers that drive and read screens under Robolectric. texts flattens a window into the
 * visible strings a user would read. Most other helpers either act on a view or dialog and then
 * idle the main looper so that posted work runs, or poll with waitFor, because server and camera
 * replies arrive on background threads. Started activities are not run for real; Robolectric only
 * records their intents, so callers such as next and logIn build the following screen from the
 * recorded intent.
 */
package com.dorvania;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Reads a screen as a user would: the texts of its visible views, in layout order. */
public class Screens {
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// A hidden view hides its whole subtree, so texts inside an invisible or gone parent are
		// skipped.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Views with empty text are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Visits children in order, giving depth-first layout order.
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** Runs the main looper until the condition holds (replies come from background threads). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// 500 tries with 10 ms sleeps give about five seconds, plus looper time, before it fails.
		for (int i = 0; i < 500; i++) {
			// Idles before each check so the work the condition depends on has run.
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out waiting for the screen");
	}

	/** The screen that from started last, opened from its intent. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Also fails when nothing was started; the intent is consumed either way.
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError(type.getSimpleName() + " not started, instead: " + intent);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands the result of a finished screen back to the screen that started it for one. */
	public static void returnResult(Activity parent, Activity child) {
		// The child must have called finish, or there is no result to hand back.
		if (!child.isFinishing()) {
			throw new AssertionError(child.getClass().getSimpleName() + " did not finish");
		}
		// The child's own intent identifies which request the result answers.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/** Taps an action bar item; false when the screen does not offer it. */
	public static boolean clickMenu(Activity activity, int id) {
		RoboMenu menu = new RoboMenu(activity);
		// Builds the options menu into a RoboMenu instead of the real action bar, so the
		// activity's items can be found by id.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		MenuItem item = menu.findItem(id);
		// False when the item is missing or the activity did not handle it.
		boolean done = item != null && activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		ShadowLooper.idleMainLooper();
		return done;
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Answers the last dialog with its positive button. */
	public static void confirm() {
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	/** Lets the screen's clock run on (delayed work comes due; no real wait). */
	public static void idleFor(long seconds) {
		// Only the looper's clock moves forward.
		ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
	}

	/** The rows a list shows: per row, the texts of the given views (or of the row itself) joined by spaces. */
	public static List<String> rows(ListView list, int... ids) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// With no ids, each row must itself be a TextView. With ids, views reading "Porch" and
			// "Online" give "Porch Online". Only rows currently laid out are counted.
			String row = ids.length == 0 ? ((TextView) list.getChildAt(i)).getText().toString() : "";
			for (int id : ids) {
				row += (row.isEmpty() ? "" : " ") + ((TextView) list.getChildAt(i).findViewById(id)).getText();
			}
			rows.add(row);
		}
		return rows;
	}

	/** Logs in on LoginActivity and opens the main screen it starts. */
	public static MainActivity logIn(String name, String password) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_username, name);
		type(login, R.id.login_password, password);
		login.findViewById(R.id.loginButton).performClick();
		// Fails through waitFor's timeout if the login never finishes the screen.
		waitFor(login::isFinishing);
		return Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
	}

	/** Logs in and waits until My cameras (loaded after 500 ms) shows the camera. */
	public static MainActivity logInAndSee(String name, String password, String camera) throws Exception {
		MainActivity main = logIn(name, password);
		// Moves the clock past the 500 ms delay before polling.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		waitFor(() -> texts(main).contains(camera));
		return main;
	}

	/** Opens a side menu page: 0 My cameras, 4 Public cameras, 6 More. */
	public static void menu(MainActivity main, int row) {
		// Opens the side menu before its list is clicked.
		main.toggle();
		((ListView) main.findViewById(android.R.id.list)).performItemClick(null, row, row);
		ShadowLooper.idleMainLooper();
	}

	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	public static void answer(int button) {
		// Needs an open dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Waits until the latest toast shows the message. */
	public static void waitForToast(Activity activity, int message) throws Exception {
		String expected = activity.getString(message);
		waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The screen's texts from the first one equal to text on. */
	public static List<String> textsFrom(Activity activity, String text) {
		List<String> texts = texts(activity);
		// The text must be present; an indexOf of -1 makes subList throw.
		return texts.subList(texts.indexOf(text), texts.size());
	}

	/** The row of My cameras showing the camera name. */
	public static View row(MainActivity main, String name) {
		// Lets pending list work lay out the rows first.
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) main.findViewById(R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Rows without that view are skipped.
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.cameraListItemPrimary);
			if (text != null && name.equals(text.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** UIDs in the app's device table. */
	public static List<String> storedUids() {
		List<String> uids = new ArrayList<String>();
		// Rows come in _id order.
		Cursor cursor = new DatabaseManager(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.query("device", new String[] { "dev_uid" }, null, null, null, null, "_id");
		while (cursor.moveToNext()) {
			uids.add(cursor.getString(0));
		}
		cursor.close();
		return uids;
	}
}
