/*
 * Stand-in for the native MP4 muxer: writes an MP4 file (ftyp, mdat, moov with one H.264 video
 * track) from Annex-B pieces. Each piece starts with a start code; the piece flagged "last" ends
 * the frame's sample. Start codes become 4-byte lengths; SPS and PPS go to avcC, not to samples.
 * Every sample lasts the track's frame duration.
 */
package ezeye.mp4;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds an MP4 file in place: Create empties the file and resets the parser and sample tables,
 * BeginWrite writes ftyp and an 8-byte mdat header, WriteVideoSample buffers pieces, and
 * FinishWrite patches the mdat size and appends moov. WriteVideoSample and FinishWrite do nothing
 * unless BeginWrite succeeded, and an I/O error stops further writing. AddVideoTrack's values only
 * reach the file through moov, so they count if set before FinishWrite. A leading start code is
 * dropped only when it is two or more zero bytes then 1. When the piece flagged last arrives, the
 * buffered sample is written and its offset, size and, if any piece was key, 1-based number are
 * kept for stco, stsz and stss.
 */
public class Mp4Writer {
    private RandomAccessFile file;
    private boolean writing;
    private final H264HeaderParser parser = new H264HeaderParser();
    private int timescale = 1000, frameDur = 40, width, height;
    private long mdatStart;
    private final ByteArrayOutputStream sample = new ByteArrayOutputStream();
    private boolean sampleKey;
    private final List<Integer> sizes = new ArrayList<Integer>();
    private final List<Long> offsets = new ArrayList<Long>();
    private final List<Integer> keySamples = new ArrayList<Integer>();

    public Mp4Writer() {
    }

    public synchronized boolean IsOpen() {
        return file != null;
    }

    /** Opens (and truncates) the file. Returns 0 when done, -1 on failure. */
    public synchronized int Create(String path) {
        Close();
        try {
            file = new RandomAccessFile(path, "rw");
            file.setLength(0);
        } catch (IOException e) {
            file = null;
            return -1;
        }
        parser.Clear();
        sample.reset();
        sizes.clear();
        offsets.clear();
        keySamples.clear();
        return 0;
    }

    /** Frame duration in timescale units; the last argument is not used. */
    public synchronized void AddVideoTrack(int timescale, int frameDur, short width, short height, byte unused) {
        this.timescale = timescale;
        this.frameDur = frameDur;
        this.width = width;
        this.height = height;
    }

    /** Writes ftyp and the header of mdat, whose size FinishWrite fills in. */
    public synchronized void BeginWrite() {
        if (file == null) {
            return;
        }
        try {
            file.write(box("ftyp", new Buf().str("isom").i(0x200).str("isom").str("iso2").str("avc1").str("mp41")));
            mdatStart = file.getFilePointer();
            file.write(new Buf().i(8).str("mdat").toByteArray());
            writing = true;
        } catch (IOException e) {
            writing = false;
        }
    }

    /** Adds one Annex-B piece (start code included) of a frame; last ends the frame. */
    public synchronized void WriteVideoSample(byte[] buf, int off, int len, long timestamp, boolean key, boolean last, int tsScale) {
        if (!writing) {
            return;
        }
        int end = off + len;
        int p = off;
        while (p < end && buf[p] == 0) {
            p++;
        }
        if (p - off >= 2 && p < end && buf[p] == 1) {
            p++;
        } else {
            p = off;
        }
        int type = parser.parse(buf, p, end - p);
        if (end > p && type != H264HeaderParser.NAL_SPS && type != H264HeaderParser.NAL_PPS) {
            int n = end - p;
            sample.write(n >>> 24);
            sample.write(n >>> 16);
            sample.write(n >>> 8);
            sample.write(n);
            sample.write(buf, p, n);
            sampleKey |= key;
        }
        if (last && sample.size() > 0) {
            try {
                offsets.add(file.getFilePointer());
                file.write(sample.toByteArray());
                sizes.add(sample.size());
                if (sampleKey) {
                    keySamples.add(sizes.size());
                }
            } catch (IOException e) {
                writing = false;
            }
            sample.reset();
            sampleKey = false;
        }
    }

    /** Fills in the size of mdat and appends moov. */
    public synchronized void FinishWrite() {
        if (!writing) {
            return;
        }
        writing = false;
        try {
            long end = file.getFilePointer();
            file.seek(mdatStart);
            file.writeInt((int) (end - mdatStart));
            file.seek(end);
            file.write(moov());
        } catch (IOException e) {
            // The file stays without moov.
        }
    }

