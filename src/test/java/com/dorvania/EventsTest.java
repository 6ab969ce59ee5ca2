/*
 * Runs the event list end to end with the device in Tokyo. It logs in, picks a camera from the
 * events menu, reads today's rows and then searches yesterday. It also covers an empty result, a
 * silent camera that times out and a camera that does not exist. The static helpers `device`,
 * `open`, `rows` and `midnight` build a device, open its list without the menus, read back row
 * texts and find today's start. `EventRulesTest` reuses these helpers.
 */
package com.dorvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvania.bean.DeviceInfo;
import com.dorvania.camera.R;
import com.dorvania.util.DateUtil;
import com.tutk.IOTC.SimulatedCamera;

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Events: the user's cameras, a camera's events of today, another range, and what goes wrong. */
public class EventsTest extends AppTest {
	@Rule
	public final InZone zone = new InZone("Asia/Tokyo");
	static final String UID = "EVTA1B2C3D4E5F6G7H8";
	/**
	 * This UID is never added to `SimulatedCamera`, so opening it can only fail.
	 */
	static final String GONE = "EVTZ9Y8X7W6V5U4T3S2";

	@Test
	public void eventsMenuListsTodaysEventsThenYesterdays() throws Exception {
		server.addUser("eve@example.com", "secret1");
		server.addCamera("eve@example.com", UID, "Porch", "Home", true, false);
		SimulatedCamera sim = SimulatedCamera.add(UID);
		long midnight = midnight();
		long now = System.currentTimeMillis();
		// 90 events today, two reply packets (84 + 6), and one yesterday.
		List<String> today = new ArrayList<String>();
		for (int i = 1; i <= 90; i++) {
			// Spreads the 90 events over i/92 of the time since midnight, so all lie before now,
			// and cuts them to whole seconds. If 9,200,000 ms have passed, event 1 falls at
			// midnight + 100,000.
			long t = (midnight + (now - midnight) * i / 92) / 1000 * 1000;
			sim.addEvent(t, 30);
			today.add(DateUtil.formatToNormalStyle(t));
		}
		// Five hours before midnight falls on the previous day, outside today's search.
		long yesterday = midnight - 5 * 3600 * 1000L;
		sim.addEvent(yesterday, 30);

		MainActivity main = Screens.logInAndSee("eve@example.com", "secret1", "Porch");
		// Menu entry 3 is the events screen; its list holds the user's camera names.
		Screens.menu(main, 3);
		ListView cameras = (ListView) main.findViewById(R.id.list);
		assertEquals(main.getString(R.string.menu_event), main.getTitle().toString());
		assertEquals("Porch", cameras.getAdapter().getItem(0));
		cameras.performItemClick(null, 0, 0);
		// The started activity is only recorded, so the event list is built by hand from the
		// captured intent.
		Intent open = shadowOf(main).getNextStartedActivity();

		final EventListActivity events = Robolectric.buildActivity(EventListActivity.class, open).setup().get();
		// Both reply packets must arrive before all 90 rows show, so the test waits for the full
		// count.
		Screens.waitFor(() -> rows(events).size() == 90);
		assertEquals(today, rows(events));

		// Menu item 0 asks the search screen for a range and expects a result back.
		assertTrue(shadowOf(events).clickMenuItem(0));
		Intent ask = shadowOf(events).getNextStartedActivityForResult().intent;
		EventSearchActivity search = Robolectric.buildActivity(EventSearchActivity.class, ask).setup().get();
		search.findViewById(R.id.btnSearchYesterday).performClick();
		search.findViewById(R.id.btnSearchOK).performClick();
		// The search result is delivered to the event list by hand, completing the round trip.
		shadowOf(events).receiveResult(ask, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		Screens.waitFor(() -> rows(events).size() == 1);
		assertEquals(DateUtil.formatToNormalStyle(yesterday), rows(events).get(0));
	}

	@Test
	public void noEventsNoReplyAndMissingCamera() throws Exception {
		// No events: the empty message, not the list.
		SimulatedCamera.add(UID);
		EventListActivity empty = open(device(UID));
		Screens.waitFor(() -> Screens.texts(empty).contains(empty.getString(R.string.lbl_no_event)));
		assertTrue(rows(empty).isEmpty());
		// Finished before the next session so that its list is out of the way.
		empty.finish();

		// A camera that does not answer: the connection error after 30 s, then a search again finds
		// the event it has by then. Opened from the settings' alarm history row.
		SimulatedCamera sim = SimulatedCamera.add(UID);
		sim.silent = true;
		CameraSettingActivity settings = Robolectric.buildActivity(CameraSettingActivity.class,
				new Intent().putExtra("device", device(UID))).setup().get();
		settings.findViewById(R.id.rlAlarmHistory).performClick();
		EventListActivity silent = Robolectric.buildActivity(EventListActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		String error = silent.getString(R.string.failed_to_connect_camera);
		// After 29 s there is still no error and after one more second there is, which pins the
		// timeout at 30 s.
		ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
		assertFalse(Screens.texts(silent).contains(error));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(Screens.texts(silent).contains(error));
		sim.silent = false;
		// Halfway between midnight and now, in whole seconds, so the event counts as today's.
		long t = midnight() + (System.currentTimeMillis() - midnight()) / 2 / 1000 * 1000;
		sim.addEvent(t, 20);
		// Searching again on the same screen must clear the error and show the new event.
		silent.findViewById(R.id.btnReSearch).performClick();
		Screens.waitFor(() -> rows(silent).size() == 1);
		assertEquals(DateUtil.formatToNormalStyle(t), rows(silent).get(0));
		assertFalse(Screens.texts(silent).contains(error));

		// A camera that isn't there.
		EventListActivity gone = open(device(GONE));
		Screens.waitFor(() -> Screens.texts(gone).contains(error));
	}

	static DeviceInfo device(String uid) {
		// The device's name is "Cam " followed by the UID's first four characters.
		return new DeviceInfo(1, null, "Cam " + uid.substring(0, 4), uid, "", "admin", "", 0, true, false, false,
				false, true, null, null);
	}

	static EventListActivity open(DeviceInfo device) {
		// Opens the list straight from an intent carrying the device, skipping the menus.
		return Robolectric.buildActivity(EventListActivity.class, new Intent().putExtra("deviceInfo", device))
				.setup().get();
	}

	static List<String> rows(EventListActivity activity) {
		ListView list = (ListView) activity.findViewById(R.id.list);
		List<String> rows = new ArrayList<String>();
		// A hidden list, as when the empty message shows, yields no rows even if the adapter has
		// items.
		if (list.getVisibility() == android.view.View.VISIBLE) {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				// Each row view is built from the adapter and its primary text read, so rows count
				// even when scrolled off screen.
				android.view.View row = list.getAdapter().getView(i, null, list);
				rows.add(((TextView) row.findViewById(R.id.cuepointListItemPrimary)).getText().toString());
			}
		}
		return rows;
	}

	static long midnight() {
		// Today's start in the default zone, which `InZone` has set for the running test.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}
}
