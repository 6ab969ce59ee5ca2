/*
 * Checks two low-level rules with the device clock in Honolulu. The first test feeds hand-built
 * 793 replies into an open event list, made by the `packet` helper and opened through
 * `EventsTest`'s `device`/`open` helpers. It then checks the rows, the loading dialog and the
 * timeout. The second test drives a `VideoSeekBar` directly by drags and records what its two
 * listeners report.
 */
package com.dorvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dorvania.camera.R;
import com.dorvania.widget.VideoSeekBar;
import com.tutk.IOTC.SimulatedCamera;

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The rules under events and playback: the 793 reply, its UTC times, the seek bar's cut range. */
public class EventRulesTest extends AppTest {
	static final String UID = "RULA1B2C3D4E5F6G7H8";
	/**
	 * Honolulu differs from UTC, so each expected row string below is the record's UTC time moved
	 * into this zone.
	 */
	@Rule
	public final InZone zone = new InZone("Pacific/Honolulu");

	@Test
	public void replyPacketsGiveLocalTimesInReceivedOrder() throws Exception {
		// With the simulated camera silent, the list's rows can only come from the packets fed in
		// by hand below.
		SimulatedCamera.add(UID).silent = true;
		EventListActivity events = EventsTest.open(EventsTest.device(UID));
		// Records: year (little-endian), month, day, weekday, hour, minute, second (UTC), type, status, length.
		byte[] first = { (byte) 0xEA, 0x07, 3, 1, 1, 5, 30, 0, 1, 0, 30, 0 };
		byte[] second = { (byte) 0xEA, 0x07, 3, 1, 1, 6, 0, 5, 1, 0, 30, 0 };
		byte[] third = { (byte) 0xEA, 0x07, 2, 27, 6, 23, 59, 59, 1, 0, 30, 0 };
		// Packet 0 of 3 with the end flag clear, carrying two records; the loading dialog must
		// stay up because the reply is not finished.
		events.receiveIOCtrlData(null, 0, 793, packet(0, 3, 0, first, second));
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The second packet sets the end flag, which is what closes the dialog.
		events.receiveIOCtrlData(null, 0, 793, packet(1, 3, 1, third));
		ShadowLooper.idleMainLooper();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The third record is a day older yet comes last, so rows keep the order of arrival and
		// are not sorted by time.
		assertEquals(Arrays.asList("2026-02-28 19:30:00", "2026-02-28 20:00:05", "2026-02-27 13:59:59"),
				EventsTest.rows(events));

		// A reply too short for a record closes the session: a connection error when the 30 s are up.
		EventListActivity cut = EventsTest.open(EventsTest.device(UID));
		// Eight bytes is shorter than even the 12-byte header, so no record can be read from it.
		cut.receiveIOCtrlData(null, 0, 793, new byte[8]);
		// The error appears only after the 30 s timeout has run out, so the looper is advanced by
		// exactly that much.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertTrue(Screens.texts(cut).contains(cut.getString(R.string.failed_to_connect_camera)));
	}

	@Test
	public void seekBarKeepsTheCutRangeOrdered() {
		long start = 1772323800000L;
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(start);
		VideoSeekBar<Object> bar = new VideoSeekBar<Object>(cal, VideoSeekBar.TWENTY_SECOND_MODE,
				RuntimeEnvironment.getApplication());
		// The bar needs a width before drags can map pixel positions to times; 400 px across a
		// twenty-second view.
		bar.layout(0, 0, 400, 100);
		List<Long> seeks = new ArrayList<Long>();
		List<String> ranges = new ArrayList<String>();
		bar.setOnProgressChangeListener((seekBar, progress) -> seeks.add(progress));
		bar.setOnRangeSeekBarChangeListener((seekBar, min, max, isStart) -> ranges.add(min + "-" + max + " " + isStart));

		// In cut mode the range starts at the time shown, 5 s long. Its start can't pass its end,
		// nor its end its start (1 s apart at least); panning moves the view and seeks nothing.
		bar.setCutMode(true);
		assertEquals(start, bar.getRealCutStartTime());
		assertEquals(5000, bar.getRealCutRangeLength());
		// Dragging from 200 to 390 would carry the range start past its end, so it stops 1000 ms
		// before the end: start moves from start to start + 4000, and length drops from 5000 to
		// 1000.
		PlaybackTest.drag(bar, 200, 390);
		assertEquals(start + 4000, bar.getRealCutStartTime());
		assertEquals(1000, bar.getRealCutRangeLength());
		// A drag from 300 back to 0 tries to pull the end below the start; both values stay as
		// they were.
		PlaybackTest.drag(bar, 300, 0);
		assertEquals(start + 4000, bar.getRealCutStartTime());
		assertEquals(1000, bar.getRealCutRangeLength());
		// This drag moves the view only: no progress callback fires and the cut range keeps its
		// place.
		PlaybackTest.drag(bar, 100, 300);
		assertTrue(seeks.isEmpty());
		assertEquals(start + 4000, bar.getRealCutStartTime());
		String range = (start + 4000) + "-" + (start + 5000);
		// Only the two handle drags report, with `isStart` true and then false, both with the
		// clamped range start + 4000 to start + 5000.
		assertEquals(Arrays.asList(range + " true", range + " false"), ranges);
	}

	/** A 793 reply: int index, int total, end flag, 0, count, 0, then the 12-byte records. */
	static byte[] packet(int index, int total, int end, byte[]... records) {
		// Header of 12 bytes plus 12 per record; two records give a 36-byte packet.
		byte[] p = new byte[12 + records.length * 12];
		// Only the lowest byte of each little-endian field is written, so index, total and record
		// count must stay below 256.
		p[0] = (byte) index;
		p[4] = (byte) total;
		p[8] = (byte) end;
		p[10] = (byte) records.length;
		for (int i = 0; i < records.length; i++) {
			System.arraycopy(records[i], 0, p, 12 + i * 12, 12);
		}
		return p;
	}
}
