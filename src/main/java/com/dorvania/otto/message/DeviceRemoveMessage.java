/*
 * Event object carrying the UID of a camera that has been removed.
 */
package com.dorvania.otto.message;

/**
 * Posted on the bus when a camera has been removed; carries its UID.
 */
public class DeviceRemoveMessage {

	private final String deviceId;

	public DeviceRemoveMessage(String uid) {
		this.deviceId = uid;
	}

	/**
	 * @return the UID of the removed camera
	 */
	public String getDeviceId() {
		return deviceId;
	}
}
