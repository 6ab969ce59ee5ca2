/*
 * Shows an alarm screen for the camera named by the AlarmMessage extra, playing a looping alarm
 * sound for at most one minute. onCreate looks the device up by UID in the local "device" table
 * and closes the screen at once if no row matches. Otherwise it shows the device nickname and
 * alarm time, and offers two buttons: one opens PlaybackActivity at the alarm time, the other just
 * dismisses. Each exit path releases the player and nulls the field, so later paths skip the
 * release.
 */
package com.baidu.push;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorvania.PlaybackActivity;
import com.dorvania.bean.AlarmMessage;
import com.dorvania.bean.DeviceInfo;
import com.dorvania.bean.EventInfo;
import com.dorvania.camera.R;
import com.dorvania.db.DatabaseManager;
import com.dorvania.util.DateUtil;
import com.tutk.IOTC.AVIOCTRLDEFs;

import java.text.SimpleDateFormat;

public class AlarmMessageActivity extends Activity {
	private static final String TAG = "AlarmMessageActivity";
	/**
	 * Public and static, so one flag is shared by all instances; it is true from onCreate until
	 * onDestroy.
	 */
	public static boolean showMessage = false;
	/**
	 * Null whenever no sound is playing; the timer, both buttons and onDestroy all test it before
	 * releasing.
	 */
	MediaPlayer alarmAudio;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message);
		setTitle(R.string.text_alarm);
		showMessage = true;

		Intent intent = getIntent();
		final AlarmMessage alarmMessage = (AlarmMessage) intent
				.getSerializableExtra("alarmMessage");

		final DeviceInfo deviceInfo = findDeviceInfo(alarmMessage.getUid());
		if (deviceInfo == null) {
			Log.d("AlarmMessageActivity", "deviceInfo not found");
			finish();
		} else {
			// The sound starts only after a matching device row is found.
			alarmAudio = MediaPlayer.create(this, R.raw.alarm);
			alarmAudio.setLooping(true);
			alarmAudio.start();

			// stop the alarm sound after one minute
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					// The null test matters because a button or onDestroy may already have
					// released the player before the minute ends.
					if (alarmAudio != null) {
						alarmAudio.release();
						alarmAudio = null;
					}

				}
			}, 60 * 1000);

			// Parsed once and held final, so both the label and the playback click listener use
			// the same instant.
			final long utcTime = DateUtil.parseToUTCTime(alarmMessage
					.getAlarmTime());
			String alarmInfo = deviceInfo.nickName
					+ "\n"
					+ DateUtil.formatToNormalStyle(utcTime);

			TextView JBInfoText = (TextView) findViewById(R.id.JBInfo2);
			JBInfoText.setText(alarmInfo);

			Button seeJBButton = (Button) findViewById(R.id.seeJB);
			seeJBButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(AlarmMessageActivity.this,
							PlaybackActivity.class);
					// Playback is aimed at the alarm's own time; the other EventInfo fields are
					// passed as zero.
					AVIOCTRLDEFs.STimeDay sTimeDay = new AVIOCTRLDEFs.STimeDay(utcTime);
					EventInfo eventInfo = new EventInfo(sTimeDay,
							(byte) 0,
							(byte) 0,
							(short) 0);
					intent.putExtra("deviceInfo", deviceInfo);
					intent.putExtra("eventInfo", eventInfo);
					startActivity(intent);
					if (alarmAudio != null) {
						alarmAudio.release();
						alarmAudio = null;
					}
					// Finishing after startActivity closes the alarm screen, so playback is not
					// opened on top of it.
					finish();
				}
			});

			Button caneJBButton = (Button) findViewById(R.id.caneJB);
			caneJBButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (alarmAudio != null) {
						alarmAudio.release();
						alarmAudio = null;
					}
					finish();
				}
			});
		}
	}

	public String getLocalTime(long utcTime) {
		String pattern = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
		return dateFormat.format(utcTime);
	}

	private DeviceInfo findDeviceInfo(String auid) {
		DatabaseManager dbManager = new DatabaseManager(this);
		SQLiteDatabase database = dbManager.getReadableDatabase();

		Cursor cursor = database.query(
				"device",
				new String[] { "_id",
						"dev_nickname",
						"dev_uid", "view_acc",
						"view_pwd",
						"camera_channel",
						"public",
						"private",
						"share",
						"location",
						"alarm",
						"my",
						"share_user",
						"share_msg" },
				"dev_uid=?", new String[] { auid }, null,
				null, "_id");

		DeviceInfo deviceInfo = null;
		// Only the first row, ordered by _id, is used; with no match the method returns null and
		// onCreate finishes.
		if (cursor.moveToNext()) {
			long id = cursor.getLong(0);
			String nickName = cursor.getString(1);
			String uid = cursor.getString(2);
			String username = cursor.getString(3);
			String password = cursor.getString(4);
			int channel = cursor.getInt(5);
			// Integer flag columns count as true only when they hold exactly 1, so 0, 2 or null
			// all give false.
			boolean isPublic = (cursor.getInt(6) == 1);
			boolean isPrivate = (cursor.getInt(7) == 1);
			boolean isShare = (cursor.getInt(8) == 1);
			String location = cursor.getString(9);
			boolean alarm = (cursor.getInt(10) == 1);
			boolean isMyDevice = (cursor.getInt(11) == 1);
			String shareUser = cursor.getString(12);
			String shareMessage = cursor.getString(13);

			Log.i(TAG, "nickname:" + nickName + " ,dev_uid:" + uid + " ,acc:"
					+ username);
			// isPrivate is passed before isPublic here, the reverse of their column order.
			deviceInfo = new DeviceInfo(id, null, nickName, uid, location,
					username, password, channel, isPrivate, isPublic, isShare,
					alarm, isMyDevice, shareUser, shareMessage);
		}
		// A new DatabaseManager is built on every call, so the cursor and database are closed
		// before returning.
		cursor.close();
		database.close();
		return deviceInfo;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed, so the screen can be left only through its two buttons.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onDestroy() {
		super.onDestroy();
		// Covers leaving the screen while the sound is still looping.
		if (alarmAudio != null) {
			alarmAudio.release();
			alarmAudio = null;
		}
		showMessage = false;
	}
}
