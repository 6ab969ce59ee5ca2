/* Stand-in for the camera P2P SDK's MyCamera: a Camera that remembers the device it stands for. */
package com.tutk.IOTC;

import java.util.UUID;

public class MyCamera extends Camera {
	private final String mUID;
	private final String mAccount;
	private final String mPassword;
	private final int mChannel;
	private final String mUUID = UUID.randomUUID().toString();

	public MyCamera(String name, String uid, String account, String password, int channel) {
		mUID = uid;
		mAccount = account;
		mPassword = password;
		mChannel = channel;
	}

	/** Initialises the P2P module once per process; the simulated network needs no set-up. */
	public static void init() {
	}

	public String getUID() {
		return mUID;
	}

	/** Identifies this camera object (not the device). */
	public String getUUID() {
		return mUUID;
	}

	public String getAccount() {
		return mAccount;
	}

	public String getPassword() {
		return mPassword;
	}

	/** The device's live channel. */
	public int getSelectChannel() {
		return mChannel;
	}
}
