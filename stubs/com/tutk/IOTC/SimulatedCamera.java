/* Stand-in for the far end of the camera P2P SDK: simulated cameras, one per UID, that a run or a
 * test creates with their state. Camera sessions talk to these instead of the network. */
package com.tutk.IOTC;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A camera's state and its answers to IO control requests (playback is served per session by
 * {@link Camera}). Fields may be changed by a run at any time.
 */
public class SimulatedCamera {
	private static final Map<String, SimulatedCamera> CAMERAS = new LinkedHashMap<String, SimulatedCamera>();
	private static final Charset UTF8 = Charset.forName("UTF-8");
	/** An IO control message holds at most 1024 bytes, so a 793 reply carries up to 84 events. */
	private static final int EVENTS_PER_PACKET = (1024 - 12) / 12;

	/** Event playback runs this many times faster than real time (1 = real time): raise it so events end sooner. */
	public static volatile float playbackSpeed = 1f;

	public final String uid;
	public volatile String firmwareVersion = "1.0.0";
	/** SD card size in MB: total 0 = no card, total -1 = card error (free is then told as 0); free -1 = card error. */
	public volatile int sdTotalMB = 7600;
	public volatile int sdFreeMB = 5200;
	/** Alarm schedule: 4 workday then 4 weekend {start, end} pairs, minutes of the day; end 0 = unused. */
	public final int[] alarmSchedule = new int[16];
	public final List<AVIOCTRLDEFs.SWifiAp> wifiAps = new CopyOnWriteArrayList<AVIOCTRLDEFs.SWifiAp>();
	public final List<Event> events = new CopyOnWriteArrayList<Event>();
	/** Found by Camera.SearchLAN. */
	public volatile boolean onLan = true;
	/** Reachable over P2P; false makes connect fail. */
	public volatile boolean online = true;
	/** Set by a 834 request. */
	public volatile String wifiSsid;
	public volatile String wifiPassword;
	/** The version an upgrade installs; null takes it from the URL (query "version", else file name). */
	public volatile String nextVersion;
	/** Set by a 4631 request. */
	public volatile String upgradeUrl;
	public volatile int rebootCount;
	public volatile int formatCount;
	/** The password an AV channel must be started with; null takes any. */
	public volatile String password;
	/** Leaves IO control requests unanswered (a camera that stops answering). */
	public volatile boolean silent;
	/** True while some session listens to the camera's sound. */
	public volatile boolean listening;

	final Set<Camera> sessions = new CopyOnWriteArraySet<Camera>();

	/** A recorded event on the camera's card. */
	public static class Event {
		public final long timeMs;
		public final int lengthSec;

		public Event(long timeMs, int lengthSec) {
			this.timeMs = timeMs;
			this.lengthSec = lengthSec;
		}

		public long endMs() {
			return timeMs + lengthSec * 1000L;
		}
	}

	private SimulatedCamera(String uid) {
		this.uid = uid;
	}

	/** Creates the camera with this UID (replacing an existing one) with default state. */
	public static SimulatedCamera add(String uid) {
		remove(uid);
		SimulatedCamera sim = new SimulatedCamera(uid);
		synchronized (CAMERAS) {
			CAMERAS.put(uid, sim);
		}
		return sim;
	}

	public static SimulatedCamera get(String uid) {
		synchronized (CAMERAS) {
			return uid == null ? null : CAMERAS.get(uid);
		}
	}

	/** The camera disappears: its sessions are closed and later connects fail. */
	public static void remove(String uid) {
		SimulatedCamera sim;
		synchronized (CAMERAS) {
			sim = CAMERAS.remove(uid);
		}
		if (sim != null) {
			sim.closeSessions();
		}
	}

	public static void clear() {
		for (SimulatedCamera sim : all()) {
			remove(sim.uid);
		}
	}

	static List<SimulatedCamera> all() {
		synchronized (CAMERAS) {
			return new ArrayList<SimulatedCamera>(CAMERAS.values());
		}
	}

	private void closeSessions() {
		for (Camera camera : sessions) {
			camera.disconnect();
		}
	}

	public Event addEvent(long timeMs, int lengthSec) {
		Event event = new Event(timeMs, lengthSec);
		events.add(event);
		return event;
	}

	public AVIOCTRLDEFs.SWifiAp addWifiAp(String ssid, int mode, int enctype, int signal, int status) {
		AVIOCTRLDEFs.SWifiAp ap = new AVIOCTRLDEFs.SWifiAp(ssid.getBytes(UTF8), (byte) mode, (byte) enctype,
				(byte) signal, (byte) status);
		wifiAps.add(ap);
		return ap;
	}

	/** Events sorted by time. */
	List<Event> sortedEvents() {
		List<Event> list = new ArrayList<Event>(events);
		Collections.sort(list, new Comparator<Event>() {
			public int compare(Event a, Event b) {
				return a.timeMs < b.timeMs ? -1 : a.timeMs == b.timeMs ? 0 : 1;
			}
		});
		return list;
	}

	/** The event playing at time t, else the next one after it, else null. */
	Event findEvent(long t) {
		for (Event e : sortedEvents()) {
			if (t < e.endMs()) {
				return e;
			}
		}
		return null;
	}

	/** A reply to an IO control request. */
	static class Reply {
		final int type;
		final byte[] data;

		Reply(int type, byte[] data) {
			this.type = type;
			this.data = data;
		}
	}

