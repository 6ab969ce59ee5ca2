/* Stand-in for the native H.264 header parser: notes the parameter sets (SPS, PPS) of a stream. */
package ezeye.mp4;

import java.util.Arrays;

public class H264HeaderParser {
    public static final int NAL_SPS = 7;
    public static final int NAL_PPS = 8;

    private byte[] sps;
    private byte[] pps;

    public H264HeaderParser() {
    }

    /** Forgets the parameter sets seen so far. */
    public void Clear() {
        sps = null;
        pps = null;
    }

    /** Notes the NAL unit (without start code) if it is an SPS or PPS and returns its type. */
    public int parse(byte[] nal, int off, int len) {
        int type = len > 0 ? nal[off] & 0x1f : 0;
        if (type == NAL_SPS && len >= 4) {
            sps = Arrays.copyOfRange(nal, off, off + len);
        } else if (type == NAL_PPS) {
            pps = Arrays.copyOfRange(nal, off, off + len);
        }
        return type;
    }

    public byte[] getSps() {
        return sps;
    }

    public byte[] getPps() {
        return pps;
    }
}
