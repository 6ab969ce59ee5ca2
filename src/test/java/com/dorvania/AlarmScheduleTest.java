/*
 * Drives a camera's alarm settings screen against a simulated camera. Its alarmSchedule holds
 * sixteen ints of minutes since midnight: four start/end pairs for workdays, then four for
 * weekends, where a zero pair is unused. The tests seed that array, open the screen from camera
 * settings and wait until its list shows the expected number of windows. They then add, edit and
 * delete windows through the editing screen, save, and compare the array the camera received. Rows
 * are read as time and type text, and the app's push tags show whether the UID is registered.
 */
package com.dorvania;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.baidu.frontia.FrontiaPush;
import com.dorvania.bean.DeviceInfo;
import com.dorvania.camera.R;
import com.dorvania.manager.CameraManager;
import com.dorvania.widget.CustomTimePicker;
import com.dorvania.widget.MySwitch;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.SimulatedCamera;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

/** Camera settings > alarm: the camera's schedule read, windows added, edited and deleted, saved with the push tag. */
public class AlarmScheduleTest extends AppTest {
	private static final String UID = "ALRM0000000000000001";

	@Test
	public void scheduleIsEditedAndSavedToTheCameraWithItsPushTag() throws Exception {
		SimulatedCamera sim = SimulatedCamera.add(UID);
		// Pair 0 is 480-1080, shown as 08:00 - 18:00 on workdays. Pair 4 (ints 8 and 9) is
		// 600-720, shown as 10:00 - 12:00 on weekends.
		int[] schedule = { 480, 1080, 0, 0, 0, 0, 0, 0, 600, 720, 0, 0, 0, 0, 0, 0 };
		System.arraycopy(schedule, 0, sim.alarmSchedule, 0, 16);
		CameraSettingActivity settings = settings(UID, "Hall");
		CameraAlarmSettingActivity alarms = open(settings, 2);
		assertEquals(Arrays.asList("08:00 - 18:00 Workdays", "10:00 - 12:00 Weekends"), rows(alarms));

		// a new window: end before start and equal times are refused; 00:00 - 00:00 is the whole day
		alarms.findViewById(R.id.btnNewAlarm).performClick();
		AddAlarmSettingActivity add = Screens.next(alarms, AddAlarmSettingActivity.class);
		// For a new window, menu item 1 is not available and clickMenu returns false; for an
		// existing window it is the delete action used below.
		assertFalse(Screens.clickMenu(add, 1));
		// 22:00 to 06:00 ends before it starts and is refused with a toast. 09:30 to 09:30 is
		// refused next, and both refusals leave the editing screen open.
		pick(add, 0, 22, 0, 6, 0);
		assertEquals(add.getString(R.string.endtime_cant_less_than_starttime), Screens.toast());
		pick(add, 0, 9, 30, 9, 30);
		assertEquals(add.getString(R.string.starttime_cant_equals_endtime), Screens.toast());
		assertFalse(add.isFinishing());
		// Weekend 00:00 to 00:00 is accepted and listed as Whole day.
		pick(add, 1, 0, 0, 0, 0);
		Screens.returnResult(alarms, add);

		// edit the workday window, delete the 10:00 - 12:00 weekend one
		ListView list = (ListView) alarms.findViewById(R.id.list);
		// Item 0 is the workday window; its new end of 17:30 is stored as 17 * 60 + 30 = 1050.
		list.performItemClick(null, 0, 0);
		AddAlarmSettingActivity edit = Screens.next(alarms, AddAlarmSettingActivity.class);
		pick(edit, 0, 8, 0, 17, 30);
		Screens.returnResult(alarms, edit);
		// Item 1 is still the seeded 10:00 - 12:00 weekend window, with the new whole-day window
		// after it.
		list.performItemClick(null, 1, 1);
		AddAlarmSettingActivity delete = Screens.next(alarms, AddAlarmSettingActivity.class);
		assertTrue(Screens.clickMenu(delete, 1));
		Screens.confirm();
		Screens.returnResult(alarms, delete);
		assertEquals(Arrays.asList("08:00 - 17:30 Workdays", "Whole day Weekends"), rows(alarms));

		// alarm on and save: the schedule reaches the camera, the camera's UID becomes a push tag
		((MySwitch) alarms.findViewById(R.id.swhAlarm)).setChecked(true);
		Screens.clickMenu(alarms, 0);
		Screens.waitFor(() -> alarms.isFinishing());
		assertEquals(alarms.getString(R.string.op_success), Screens.toast());
		// The saved array holds workday pair 480-1050 and the whole weekend day as 0-1440 in pair
		// 4, where the deleted 600-720 window used to be.
		assertArrayEquals(new int[] { 480, 1050, 0, 0, 0, 0, 0, 0, 0, 1440, 0, 0, 0, 0, 0, 0 }, sim.alarmSchedule);
		// Saving with the alarm on adds the UID to the push tags; saving with it off, below,
		// removes it.
		assertTrue(FrontiaPush.listTags(settings).contains(UID));
		assertTrue(Screens.texts(settings).contains(settings.getString(R.string.camera_alarm_opened)));

		// alarm off again: the screen reads the saved schedule back, the tag goes
		CameraAlarmSettingActivity again = open(settings, 2);
		MySwitch alarmSwitch = (MySwitch) again.findViewById(R.id.swhAlarm);
		assertTrue(alarmSwitch.isChecked());
		alarmSwitch.setChecked(false);
		Screens.clickMenu(again, 0);
		Screens.waitFor(() -> again.isFinishing());
		assertFalse(FrontiaPush.listTags(settings).contains(UID));
		assertTrue(Screens.texts(settings).contains(settings.getString(R.string.camera_alarm_closed)));
	}

