/* Stand-in for the camera P2P SDK's LAN search result. */
package com.tutk.IOTC;

/**
 * One camera that answered a LAN search.
 */
public class st_LanSearchInfo {
	/** The camera's UID, as ASCII bytes without padding. */
	public byte[] UID;

	public st_LanSearchInfo(byte[] uid) {
		UID = uid;
	}
}
