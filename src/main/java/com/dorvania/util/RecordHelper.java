/*
 * Records a camera's H.264 frames into an MP4 file. Every frame goes through saveAvFrame, which
 * keeps a buffer that starts at the latest I-frame and also writes the frame while the writer is
 * open. startRecord opens the file, sets the video track from the stream info and replays the
 * buffer, so a recording starts at a key frame; stopRecord finishes and closes the file. The
 * writer and parser are created on first use and reused for later recordings.
 */
package com.dorvania.util;

import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.Camera;

import ezeye.mp4.H264HeaderParser;
import ezeye.mp4.Mp4Writer;

import java.util.LinkedList;

public class RecordHelper {
	private String rceordfilePath;
	private Mp4Writer mMp4Writer = null;
	private H264HeaderParser mH264Parser = null;
	private LinkedList<AVFrame> mMp4Buffer;

	private int mStreamWidth = 0;//帧宽
	private int mStreamHeight = 0;//帧高
	private int mStreamFrameRate = 0;//帧速率


	public boolean isSavingVideo() {
		return mMp4Writer == null ? false : mMp4Writer.IsOpen();
	}

	/**
	 * If Create returns nonzero, setting up the track and replaying the buffer are both skipped.
	 */
	public void startRecord(String rceordfilePath, Camera.VideoInfo videoInfo) {

		if (mMp4Writer == null) {
			mMp4Writer = new Mp4Writer();
		}
		if (mH264Parser == null) {
			mH264Parser = new H264HeaderParser();
		}
		mH264Parser.Clear();
		this.rceordfilePath = rceordfilePath;
		int suc = mMp4Writer.Create(this.rceordfilePath);
		//获取实际的帧速率、分辨率
		mStreamFrameRate = videoInfo.fps;//帧速率
		mStreamWidth = videoInfo.videoWidth;//保存帧宽
		mStreamHeight = videoInfo.videoHeight;//保存帧高
		if (suc == 0) {
			// Frame duration in milliseconds on a 1000 timescale: 25 fps gives 40, and 0 fps falls
			// back to 100.
			int duration = mStreamFrameRate == 0 ? 100 : (1000 / mStreamFrameRate);
			if (mStreamWidth == 0 || mStreamHeight == 0) {
				mStreamWidth = 640;
				mStreamHeight = 360;
			}
			mMp4Writer.AddVideoTrack(1000, duration, (short) (mStreamWidth), (short) (mStreamHeight), (byte) 0); //设置帧速率、分辨率  mStreamWidth, mStreamHeight 帧宽、帧高
			mMp4Writer.BeginWrite();
			// Replays the buffered frames, starting from the most recent I-frame.
			if (mMp4Buffer != null) {
				int count = mMp4Buffer.size();
				for (int i = 0; i < count; i++) {
					saveVideoData(mMp4Buffer.get(i));
				}
			}
		}
	}

	public void updateMp4Buffer(AVFrame frame) {
		if (mMp4Buffer == null) {
			mMp4Buffer = new LinkedList<AVFrame>();
		}
		// Clearing on each I-frame keeps the buffer starting at a key frame.
		if (frame.isIFrame()) {
			mMp4Buffer.clear();
		}

		mMp4Buffer.add(frame);
	}

	public void saveAvFrame(AVFrame frame) {
		updateMp4Buffer(frame);
		if (isSavingVideo()) {
			saveVideoData(frame);
		}
	}

	/**
	 * The buffer is kept, so the next startRecord can replay it.
	 */
	public void stopRecord() {
		if (mMp4Writer != null) {
			mMp4Writer.FinishWrite();
			mMp4Writer.Close();
		}
		if (mH264Parser != null) {
			mH264Parser.Clear();
		}
	}

	// Splits the frame at H.264 NAL start codes and writes each part as a sample
	private void saveVideoData(AVFrame frame) {
		byte[] videoBuf = frame.frmData;
		int off = 0;
		int len = videoBuf.length;
		boolean bIFrame = frame.isIFrame();
		long timestamp = 0;
		// Starting at 4 keeps a start code at the buffer's head from making an empty sample, and
		// stopping 8 bytes before the end keeps i+3 in bounds. Each sample runs from one start
		// code up to the next, e.g. with codes at 0 and 20 in 100 bytes it writes bytes 0 to 19,
		// then 20 to 99.
		for (int i=4; i<len - 4 -4; i++)
		{
			boolean bNalStartShort = (videoBuf[i] == 0) && (videoBuf[i+1] == 0) && (videoBuf[i+2] == 1);
			boolean bNalStartLong = (videoBuf[i] == 0) && (videoBuf[i+1] == 0) &&(videoBuf[i+2] == 0) && (videoBuf[i+3] == 1);
			if (bNalStartShort || bNalStartLong) {
				int litenght = i - off;
				mMp4Writer.WriteVideoSample(videoBuf, off, litenght, timestamp, bIFrame, false, 1000);
				off = i;
				i += bNalStartShort ? 3 : 4;
			}
		}

		// The final part is written with the flag set to true, unlike the parts written inside the
		// loop.
		if (off < len)
		{
			mMp4Writer.WriteVideoSample(videoBuf, off, len - off, timestamp, bIFrame, true, 1000);
		}
	}
}
