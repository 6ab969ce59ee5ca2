/*
 * Feeds RecordHelper hand-built H.264 frames and reads back the MP4 boxes it writes. Frames saved
 * before startRecord are held, so the file can begin at the most recent key frame; frames saved
 * after stopRecord are not written. The checks walk the sample table: sample sizes, chunk offsets,
 * sync samples, frame duration, track size and the avcC parameter sets. Every offset passed to u32
 * follows the ISO box layouts and counts from the start of the box payload.
 */
package com.dorvania;

import static com.dorvania.LiveViewTest.boxes;
import static com.dorvania.LiveViewTest.u32;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dorvania.util.RecordHelper;
import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.Camera;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

/** RecordHelper: a recording starts at the last key frame; the MP4 it writes. */
public class RecordRulesTest {
	/**
	 * SPS and PPS NAL units; they must end up in avcC and not in the samples.
	 */
	private static final byte[] SPS = { 0x67, 0x42, 0x00, 0x1e, 0x11, 0x22, 0x33, 0x44 };
	private static final byte[] PPS = { 0x68, 0x55, 0x66, 0x77 };
	private static final byte[] START = { 0, 0, 0, 1 };
	/**
	 * A three-byte start code, which must also split NAL units.
	 */
	private static final byte[] SHORT_START = { 0, 0, 1 };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * 16 bytes: the NAL header byte, then 0x80 + no repeated, so each slice can be identified.
	 */
	private static byte[] slice(int type, int no) {
		byte[] s = new byte[16];
		Arrays.fill(s, (byte) (0x80 + no));
		s[0] = (byte) type;
		return s;
	}

	private static AVFrame frame(boolean key, byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return new AVFrame(out.toByteArray(), key);
	}

	@Test
	public void recordingStartsAtTheLastKeyFrameAndWritesOneSamplePerFrame() throws Exception {
		RecordHelper helper = new RecordHelper();
		helper.saveAvFrame(frame(true, START, SPS, START, PPS, START, slice(0x65, 0)));
		helper.saveAvFrame(frame(false, START, slice(0x41, 1)));
		helper.saveAvFrame(frame(true, START, SPS, START, PPS, START, slice(0x65, 2))); // the last key frame
		// Frames 0 and 1 come before the last key frame and are dropped; frames 2 and 3 are kept.
		helper.saveAvFrame(frame(false, START, slice(0x41, 3)));
		File file = folder.newFile("v.mp4");
		Camera.VideoInfo unknown = new Camera.VideoInfo(); // no rate, no size yet
		helper.startRecord(file.getPath(), unknown);
		// two slices in one frame, the second behind a short start code
		helper.saveAvFrame(frame(false, START, slice(0x41, 4), SHORT_START, slice(0x41, 5)));
		helper.saveAvFrame(frame(true, START, SPS, START, PPS, START, slice(0x65, 6)));
		helper.stopRecord();
		helper.saveAvFrame(frame(false, START, slice(0x41, 7))); // after the end

		byte[] data = Files.readAllBytes(file.toPath());
		Map<String, byte[]> mp4 = boxes(data);
		String stbl = "moov/trak/mdia/minf/stbl/";
		byte[] stsz = mp4.get(stbl + "stsz");
		// Four samples: slice 2, slice 3, slices 4 and 5 together, and slice 6.
		assertEquals(4, u32(stsz, 8));
		int[] sizes = { 20, 20, 40, 20 }; // 4-byte length + 16-byte slice each; SPS and PPS left out
		byte[] stco = mp4.get(stbl + "stco");
		int[] first = { 0x65, 0x41, 0x41, 0x65 };
		int[] number = { 2, 3, 4, 6 };
		for (int i = 0; i < 4; i++) {
			assertEquals(sizes[i], u32(stsz, 12 + 4 * i));
			int at = u32(stco, 8 + 4 * i);
			// Each sample begins with a 4-byte length of 16 in place of a start code.
			assertEquals(16, u32(data, at));
			assertArrayEquals(slice(first[i], number[i]), Arrays.copyOfRange(data, at + 4, at + 20));
		}
		// u32(stco, 16) is the third sample's offset; its second NAL comes after 20 bytes plus its
		// own 4-byte length, so it starts at +24.
		assertArrayEquals(slice(0x41, 5), Arrays.copyOfRange(data, u32(stco, 16) + 24, u32(stco, 16) + 40));
		byte[] stss = mp4.get(stbl + "stss");
		assertEquals(2, u32(stss, 4));
		// Sync sample numbers are 1-based: samples 1 and 4 are the two key frames.
		assertEquals(1, u32(stss, 8));
		assertEquals(4, u32(stss, 12));
		assertEquals(100, u32(mp4.get(stbl + "stts"), 12)); // 100 ms a frame when the rate is unknown
		byte[] tkhd = mp4.get("moov/trak/tkhd");
		// Width and height are 16.16 fixed point at tkhd payload offsets 76 and 80.
		assertEquals(640 << 16, u32(tkhd, 76)); // 640x360 when the size is unknown
		assertEquals(360 << 16, u32(tkhd, 80));
		byte[] avcC = mp4.get(stbl + "stsd/avc1/avcC");
		// In avcC the SPS follows 6 header bytes and a 2-byte length; the PPS follows a count and
		// a length, at offset 19.
		assertArrayEquals(SPS, Arrays.copyOfRange(avcC, 8, 16));
		assertArrayEquals(PPS, Arrays.copyOfRange(avcC, 19, 23));
	}
}
