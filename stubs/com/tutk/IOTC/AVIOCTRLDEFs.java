/* Stand-in for the camera P2P SDK's AVIOCTRLDEFs: IO control types and commands, and the
 * little-endian layouts of the requests and records that the app and the camera exchange. */
package com.tutk.IOTC;

import java.io.Serializable;
import java.util.Calendar;
import java.util.TimeZone;

public class AVIOCTRLDEFs {
	public static final int IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL = 794;
	public static final int IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP = 795;
	public static final int IOTYPE_USER_IPCAM_LISTWIFIAP_REQ = 832;
	public static final int IOTYPE_USER_IPCAM_LISTWIFIAP_RESP = 833;

	/** Playback commands (794 request and 795 reply, int at 4 and 0). */
	public static final int AVIOCTRL_RECORD_PLAY_PAUSE = 0;
	public static final int AVIOCTRL_RECORD_PLAY_STOP = 1;
	public static final int AVIOCTRL_RECORD_PLAY_SEEKTIME = 6;
	public static final int AVIOCTRL_RECORD_PLAY_END = 7;
	public static final int AVIOCTRL_RECORD_PLAY_START = 16;

	static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	/** Writes ints little-endian into a new array of the given size. */
	static byte[] ints(int size, int... values) {
		byte[] b = new byte[size];
		for (int i = 0; i < values.length; i++) {
			System.arraycopy(Packet.intToByteArray_Little(values[i]), 0, b, i * 4, 4);
		}
		return b;
	}

	/** An access point: [ssid 32][mode][enctype][signal][status]. */
	public static class SWifiAp implements Serializable {
		private static final long serialVersionUID = 1L;
		public byte[] ssid = new byte[32];
		public byte mode;
		public byte enctype;
		public byte signal;
		public byte status;

		/** Copies the SSID, so callers may reuse their buffer. */
		public SWifiAp(byte[] ssid, byte mode, byte enctype, byte signal, byte status) {
			System.arraycopy(ssid, 0, this.ssid, 0, Math.min(32, ssid.length));
			this.mode = mode;
			this.enctype = enctype;
			this.signal = signal;
			this.status = status;
		}

		public static int getTotalSize() {
			return 36;
		}

		byte[] toByteArray() {
			byte[] b = new byte[36];
			System.arraycopy(ssid, 0, b, 0, 32);
			b[32] = mode;
			b[33] = enctype;
			b[34] = signal;
			b[35] = status;
			return b;
		}
	}

	/** A UTC time: year (little-endian short), month 1-12, day, weekday, hour, minute, second. */
	public static class STimeDay implements Serializable {
		private static final long serialVersionUID = 1L;
		private final byte[] mData = new byte[8];

		public STimeDay(byte[] data) {
			System.arraycopy(data, 0, mData, 0, 8);
		}

		public STimeDay(long utcMs) {
			Calendar c = Calendar.getInstance(UTC);
			c.setTimeInMillis(utcMs);
			System.arraycopy(parseContent(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
					c.get(Calendar.DAY_OF_WEEK), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)),
					0, mData, 0, 8);
		}

		public static byte[] parseContent(int year, int month, int day, int wday, int hour, int minute, int second) {
			return new byte[] { (byte) year, (byte) (year >> 8), (byte) month, (byte) day, (byte) wday, (byte) hour,
					(byte) minute, (byte) second };
		}

		/** The time in epoch ms, the fields read as UTC. */
		public long getTimeInMillis() {
			Calendar c = Calendar.getInstance(UTC);
			c.clear();
			c.set((mData[0] & 0xff) | (mData[1] & 0xff) << 8, mData[2] - 1, mData[3], mData[5], mData[6], mData[7]);
			return c.getTimeInMillis();
		}

		public byte[] toByteArray() {
			return mData.clone();
		}
	}

	/** An event record in the 793 reply: STimeDay, type, status, short. */
	public static class SAvEvent {
		public static int getTotalSize() {
			return 12;
		}
	}

	/** 832: reserved[4]. */
	public static class SMsgAVIoctrlListWifiApReq {
		public static byte[] parseContent() {
			return new byte[4];
		}
	}

	/** 834: ssid[32], password[32], mode, enctype, reserved[10]. */
	public static class SMsgAVIoctrlSetWifiReq {
		public static byte[] parseContent(byte[] ssid, byte[] password, byte mode, byte enctype) {
			byte[] b = new byte[76];
			System.arraycopy(ssid, 0, b, 0, Math.min(32, ssid.length));
			System.arraycopy(password, 0, b, 32, Math.min(32, password.length));
			b[64] = mode;
			b[65] = enctype;
			return b;
		}
	}

	/** 786: int channel, int record type. */
	public static class SMsgAVIoctrlGetRecordReq {
		public static byte[] parseContent(int channel, int recordType) {
			return ints(8, channel, recordType);
		}
	}

	/** 792: int channel, STimeDay start, STimeDay end, event, status, reserved[2]. */
	public static class SMsgAVIoctrlListEventReq {
		public static byte[] parseConent(int channel, long startMs, long endMs, byte event, byte status) {
			byte[] b = ints(24, channel);
			System.arraycopy(new STimeDay(startMs).toByteArray(), 0, b, 4, 8);
			System.arraycopy(new STimeDay(endMs).toByteArray(), 0, b, 12, 8);
			b[20] = event;
			b[21] = status;
			return b;
		}
	}

	/** 794: int channel, int command, int param, STimeDay, reserved[4]. */
	public static class SMsgAVIoctrlPlayRecord {
		public static byte[] parseContent(int channel, int command, int param, byte[] time) {
			byte[] b = ints(24, channel, command, param);
			System.arraycopy(time, 0, b, 12, 8);
			return b;
		}
	}

	/** 816: reserved[4]. */
	public static class SMsgAVIoctrlDeviceInfoReq {
		public static byte[] parseContent() {
			return new byte[4];
		}
	}

	/** 896: int storage, reserved[4]. */
	public static class SMsgAVIoctrlFormatExtStorageReq {
		public static byte[] parseContent(int storage) {
			return ints(8, storage);
		}
	}

	/** 4629: reserved[4]. */
	public static class SMsgAVIoctrlDeviceVersionReq {
		public static byte[] parseContent() {
			return new byte[4];
		}
	}

	/** 4631: the firmware URL, NUL-terminated. */
	public static class SMsgAVIoctrlUpgradeDeviceVersionReq {
		public static byte[] parseContent(String url) {
			byte[] u = url == null ? new byte[0] : url.getBytes(java.nio.charset.Charset.forName("UTF-8"));
			byte[] b = new byte[u.length + 1];
			System.arraycopy(u, 0, b, 0, u.length);
			return b;
		}
	}

	/** 4633: reserved[4]. */
	public static class SMsgAVIoctrlDeviceReboot {
		public static byte[] parseContent() {
			return new byte[4];
		}
	}
}
