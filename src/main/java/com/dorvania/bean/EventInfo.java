/*
 * Holds one entry of a camera's event list: when it started, its type, read status and pack type,
 * and a recording length.
 */
package com.dorvania.bean;

import com.tutk.IOTC.AVIOCTRLDEFs;

import java.io.Serializable;

/**
 * An event recorded by the camera, as the event list reply (793) gives it.
 */
public class EventInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Event type: motion detected. */
	public static final byte EVENT_MOTIONDECT = 1;
	/** Event status: not yet seen. */
	public static final byte STATUS_UNREAD = 0;

	/**
	 * Length of an event's recording in seconds. The event list reply has no length, so an event is
	 * taken to last this long.
	 */
	public static final int DEFAULT_LENGTH = 60;

	/** Start time of the event. */
	public AVIOCTRLDEFs.STimeDay sTimeDay;
	public byte type;
	public byte status;
	/**
	 * Kept as received; no code here reads it.
	 */
	public short packType;
	/** Length of the recording in seconds. */
	public int length = DEFAULT_LENGTH;

	/**
	 * length is not a parameter, so every event made here lasts DEFAULT_LENGTH, 60 seconds, until
	 * it is changed.
	 */
	public EventInfo(AVIOCTRLDEFs.STimeDay sTimeDay, byte type, byte status, short packType) {
		this.sTimeDay = sTimeDay;
		this.type = type;
		this.status = status;
		this.packType = packType;
	}
}
