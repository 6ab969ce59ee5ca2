/*
 * Holds one alarm period with a type and start and end times. Identity comes from an id drawn when
 * the alarm is created, not from its contents. An edit screen can therefore change a copy and
 * write it back with copyFrom, and the original still matches in lists. AlarmTime converts between
 * hours and minutes and minutes since midnight.
 */
package com.dorvania.bean;

import java.io.Serializable;
import java.util.Locale;
import java.util.UUID;

/**
 * One period of the camera's alarm schedule: workday (type 0) or weekend (type 1), from a start to an
 * end time of the day. Each alarm gets an id when it is created; copies made by editing or by passing
 * it through an Intent keep that id, and equals compares it.
 */
public class CameraAlarm implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Java serialization restores this stored value instead of drawing a new one, which is how a
	 * copy sent through an Intent still equals its source.
	 */
	private final String id = UUID.randomUUID().toString();
	private int type;
	private AlarmTime startTime;
	private AlarmTime endTime;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public AlarmTime getStartTime() {
		return startTime;
	}

	public void setStartTime(AlarmTime startTime) {
		this.startTime = startTime;
	}

	public AlarmTime getEndTime() {
		return endTime;
	}

	public void setEndTime(AlarmTime endTime) {
		this.endTime = endTime;
	}

	/**
	 * Takes the type and times of an edited copy.
	 */
	public void copyFrom(CameraAlarm other) {
		type = other.type;
		// The AlarmTime objects are shared rather than copied, so changing the hour or minute of
		// one alarm's time also changes the other alarm.
		startTime = other.startTime;
		endTime = other.endTime;
	}

	@Override
	public boolean equals(Object o) {
		// Only the id is compared: two alarms with the same type and times but different ids are
		// not equal.
		return this == o || (o instanceof CameraAlarm && id.equals(((CameraAlarm) o).id));
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	/**
	 * A time of day in hours and minutes; 24:00 marks the end of the day.
	 */
	public static class AlarmTime implements Serializable {

		private static final long serialVersionUID = 1L;

		private int hour;
		private int minute;

		public AlarmTime(int hour, int minute) {
			this.hour = hour;
			this.minute = minute;
		}

		/**
		 * @param minuteOfDay minutes since midnight, 0 to 1440
		 */
		public AlarmTime(int minuteOfDay) {
			// For example, 90 gives 01:30, and 1440 gives 24:00, the end-of-day value.
			this(minuteOfDay / 60, minuteOfDay % 60);
		}

		public int getHour() {
			return hour;
		}

		public void setHour(int hour) {
			this.hour = hour;
		}

		public int getMinute() {
			return minute;
		}

		public void setMinute(int minute) {
			this.minute = minute;
		}

		/**
		 * @return minutes since midnight
		 */
		public int toMinute() {
			// For example, 24:00 gives 1440 and 01:30 gives 90, so the results can be compared
			// with those of other times.
			return hour * 60 + minute;
		}

		/**
		 * @return "HH:mm"
		 */
		@Override
		public String toString() {
			// Locale.US keeps the digits ASCII whatever the device language is; for example 7:05
			// gives "07:05".
			return String.format(Locale.US, "%02d:%02d", hour, minute);
		}
	}
}
