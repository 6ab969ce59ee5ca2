/* Stand-in for the camera P2P SDK's Monitor: a View that shows the frames of one camera channel. */
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Draws the newest frame of the attached camera channel, fitted into the view. Play state
 * changes reach the listener on the main thread.
 */
public class Monitor extends View {

	public interface OnPlayStateChangeListener {
		/** true when frames start arriving, false when the channel stops showing. */
		void stateChange(boolean playing);

		/** The time (epoch ms) of the frame just shown. */
		void timeChange(long time);
	}

	private final Handler mMain = new Handler(Looper.getMainLooper());
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect mDst = new Rect();
	private volatile Bitmap mBitmap;
	private volatile int mChannel = -1;
	private volatile boolean mPlaying;
	private volatile OnPlayStateChangeListener mListener;
	private Camera mCamera;
	private float mMaxZoom = 1f;

	public Monitor(Context context) {
		super(context);
	}

	public void setMaxZoom(float maxZoom) {
		mMaxZoom = maxZoom;
	}

	/** Shows a still picture until frames arrive. */
	public void setLastFrame(Bitmap bitmap) {
		mBitmap = bitmap;
		postInvalidate();
	}

	public void setOnPlayStateChangeListener(OnPlayStateChangeListener listener) {
		mListener = listener;
	}

	public synchronized void attachCamera(Camera camera, int channel) {
		deattachCamera();
		mCamera = camera;
		mChannel = channel;
		if (camera != null) {
			camera.addMonitor(this);
		}
	}

	public synchronized void deattachCamera() {
		if (mCamera != null) {
			mCamera.removeMonitor(this);
		}
		mCamera = null;
		mChannel = -1;
		mPlaying = false;
	}

	/** Called on the camera's frame thread. */
	void onFrame(int channel, Bitmap bitmap, final long time) {
		if (channel != mChannel) {
			return;
		}
		mBitmap = bitmap;
		postInvalidate();
		final boolean started = !mPlaying;
		mPlaying = true;
		final OnPlayStateChangeListener listener = mListener;
		if (listener != null) {
			mMain.post(new Runnable() {
				public void run() {
					if (started) {
						listener.stateChange(true);
					}
					listener.timeChange(time);
				}
			});
		}
	}

	/** Called when the camera stops showing a channel. */
	void onStop(int channel) {
		if (channel != mChannel || !mPlaying) {
			return;
		}
		mPlaying = false;
		final OnPlayStateChangeListener listener = mListener;
		if (listener != null) {
			mMain.post(new Runnable() {
				public void run() {
					listener.stateChange(false);
				}
			});
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Bitmap bitmap = mBitmap;
		if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
			return;
		}
		float scale = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
		int w = (int) (bitmap.getWidth() * scale);
		int h = (int) (bitmap.getHeight() * scale);
		mDst.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
		canvas.drawBitmap(bitmap, null, mDst, mPaint);
	}
}