    public synchronized void Close() {
        writing = false;
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                // nothing to do
            }
            file = null;
        }
    }

    private byte[] moov() {
        int count = sizes.size();
        int duration = count * frameDur;
        int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
        Buf mvhd = new Buf().i(0).i(0).i(0).i(timescale).i(duration).i(0x10000).s(0x100).s(0).i(0).i(0)
                .ints(matrix).zeros(24).i(2);
        Buf tkhd = new Buf().i(3).i(0).i(0).i(1).i(0).i(duration).i(0).i(0).s(0).s(0).s(0).s(0)
                .ints(matrix).i(width << 16).i(height << 16);
        Buf mdhd = new Buf().i(0).i(0).i(0).i(timescale).i(duration).s(0x55c4).s(0);
        Buf hdlr = new Buf().i(0).i(0).str("vide").zeros(12).str("VideoHandler").zeros(1);
        Buf vmhd = new Buf().i(1).s(0).s(0).s(0).s(0);
        byte[] dinf = box("dinf", new Buf().b(box("dref", new Buf().i(0).i(1).b(box("url ", new Buf().i(1))))));

        byte[] sps = parser.getSps();
        byte[] pps = parser.getPps();
        Buf avcC = new Buf().b(1).b(sps == null ? 66 : sps[1]).b(sps == null ? 0 : sps[2]).b(sps == null ? 30 : sps[3])
                .b(0xff).b(0xe0 | (sps == null ? 0 : 1));
        if (sps != null) {
            avcC.s(sps.length).b(sps);
        }
        avcC.b(pps == null ? 0 : 1);
        if (pps != null) {
            avcC.s(pps.length).b(pps);
        }
        Buf avc1 = new Buf().zeros(6).s(1).s(0).s(0).zeros(12).s(width).s(height).i(0x480000).i(0x480000).i(0).s(1)
                .zeros(32).s(0x18).s(0xffff).b(box("avcC", avcC));
        Buf stsd = new Buf().i(0).i(1).b(box("avc1", avc1));
        Buf stts = new Buf().i(0);
        Buf stsc = new Buf().i(0);
        if (count > 0) {
            stts.i(1).i(count).i(frameDur);
            stsc.i(1).i(1).i(1).i(1);
        } else {
            stts.i(0);
            stsc.i(0);
        }
        Buf stss = new Buf().i(0).i(keySamples.size());
        for (int k : keySamples) {
            stss.i(k);
        }
        Buf stsz = new Buf().i(0).i(0).i(count);
        Buf stco = new Buf().i(0).i(count);
        for (int i = 0; i < count; i++) {
            stsz.i(sizes.get(i));
            stco.i((int) (long) offsets.get(i));
        }
        Buf stbl = new Buf().b(box("stsd", stsd)).b(box("stts", stts)).b(box("stss", stss)).b(box("stsc", stsc))
                .b(box("stsz", stsz)).b(box("stco", stco));
        Buf minf = new Buf().b(box("vmhd", vmhd)).b(dinf).b(box("stbl", stbl));
        Buf mdia = new Buf().b(box("mdhd", mdhd)).b(box("hdlr", hdlr)).b(box("minf", minf));
        Buf trak = new Buf().b(box("tkhd", tkhd)).b(box("mdia", mdia));
        return box("moov", new Buf().b(box("mvhd", mvhd)).b(box("trak", trak)));
    }

    private static byte[] box(String type, Buf content) {
        return new Buf().i(8 + content.size()).str(type).b(content.toByteArray()).toByteArray();
    }

    /** Big-endian byte builder. */
    private static class Buf extends ByteArrayOutputStream {
        Buf b(int v) {
            write(v);
            return this;
        }

        Buf b(byte[] v) {
            write(v, 0, v.length);
            return this;
        }

        Buf s(int v) {
            return b(v >>> 8).b(v);
        }

        Buf i(int v) {
            return s(v >>> 16).s(v);
        }

        Buf ints(int[] v) {
            for (int x : v) {
                i(x);
            }
            return this;
        }

        Buf zeros(int n) {
            return b(new byte[n]);
        }

        Buf str(String v) {
            for (int k = 0; k < v.length(); k++) {
                b(v.charAt(k));
            }
            return this;
        }
    }
}
