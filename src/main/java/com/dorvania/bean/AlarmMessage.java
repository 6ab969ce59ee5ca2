/*
 * Holds the UID and alarm time of a pushed camera alarm; it is Serializable so it can travel in an
 * Intent.
 */
package com.dorvania.bean;

import java.io.Serializable;

/**
 * An alarm pushed for a camera: its UID and the alarm time, "yyyy-MM-dd HH:mm:ss" in UTC.
 */
public class AlarmMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uid;
	private String alarmTime;

	public AlarmMessage(String uid, String alarmTime) {
		this.uid = uid;
		this.alarmTime = alarmTime;
	}

	public String getUid() {
		return uid;
	}

	public String getAlarmTime() {
		return alarmTime;
	}
}
