/* Stand-in for the camera P2P SDK's Packet helper: little-endian int conversion. */
package com.tutk.IOTC;

public class Packet {

	/** Reads the little-endian int at data[from..from+3]. */
	public static int byteArrayToInt_Little(byte[] data, int from) {
		return (data[from] & 0xff) | (data[from + 1] & 0xff) << 8
				| (data[from + 2] & 0xff) << 16 | (data[from + 3] & 0xff) << 24;
	}

	public static byte[] intToByteArray_Little(int value) {
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}
}
