/* Stand-in for the camera P2P SDK's AVFrame: one received video frame (Annex-B H.264 NAL units). */
package com.tutk.IOTC;

public class AVFrame {
	/** The frame's NAL units, each behind a 00 00 00 01 start code. */
	public byte[] frmData;
	private final boolean mIFrame;

	public AVFrame(byte[] data, boolean iFrame) {
		frmData = data;
		mIFrame = iFrame;
	}

	/** True for a key frame (SPS, PPS and IDR units). */
	public boolean isIFrame() {
		return mIFrame;
	}
}
