/*
 * Describes one camera as it comes from three sources: a row of the "device" table, the web
 * service's own or public list, or its shared list. Each source has its own constructor and sets
 * only the fields it knows. The rest keep Java defaults, apart from viewAccount, which the
 * web-service constructors set to "admin". copyFrom writes an edited copy back into the instance
 * that lists hold. UID alone decides equality.
 */
package com.dorvania.bean;

import android.os.Environment;

import java.io.Serializable;

/**
 * A camera of the list: the row of table "device" plus the state the web service reports.
 * Two DeviceInfo are equal when they have the same UID.
 */
public class DeviceInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Account of a camera added by this app when the web service gives none. */
	public static final String DEFAULT_VIEW_ACCOUNT = "admin";

	/** Row id in table "device". */
	public long DBID;
	/** Id of the MyCamera that CameraManager made for this camera. */
	public String UUID;
	/**
	 * Display name; it is stored in the column dev_nickname.
	 */
	public String nickName;
	public String UID;
	public String location;
	/**
	 * Login to the camera; it is stored in view_acc and view_pwd.
	 */
	public String viewAccount;
	public String viewPassword;
	/**
	 * Stored in camera_channel, which defaults to 0.
	 */
	public int channelIndex;
	/**
	 * These flags are stored as 0/1 in the columns private, public, share and alarm.
	 */
	public boolean isPrivate;
	public boolean isPublic;
	public boolean isShare;
	public boolean isAlarm;
	/** Own camera (true) or shared by a friend (false). */
	public boolean isMy;
	/**
	 * Never read from the database: only the web-service constructors set it, so a camera loaded
	 * from the table starts offline.
	 */
	public boolean online;
	/** Owner who shared this camera, and the message sent with it. */
	public String shareUser;
	public String shareMessage;
	/** Picture address from the camera list of the web service. */
	public String picUrl;

	/** A camera from the database. */
	public DeviceInfo(long DBID, String UUID, String nickName, String UID, String location, String viewAccount,
			String viewPassword, int channelIndex, boolean isPrivate, boolean isPublic, boolean isShare,
			boolean isAlarm, boolean isMy, String shareUser, String shareMessage) {
		// The online state starts false and picUrl starts null.
		this.DBID = DBID;
		this.UUID = UUID;
		this.nickName = nickName;
		this.UID = UID;
		this.location = location;
		this.viewAccount = viewAccount;
		this.viewPassword = viewPassword;
		this.channelIndex = channelIndex;
		this.isPrivate = isPrivate;
		this.isPublic = isPublic;
		this.isShare = isShare;
		this.isAlarm = isAlarm;
		this.isMy = isMy;
		this.shareUser = shareUser;
		this.shareMessage = shareMessage;
	}

	/** A camera of the web service's own or public list. */
	public DeviceInfo(String UID, String nickName, String location, boolean isPrivate, boolean isPublic,
			boolean isShare, boolean online, String picUrl) {
		// DBID stays 0, and UUID, viewPassword, shareUser and shareMessage stay null until they
		// are set; isMy stays false.
		this.UID = UID;
		this.nickName = nickName;
		this.location = location;
		this.isPrivate = isPrivate;
		this.isPublic = isPublic;
		this.isShare = isShare;
		this.online = online;
		this.picUrl = picUrl;
		this.viewAccount = DEFAULT_VIEW_ACCOUNT;
	}

	/** A camera a friend shared, from the web service's shared list. */
	public DeviceInfo(String UID, String nickName, String location, String shareUser, String shareMessage,
			boolean online) {
		// isMy stays false, as it should for a shared camera, and the private, public, share and
		// alarm flags stay false.
		this.UID = UID;
		this.nickName = nickName;
		this.location = location;
		this.shareUser = shareUser;
		this.shareMessage = shareMessage;
		this.online = online;
		this.viewAccount = DEFAULT_VIEW_ACCOUNT;
	}

	/**
	 * Takes the stored fields of an edited copy of this camera. The online state is kept: it is
	 * refreshed from the web service, not edited.
	 */
	public void copyFrom(DeviceInfo other) {
		// The UID is copied too, and equals and hashCode depend on it. If the copy has a different
		// UID, the object has to be taken out of any hash-based collection first and put back
		// afterwards.
		DBID = other.DBID;
		UUID = other.UUID;
		nickName = other.nickName;
		UID = other.UID;
		location = other.location;
		viewAccount = other.viewAccount;
		viewPassword = other.viewPassword;
		channelIndex = other.channelIndex;
		isPrivate = other.isPrivate;
		isPublic = other.isPublic;
		isShare = other.isShare;
		isAlarm = other.isAlarm;
		isMy = other.isMy;
		shareUser = other.shareUser;
		shareMessage = other.shareMessage;
		picUrl = other.picUrl;
	}

	/**
	 * @return the last frame that LiveViewActivity saved on leaving: .ants/home/device_last_snapshot/UID.jpg
	 *         on external storage (the file may not exist)
	 */
	public String getLastDeviceSnapPath() {
		// Only builds the path and touches no file; with a null UID it would end in "null.jpg".
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/.ants/home/device_last_snapshot/"
				+ UID + ".jpg";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof DeviceInfo)) {
			return false;
		}
		String otherUid = ((DeviceInfo) o).UID;
		// Both UIDs null counts as equal, in line with hashCode returning 0 for a null UID.
		return UID == null ? otherUid == null : UID.equals(otherUid);
	}

	@Override
	public int hashCode() {
		return UID == null ? 0 : UID.hashCode();
	}

	@Override
	public String toString() {
		// For example "Door (ABC123)"; a missing nickname shows as "null".
		return nickName + " (" + UID + ")";
	}
}