	/** Answers a request (other than playback), changing the state where the request does. */
	List<Reply> answer(int type, byte[] req) {
		List<Reply> replies = new ArrayList<Reply>();
		switch (type) {
		case 784: // set alarm schedule: 16 ints, then channel, record type, 0
			synchronized (alarmSchedule) {
				for (int i = 0; i < 16; i++) {
					alarmSchedule[i] = Packet.byteArrayToInt_Little(req, i * 4);
				}
			}
			replies.add(new Reply(785, AVIOCTRLDEFs.ints(8, 0)));
			break;
		case 786: { // get alarm schedule: channel, record type, 0, then the 16 ints
			int[] values = new int[19];
			values[0] = Packet.byteArrayToInt_Little(req, 0);
			values[1] = Packet.byteArrayToInt_Little(req, 4);
			synchronized (alarmSchedule) {
				System.arraycopy(alarmSchedule, 0, values, 3, 16);
			}
			replies.add(new Reply(787, AVIOCTRLDEFs.ints(76, values)));
			break;
		}
		case 792:
			listEvents(req, replies);
			break;
		case 816: { // device info: total MB at 40, free MB at 44 (0 without a working card)
			byte[] info = new byte[56];
			System.arraycopy(AVIOCTRLDEFs.ints(8, sdTotalMB, sdTotalMB > 0 ? sdFreeMB : 0), 0, info, 40, 8);
			replies.add(new Reply(817, info));
			break;
		}
		case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_REQ: { // access points: count, then 36-byte records
			List<AVIOCTRLDEFs.SWifiAp> aps = new ArrayList<AVIOCTRLDEFs.SWifiAp>(wifiAps);
			byte[] list = AVIOCTRLDEFs.ints(4 + aps.size() * 36, aps.size());
			for (int i = 0; i < aps.size(); i++) {
				System.arraycopy(aps.get(i).toByteArray(), 0, list, 4 + i * 36, 36);
			}
			replies.add(new Reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_RESP, list));
			break;
		}
		case 834: { // set Wi-Fi: the camera joins that access point; WPA (3 to 6) needs 8 characters or more
			String ssid = string(req, 0, 32), password = string(req, 32, 32);
			if (req[65] >= 3 && password.length() < 8) {
				replies.add(new Reply(835, AVIOCTRLDEFs.ints(4, -1)));
				break;
			}
			wifiPassword = password;
			wifiSsid = ssid;
			for (AVIOCTRLDEFs.SWifiAp ap : wifiAps) {
				ap.status = (byte) (ssid.equals(string(ap.ssid, 0, 32)) ? 1 : 0);
			}
			replies.add(new Reply(835, AVIOCTRLDEFs.ints(4, 0)));
			break;
		}
		case 896: { // format: the card becomes empty; no card or a card error fails
			int storage = Packet.byteArrayToInt_Little(req, 0);
			int result = -1;
			if (sdTotalMB > 0) {
				sdFreeMB = sdTotalMB;
				formatCount++;
				result = 0;
			}
			replies.add(new Reply(897, AVIOCTRLDEFs.ints(8, storage, result)));
			break;
		}
		case 4629: // firmware version
			replies.add(new Reply(4630, firmwareVersion.getBytes(UTF8)));
			break;
		case 4631: { // upgrade from the URL
			String url = string(req, 0, req.length);
			upgradeUrl = url;
			String version = nextVersion != null ? nextVersion : versionOf(url);
			if (version.length() > 0) {
				firmwareVersion = version;
			}
			replies.add(new Reply(4632, AVIOCTRLDEFs.ints(4, 0)));
			break;
		}
		case 4633: // reboot
			rebootCount++;
			replies.add(new Reply(4640, AVIOCTRLDEFs.ints(4, 0)));
			break;
		default:
			break;
		}
		return replies;
	}

	/**
	 * 793 packets: int index, int total, endflag, 0, count, 0, then count records of STimeDay, type,
	 * status, short length in seconds. The range is inclusive to the second.
	 */
	private void listEvents(byte[] req, List<Reply> replies) {
		long start = new AVIOCTRLDEFs.STimeDay(Arrays.copyOfRange(req, 4, 12)).getTimeInMillis();
		long end = new AVIOCTRLDEFs.STimeDay(Arrays.copyOfRange(req, 12, 20)).getTimeInMillis() + 999;
		byte type = req[20] != 0 ? req[20] : 1;
		List<Event> found = new ArrayList<Event>();
		for (Event e : sortedEvents()) {
			if (e.timeMs >= start && e.timeMs <= end) {
				found.add(e);
			}
		}
		int index = 0;
		int from = 0;
		do {
			int count = Math.min(EVENTS_PER_PACKET, found.size() - from);
			byte[] p = AVIOCTRLDEFs.ints(12 + count * 12, index, found.size());
			p[8] = (byte) (from + count >= found.size() ? 1 : 0);
			p[10] = (byte) count;
			for (int i = 0; i < count; i++) {
				Event e = found.get(from + i);
				int off = 12 + i * 12;
				System.arraycopy(new AVIOCTRLDEFs.STimeDay(e.timeMs).toByteArray(), 0, p, off, 8);
				p[off + 8] = type;
				int length = Math.min(e.lengthSec, Short.MAX_VALUE);
				p[off + 10] = (byte) length;
				p[off + 11] = (byte) (length >> 8);
			}
			replies.add(new Reply(793, p));
			index++;
			from += count;
		} while (from < found.size());
	}

	/** The text in data[off..off+max) up to the first NUL. */
	private static String string(byte[] data, int off, int max) {
		int end = off;
		while (end < data.length && end < off + max && data[end] != 0) {
			end++;
		}
		return new String(data, off, end - off, UTF8);
	}

	private static String versionOf(String url) {
		Matcher m = Pattern.compile("[?&]version=([^&#]+)").matcher(url);
		if (m.find()) {
			return m.group(1);
		}
		String name = url.replaceAll("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1);
		return name.replaceFirst("\\.[A-Za-z]\\w*$", "");
	}
}
