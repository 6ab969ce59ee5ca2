/*
 * Holds a start and an end time in epoch ms, taken from the caller's extras or defaulting to
 * today's midnight through now. Preset buttons set both times at once; the two time buttons open a
 * date dialog and then a time dialog for one end. Every change is shown on the two buttons, and OK
 * returns the pair only when the end is after the start.
 */
package com.dorvania;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.dorvania.base.BaseActionBarActivity;
import com.dorvania.camera.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Picks the time range of an event search: a preset or a start and an end picked with the date
 * and time dialogs. Returns RESULT_OK with the long extras "startTime" and "endTime" (local epoch
 * ms), as EventListActivity passes them in.
 */
public class EventSearchActivity extends BaseActionBarActivity implements View.OnClickListener {
	private static final long HOUR = 60 * 60 * 1000L;
	private static final long DAY = 24 * HOUR;
	/**
	 * Formats the two buttons to the minute, in the device's locale and default time zone.
	 */
	private final SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
	private long mStartTime;
	private long mEndTime;
	private Button mBtnStart;
	private Button mBtnEnd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_search);
		setTitle(R.string.event_search_title);
		mEndTime = getIntent().getLongExtra("endTime", System.currentTimeMillis());
		mStartTime = getIntent().getLongExtra("startTime", getMidnight(0));
		mBtnStart = (Button) findViewById(R.id.btnSearchStartTime);
		mBtnEnd = (Button) findViewById(R.id.btnSearchEndTime);
		mBtnStart.setOnClickListener(this);
		mBtnEnd.setOnClickListener(this);
		findViewById(R.id.btnSearchLastHour).setOnClickListener(this);
		findViewById(R.id.btnSearchToday).setOnClickListener(this);
		findViewById(R.id.btnSearchYesterday).setOnClickListener(this);
		findViewById(R.id.btnSearchLast7Days).setOnClickListener(this);
		findViewById(R.id.btnSearchOK).setOnClickListener(this);
		showTimes();
	}

	/**
	 * @return local midnight that starts the day daysAgo days before today
	 */
	private long getMidnight(int daysAgo) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// Fields are cleared to midnight first, then the day is stepped back. For example, daysAgo
		// 1 at 15:30 gives 00:00 of the previous day; Calendar carries the step across month and
		// year boundaries.
		cal.add(Calendar.DAY_OF_MONTH, -daysAgo);
		return cal.getTimeInMillis();
	}

	private void showTimes() {
		mBtnStart.setText(mFormat.format(new Date(mStartTime)));
		mBtnEnd.setText(mFormat.format(new Date(mEndTime)));
	}

	@Override
	public void onClick(View v) {
		long now = System.currentTimeMillis();
		switch (v.getId()) {
		case R.id.btnSearchLastHour:
			mStartTime = now - HOUR;
			mEndTime = now;
			break;
		case R.id.btnSearchToday:
			mStartTime = getMidnight(0);
			mEndTime = now;
			break;
		case R.id.btnSearchYesterday:
			mStartTime = getMidnight(1);
			// Yesterday ends exactly at today's midnight, so the range covers one whole calendar
			// day.
			mEndTime = getMidnight(0);
			break;
		case R.id.btnSearchLast7Days:
			// A plain 7 × 24 h = 604,800,000 ms back from now, not aligned to midnight.
			mStartTime = now - 7 * DAY;
			mEndTime = now;
			break;
		case R.id.btnSearchStartTime:
			pickDateTime(true);
			break;
		case R.id.btnSearchEndTime:
			pickDateTime(false);
			break;
		case R.id.btnSearchOK:
			doSearch();
			// Returns before showTimes, since the activity is either finishing or has just shown a
			// message.
			return;
		default:
			break;
		}
		// For the two picker buttons this shows the unchanged times; the picked value is shown
		// later by onTimeSet.
		showTimes();
	}

	/**
	 * Asks for a date, then a time, and sets the start or end to it.
	 */
	private void pickDateTime(final boolean isStart) {
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(isStart ? mStartTime : mEndTime);
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// The dialog's month is zero-based, as Calendar expects; the old time of day stays
				// until the time dialog sets it.
				cal.set(year, month, day);
				new TimePickerDialog(EventSearchActivity.this, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hour, int minute) {
						cal.set(Calendar.HOUR_OF_DAY, hour);
						cal.set(Calendar.MINUTE, minute);
						cal.set(Calendar.SECOND, 0);
						cal.set(Calendar.MILLISECOND, 0);
						// Only a confirmed time dialog stores the value; cancelling either dialog
						// leaves the start or end as it was.
						if (isStart) {
							mStartTime = cal.getTimeInMillis();
						} else {
							mEndTime = cal.getTimeInMillis();
						}
						showTimes();
					}
				}, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
			}
		}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
	}

	private void doSearch() {
		// Equal times are rejected too, so a returned range always has a positive length.
		if (mEndTime <= mStartTime) {
			getHelper().showMessage(R.string.endtime_cant_less_than_starttime);
			return;
		}
		Intent data = new Intent();
		data.putExtra("startTime", mStartTime);
		data.putExtra("endTime", mEndTime);
		setResult(RESULT_OK, data);
		finish();
	}
}