	@Test
	public void aFifthWindowOfADayTypeIsRefusedOnSave() throws Exception {
		SimulatedCamera sim = SimulatedCamera.add(UID);
		// Four workday pairs, from 01:00 - 02:00 to 07:00 - 08:00, fill that half, so a fifth
		// workday window has no slot.
		int[] schedule = { 60, 120, 180, 240, 300, 360, 420, 480, 0, 0, 0, 0, 0, 0, 0, 0 };
		System.arraycopy(schedule, 0, sim.alarmSchedule, 0, 16);
		CameraSettingActivity settings = settings(UID, "Hall");
		CameraAlarmSettingActivity alarms = open(settings, 4);
		alarms.findViewById(R.id.btnNewAlarm).performClick();
		AddAlarmSettingActivity add = Screens.next(alarms, AddAlarmSettingActivity.class);
		pick(add, 0, 9, 0, 10, 0);
		Screens.returnResult(alarms, add);
		Screens.clickMenu(alarms, 0);
		// The save is refused before the camera's array changes, so it still equals the seed.
		assertEquals(alarms.getString(R.string.too_many_alarm_times), Screens.toast());
		assertFalse(alarms.isFinishing());
		assertArrayEquals(schedule, sim.alarmSchedule);
	}

	@Test
	public void scheduleReplyKeepsUsedSlotsInTheirHalf() throws Exception {
		String uid = "ALRM0000000000000002"; // no such camera: only the replies below arrive
		CameraSettingActivity settings = settings(uid, "Hall");
		settings.findViewById(R.id.rlAlarmSetting).performClick();
		CameraAlarmSettingActivity alarms = Screens.next(settings, CameraAlarmSettingActivity.class);
		// A Camera for the UID lets the screen's reply handler be called directly with made-up
		// replies.
		Camera camera = CameraManager.getCamera(new DeviceInfo(uid, "Hall", "", true, false, false, true, ""));
		// A 72-byte reply, one int shorter than the 76-byte one built below, goes in first; the
		// rows at the end show only the later reply's windows.
		alarms.receiveIOCtrlData(camera, 0, 787, new byte[72]);
		// channel, type, 0, then 16 start/end ints: workday slot 1 has no end (unused), slot 3 and weekend slot 3 are set
		byte[] reply = new byte[76];
		// Pairs of (int position, value). Position 3 + i holds schedule int i, after the three
		// leading ints, at byte offset (3 + i) * 4. Workday pair 1 gets only a start, 300; workday
		// pair 3 gets 60-120 (01:00 - 02:00); weekend pair 3, ints 14 and 15, gets 1200-1380
		// (20:00 - 23:00).
		int[] values = { 3 + 2, 300, 3 + 6, 60, 3 + 7, 120, 3 + 14, 1200, 3 + 15, 1380 };
		for (int i = 0; i < values.length; i += 2) {
			System.arraycopy(Packet.intToByteArray_Little(values[i + 1]), 0, reply, values[i] * 4, 4);
		}
		alarms.receiveIOCtrlData(camera, 0, 787, reply);
		// The list is updated on the main looper.
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("01:00 - 02:00 Workdays", "20:00 - 23:00 Weekends"), rows(alarms));
	}

	/** Opens the alarm screen from the settings screen and waits until it lists that many windows. */
	private static CameraAlarmSettingActivity open(CameraSettingActivity settings, int windows) throws Exception {
		settings.findViewById(R.id.rlAlarmSetting).performClick();
		CameraAlarmSettingActivity alarms = Screens.next(settings, CameraAlarmSettingActivity.class);
		// The list fills only after setup returns, once the camera's schedule has been read.
		Screens.waitFor(() -> rows(alarms).size() == windows);
		return alarms;
	}

	/** Sets the window type (0 workday, 1 weekend) and times as the user turns the wheels, then taps OK. */
	private static void pick(AddAlarmSettingActivity screen, int type, int h1, int m1, int h2, int m2) {
		((WheelView) screen.findViewById(R.id.wvAlarmTimeType)).setCurrentItem(type);
		CustomTimePicker start = (CustomTimePicker) screen.findViewById(R.id.startTimePicker);
		CustomTimePicker end = (CustomTimePicker) screen.findViewById(R.id.endTimePicker);
		start.setCurrentHour(h1);
		start.setCurrentMinute(m1);
		end.setCurrentHour(h2);
		end.setCurrentMinute(m2);
		// OK submits the wheels' values; a refused pair leaves the screen open with a toast, as
		// the first test shows.
		screen.findViewById(R.id.btnOK).performClick();
	}

	private static List<String> rows(CameraAlarmSettingActivity screen) {
		// Each row is the time text and the type text joined by a space, for example "08:00 -
		// 18:00 Workdays".
		return Screens.rows((ListView) screen.findViewById(R.id.list), R.id.tvTime, R.id.tvType);
	}
}
