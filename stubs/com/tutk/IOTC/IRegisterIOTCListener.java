/* Stand-in for the camera P2P SDK's listener interface: what a Camera reports to the app. */
package com.tutk.IOTC;

import android.graphics.Bitmap;

/**
 * Camera callbacks. They arrive on the camera's threads, not on the main thread.
 */
public interface IRegisterIOTCListener {

	/** A decoded frame of a shown channel; timestamp is the frame time in epoch ms. */
	void receiveFrameData(Camera camera, int channel, Bitmap bitmap, long timestamp);

	/** Result of connect: negative is an error code, otherwise the session id. */
	void receiveSessionInfo(Camera camera, int result);

	/** Result of start(channel): negative is an error code, otherwise the AV index. */
	void receiveChannelInfo(Camera camera, int channel, int result);

	/** An IO control reply from the camera. */
	void receiveIOCtrlData(Camera camera, int channel, int type, byte[] data);

	/** A failure on a running session or channel (negative code). */
	void receiveErrorState(Camera camera, int channel, int code);
}
