/* Stand-in for the camera P2P SDK's Camera: a session with AV channels, IO control, frames,
 * recording and event playback, served by the SimulatedCamera of the UID (no network). */
package com.tutk.IOTC;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dorvania.util.RecordHelper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Listener callbacks arrive on background threads: session, channel and IO control results on one
 * serial callback thread, frames on the session's frame thread (10 fps while a channel is shown or
 * recorded, or an event plays).
 */
public class Camera {

	public static class VideoInfo {
		public int fps;
		public int videoWidth;
		public int videoHeight;
	}

	/** Told on the frame thread when a fixed-length recording is written. */
	public interface OnRecordFinishedListener {
		void onRecordFinished();
	}

	static final int FRAME_MS = 100;
	static final int WIDTH = 320;
	static final int HEIGHT = 180;
	/** A key frame every second. */
	static final int GOP = 10;
	/** The channel the camera plays events on. */
	static final int PLAYBACK_CHANNEL = 2;
	/** Session results for an unknown and for an unreachable UID. */
	static final int ER_CAN_NOT_FIND_DEVICE = -19;
	static final int ER_DEVICE_OFFLINE = -90;
	/** Channel result for a wrong view password. */
	static final int ER_WRONG_PASSWORD = -20009;

	private static final ThreadPoolExecutor CALLBACKS = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "IOTC-callbacks");
					t.setDaemon(true);
					return t;
				}
			});

	/** The audio mode the live view left with (0 none, 1 listen, 2 speak). */
	public int LastAudioMode;

	private final List<IRegisterIOTCListener> mListeners = new CopyOnWriteArrayList<IRegisterIOTCListener>();
	private final List<Monitor> mMonitors = new CopyOnWriteArrayList<Monitor>();
	private SimulatedCamera mSim;
	/** Grows at each connect and disconnect, so replies of a closed session are dropped. */
	private int mSession;
	private final Set<Integer> mStarted = new HashSet<Integer>();
	private final Set<Integer> mShowing = new HashSet<Integer>();
	private final Set<Integer> mListening = new HashSet<Integer>();
	private final Map<Integer, Integer> mFrameNo = new HashMap<Integer, Integer>();
	private final Map<Integer, Bitmap> mLastFrames = new HashMap<Integer, Bitmap>();
	private final Map<Integer, RecordHelper> mHelpers = new HashMap<Integer, RecordHelper>();
	private final Map<Integer, Recording> mRecordings = new HashMap<Integer, Recording>();
	private SimulatedCamera.Event mPlayEvent;
	private long mPlayPos;
	private boolean mPaused;
	private Thread mFrameThread;

	private static class Recording {
		final long durMs;
		final OnRecordFinishedListener listener;
		long firstTime = -1;

		Recording(long durMs, OnRecordFinishedListener listener) {
			this.durMs = durMs;
			this.listener = listener;
		}
	}

	private interface Call {
		void to(IRegisterIOTCListener listener);
	}

	/** The UIDs of the cameras on the LAN. */
	public static st_LanSearchInfo[] SearchLAN() {
		List<st_LanSearchInfo> found = new ArrayList<st_LanSearchInfo>();
		for (SimulatedCamera sim : SimulatedCamera.all()) {
			if (sim.onLan) {
				found.add(new st_LanSearchInfo(sim.uid.getBytes()));
			}
		}
		return found.toArray(new st_LanSearchInfo[found.size()]);
	}

	public void registerIOTCListener(IRegisterIOTCListener listener) {
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void unregisterIOTCListener(IRegisterIOTCListener listener) {
		mListeners.remove(listener);
	}

	/** Opens the session; the result comes through receiveSessionInfo. Ignored while connected. */
	public void connect(String uid) {
		SimulatedCamera sim = SimulatedCamera.get(uid);
		final int result;
		synchronized (this) {
			if (mSim != null) {
				return;
			}
			mSession++;
			if (sim == null) {
				result = ER_CAN_NOT_FIND_DEVICE;
			} else if (!sim.online) {
				result = ER_DEVICE_OFFLINE;
			} else {
				result = mSession;
				mSim = sim;
				sim.sessions.add(this);
			}
		}
		deliver(-1, new Call() {
			public void to(IRegisterIOTCListener l) {
				l.receiveSessionInfo(Camera.this, result);
			}
		});
	}

	/** Stops a connect in progress; the simulated connect completes at once. */
	public void stopConnect() {
	}

	/** Closes the session with its channels, playback and recordings. Reports nothing. */
	public void disconnect() {
		Set<Integer> shown;
		Set<Integer> recorded;
		synchronized (this) {
			if (mSim != null) {
				mSim.sessions.remove(this);
				if (!mListening.isEmpty()) {
					mSim.listening = false;
				}
			}
			mSim = null;
			mSession++;
			shown = new HashSet<Integer>(mShowing);
			recorded = new HashSet<Integer>(mRecordings.keySet());
			mStarted.clear();
			mShowing.clear();
			mListening.clear();
			mPlayEvent = null;
		}
		for (int channel : recorded) {
			finishRecording(channel, false);
		}
		for (int channel : shown) {
			stopMonitors(channel);
		}
	}

	/**
	 * Starts an AV channel; the result (the AV index, or ER_WRONG_PASSWORD) comes through
	 * receiveChannelInfo.
	 */
	public void start(final int channel, String account, String password) {
		final int session;
		final boolean allowed;
		synchronized (this) {
			if (mSim == null) {
				return;
			}
			allowed = mSim.password == null || mSim.password.equals(password);
			if (allowed) {
				mStarted.add(channel);
				mFrameNo.put(channel, 0);
			}
			session = mSession;
		}
		deliver(session, new Call() {
			public void to(IRegisterIOTCListener l) {
				l.receiveChannelInfo(Camera.this, channel, allowed ? channel : ER_WRONG_PASSWORD);
			}
		});
		startFrames();
	}

	public void stop(int channel) {
		boolean shown;
		synchronized (this) {
			mStarted.remove(channel);
			shown = mShowing.remove(channel);
		}
		finishRecording(channel, false);
		if (shown) {
			stopMonitors(channel);
		}
	}

	public synchronized boolean isSessionConnected() {
		return mSim != null;
	}

	public synchronized boolean isConnectAlive() {
		return mSim != null;
	}

	public synchronized boolean isChannelConnected(int channel) {
		return mSim != null && mStarted.contains(channel);
	}

	public boolean isCameraOpen(int channel) {
		return isChannelConnected(channel);
	}

	/** Sends a request; the camera answers through receiveIOCtrlData. Dropped without a session or by a silent camera. */
	public void sendIOCtrl(final int channel, final int type, final byte[] data) {
		final SimulatedCamera sim;
		final int session;
		synchronized (this) {
			sim = mSim;
			session = mSession;
		}
		if (sim == null || sim.silent) {
			return;
		}
		CALLBACKS.execute(new Runnable() {
			public void run() {
				if (type == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL) {
					playControl(sim, session, channel, data);
					return;
				}
				for (final SimulatedCamera.Reply reply : sim.answer(type, data)) {
					callNow(session, new Call() {
						public void to(IRegisterIOTCListener l) {
							l.receiveIOCtrlData(Camera.this, channel, reply.type, reply.data);
						}
					});
				}
			}
		});
	}

	/** Shows a channel: frames go to the attached Monitor and to receiveFrameData. */
	public void startShow(int channel) {
		if (channel < 0) {
			return;
		}
		synchronized (this) {
			mShowing.add(channel);
		}
		startFrames();
	}

	public void stopShow(int channel) {
		boolean shown;
		synchronized (this) {
			shown = mShowing.remove(channel);
		}
		if (shown) {
			stopMonitors(channel);
		}
	}

	/** Audio is not simulated: listening is only remembered (also on the SimulatedCamera). */
	public synchronized void startListening(int channel) {
		mListening.add(channel);
		if (mSim != null) {
			mSim.listening = true;
		}
	}

	public synchronized void stopListening(int channel) {
		mListening.remove(channel);
		if (mSim != null && mListening.isEmpty()) {
			mSim.listening = false;
		}
	}

	/** Records the channel to an MP4 file at path until stopRecord. */
	public void startRecord(int channel, String path) {
		startRecord(channel, path, 0, null);
	}

	/** Records durMs of the channel's frame time (a background recording), then tells listener. */
	public void startRecord(int channel, String path, long durMs, OnRecordFinishedListener listener) {
		VideoInfo info = new VideoInfo();
		info.fps = 1000 / FRAME_MS;
		info.videoWidth = WIDTH;
		info.videoHeight = HEIGHT;
		finishRecording(channel, false);
		RecordHelper helper = helper(channel);
		synchronized (helper) {
			helper.startRecord(path, info);
		}
		synchronized (this) {
			mRecordings.put(channel, new Recording(durMs, listener));
		}
		startFrames();
	}

	public void stopRecord(int channel) {
		finishRecording(channel, false);
	}

	/** True while a fixed-length recording runs. */
	public synchronized boolean isBackRecording() {
		for (Recording r : mRecordings.values()) {
			if (r.listener != null) {
				return true;
			}
		}
		return false;
	}

	/** The camera keeps no unread-event count in this simulation. */
	public void resetEventCount() {
	}

	/** The last frame of the channel, or null before any. */
	public synchronized Bitmap Snapshot(int channel) {
		return mLastFrames.get(channel);
	}

	void addMonitor(Monitor monitor) {
		if (!mMonitors.contains(monitor)) {
			mMonitors.add(monitor);
		}
	}

	void removeMonitor(Monitor monitor) {
		mMonitors.remove(monitor);
	}

	private void stopMonitors(int channel) {
		for (Monitor monitor : mMonitors) {
			monitor.onStop(channel);
		}
	}

	/** Queues a callback to every listener; session -1 always delivers. */
	private void deliver(final int session, final Call call) {
		CALLBACKS.execute(new Runnable() {
			public void run() {
				callNow(session, call);
			}
		});
	}

	private void callNow(int session, Call call) {
		synchronized (this) {
			if (session != -1 && (mSim == null || session != mSession)) {
				return;
			}
		}
		for (IRegisterIOTCListener listener : mListeners) {
			call.to(listener);
		}
	}

	private void playReply(int session, final int channel, int command, int result) {
		final byte[] data = AVIOCTRLDEFs.ints(12, command, result);
		callNow(session, new Call() {
			public void to(IRegisterIOTCListener l) {
				l.receiveIOCtrlData(Camera.this, channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP, data);
			}
		});
	}

	/**
	 * 794 on the callback thread. START and SEEKTIME play the event at the asked time (or the next
	 * one) on PLAYBACK_CHANNEL; START without one answers channel -1, SEEKTIME without one ends.
	 */
	private void playControl(SimulatedCamera sim, int session, int channel, byte[] req) {
		int command = Packet.byteArrayToInt_Little(req, 4);
		long time = new AVIOCTRLDEFs.STimeDay(Arrays.copyOfRange(req, 12, 20)).getTimeInMillis();
		int reply = command;
		int result = 0;
		synchronized (this) {
			if (mSim != sim || mSession != session) {
				return;
			}
			switch (command) {
			case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START:
			case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_SEEKTIME:
				SimulatedCamera.Event event = sim.findEvent(time);
				mPlayEvent = event;
				mPaused = false;
				if (event != null) {
					mPlayPos = Math.max(time, event.timeMs);
					// the stream restarts on a key frame: the frames buffered before it are dropped
					mFrameNo.put(PLAYBACK_CHANNEL, 0);
					if (!mRecordings.containsKey(PLAYBACK_CHANNEL)) {
						mHelpers.remove(PLAYBACK_CHANNEL);
					}
					result = PLAYBACK_CHANNEL;
				} else if (command == AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START) {
					result = -1;
				} else {
					reply = AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_END;
					result = PLAYBACK_CHANNEL;
				}
				break;
			case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP:
				mPlayEvent = null;
				break;
			case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_PAUSE:
				mPaused = !mPaused;
				break;
			default:
				return;
			}
		}
		playReply(session, channel, reply, result);
		startFrames();
	}

	private synchronized RecordHelper helper(int channel) {
		RecordHelper helper = mHelpers.get(channel);
		if (helper == null) {
			helper = new RecordHelper();
			mHelpers.put(channel, helper);
		}
		return helper;
	}

	private void finishRecording(int channel, boolean notify) {
		Recording recording;
		synchronized (this) {
			recording = mRecordings.remove(channel);
		}
		if (recording == null) {
			return;
		}
		RecordHelper helper = helper(channel);
		synchronized (helper) {
			helper.stopRecord();
		}
		if (notify && recording.listener != null) {
			recording.listener.onRecordFinished();
		}
	}

	private boolean playing() {
		return mPlayEvent != null && !mPaused;
	}

	/** Channels that get frames now: started, and shown or recorded (the playback one while playing). */
	private List<Integer> frameChannels() {
		List<Integer> channels = new ArrayList<Integer>();
		if (mSim == null) {
			return channels;
		}
		for (int channel : mStarted) {
			if ((mShowing.contains(channel) || mRecordings.containsKey(channel))
					&& (channel != PLAYBACK_CHANNEL || playing())) {
				channels.add(channel);
			}
		}
		return channels;
	}

	private synchronized void startFrames() {
		if (mFrameThread != null || mSim == null || (frameChannels().isEmpty() && !playing())) {
			return;
		}
		mFrameThread = new Thread(new Runnable() {
			public void run() {
				runFrames();
			}
		}, "IOTC-frames");
		mFrameThread.setDaemon(true);
		mFrameThread.start();
	}

	/**
	 * The frame thread: ends when nothing is shown, recorded or played, or on disconnect. Live
	 * channels get a frame every FRAME_MS; a playing event gets one per FRAME_MS of its time, sped
	 * up by SimulatedCamera.playbackSpeed. Bitmaps are made at most every FRAME_MS of real time.
	 */
	private void runFrames() {
		Map<Integer, Long> lastFrame = new HashMap<Integer, Long>();
		Map<Integer, Long> lastBitmap = new HashMap<Integer, Long>();
		while (true) {
			List<Integer> channels;
			long playTime;
			int session;
			int color;
			synchronized (this) {
				channels = frameChannels();
				if (mSim == null || (channels.isEmpty() && !playing())) {
					mFrameThread = null;
					return;
				}
				playTime = mPlayPos;
				session = mSession;
				color = mSim.uid.hashCode();
			}
			long now = System.currentTimeMillis();
			for (int channel : channels) {
				boolean live = channel != PLAYBACK_CHANNEL;
				if (live && now - get(lastFrame, channel) < FRAME_MS - 5) {
					continue;
				}
				lastFrame.put(channel, now);
				boolean bitmap = now - get(lastBitmap, channel) >= FRAME_MS - 5;
				if (bitmap) {
					lastBitmap.put(channel, now);
				}
				frame(channel, live ? now : playTime, color, bitmap);
			}
			boolean ended = false;
			long sleep = FRAME_MS;
			synchronized (this) {
				if (session == mSession && playing()) {
					mPlayPos += FRAME_MS;
					sleep = Math.max(5, (long) (FRAME_MS / Math.max(1f, SimulatedCamera.playbackSpeed)));
					if (mPlayPos >= mPlayEvent.endMs()) {
						mPlayEvent = null;
						ended = true;
					}
				}
			}
			if (ended) {
				finishRecording(PLAYBACK_CHANNEL, true);
				final int s = session;
				CALLBACKS.execute(new Runnable() {
					public void run() {
						playReply(s, PLAYBACK_CHANNEL, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_END, PLAYBACK_CHANNEL);
					}
				});
			}
			try {
				Thread.sleep(sleep);
			} catch (InterruptedException e) {
				synchronized (this) {
					mFrameThread = null;
				}
				return;
			}
		}
	}

	private static long get(Map<Integer, Long> times, int channel) {
		Long time = times.get(channel);
		return time == null ? 0 : time;
	}

	/** Makes one frame of the channel: to the recorder, and as a Bitmap when shown and asked. */
	private void frame(final int channel, final long time, int color, boolean bitmapWanted) {
		int no;
		boolean shown;
		Recording recording;
		synchronized (this) {
			Integer n = mFrameNo.get(channel);
			no = n == null ? 0 : n;
			mFrameNo.put(channel, no + 1);
			shown = mShowing.contains(channel);
			recording = mRecordings.get(channel);
		}
		boolean key = no % GOP == 0;
		RecordHelper helper = helper(channel);
		synchronized (helper) {
			helper.saveAvFrame(new AVFrame(nalUnits(key, no), key));
		}
		if (recording != null && recording.durMs > 0) {
			if (recording.firstTime < 0) {
				recording.firstTime = time;
			} else if (time - recording.firstTime >= recording.durMs) {
				finishRecording(channel, true);
			}
		}
		if (!shown || !bitmapWanted) {
			return;
		}
		final Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.RGB_565);
		int shade = 64 + (no * 8) % 128;
		bitmap.eraseColor(Color.rgb((color & 0x7f) + shade / 2, ((color >> 8) & 0x7f) + shade / 2, shade));
		synchronized (this) {
			mLastFrames.put(channel, bitmap);
		}
		for (Monitor monitor : mMonitors) {
			monitor.onFrame(channel, bitmap, time);
		}
		for (IRegisterIOTCListener listener : mListeners) {
			listener.receiveFrameData(this, channel, bitmap, time);
		}
	}

	/** Annex-B units: a key frame is SPS, PPS and IDR, another frame one non-IDR slice. */
	static byte[] nalUnits(boolean key, int no) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (key) {
			nal(out, new byte[] { 0x67, 0x42, (byte) 0xc0, 0x1e, (byte) 0xda, 0x05, 0x07, (byte) 0xe8 });
			nal(out, new byte[] { 0x68, (byte) 0xce, 0x3c, (byte) 0x80 });
		}
		byte[] slice = new byte[32];
		slice[0] = (byte) (key ? 0x65 : 0x41);
		for (int i = 1; i < slice.length; i++) {
			slice[i] = (byte) (0x80 | ((no + i) & 0x7f)); // never 0, so no start code inside
		}
		nal(out, slice);
		return out.toByteArray();
	}

	private static void nal(ByteArrayOutputStream out, byte[] unit) {
		out.write(0);
		out.write(0);
		out.write(0);
		out.write(1);
		out.write(unit, 0, unit.length);
	}
}
