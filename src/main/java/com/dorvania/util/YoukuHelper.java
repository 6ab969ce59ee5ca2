/*
 * Sends a video file as one POST body on a worker thread, with the bound token and the title in
 * the query, and turns the reply into a finished, progress or error callback. Every callback is
 * posted to the Handler and checks mStopped again when it runs, so stop() silences both later
 * callbacks and ones already queued. stop() also disconnects the live connection, which makes a
 * blocked write throw and ends the thread.
 */
package com.dorvania.util;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.dorvania.bean.VideoUploadInfo;
import com.dorvania.http.HttpClient;
import com.dorvania.manager.UserManager;
import com.dorvania.oauth.YoukuToken;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Uploads one recorded video to the video site with the account bound in SnsBindActivity
 * (UserManager's YoukuToken). Progress, the video's link or the error are reported through the
 * given Handler, so the callbacks run on its thread.
 */
public class YoukuHelper {
	private static final String TAG = "YoukuHelper";

	public interface OnUploadedCallback {
		void onUploadFinished(VideoUploadInfo info, String url);

		void onUploadProgressChange(VideoUploadInfo info);

		void onUploadError(VideoUploadInfo info);
	}

	private final Handler mHandler;
	private final VideoUploadInfo mInfo;
	private OnUploadedCallback mCallback;
	/**
	 * Volatile because stop() writes these from the caller's thread while the worker thread reads
	 * them.
	 */
	private volatile boolean mStopped = false;
	private volatile HttpURLConnection mConnection;

	public YoukuHelper(Context context, Handler handler, VideoUploadInfo info) {
		mHandler = handler;
		mInfo = info;
	}

	public void setOnFinishedCallback(OnUploadedCallback callback) {
		mCallback = callback;
	}

	/** Starts the upload on its own thread. */
	public void createUpload() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				upload();
			}
		}, TAG).start();
	}

	/** Cancels the upload; no callback follows. */
	public void stop() {
		mStopped = true;
		HttpURLConnection connection = mConnection;
		if (connection != null) {
			connection.disconnect();
		}
	}

	private void upload() {
		YoukuToken token = UserManager.getInstance().getYoukuToken();
		// With no valid token no request is made, and the error still arrives through the Handler.
		if (!token.isValid()) {
			fail("No video account is bound");
			return;
		}
		File file = new File(mInfo.getFilePath());
		InputStream in = null;
		try {
			String url = HttpClient.getBaseUrl() + "/video/upload?access_token="
					+ URLEncoder.encode(token.getAccessToken(), "UTF-8") + "&title="
					+ URLEncoder.encode(mInfo.getTitle(), "UTF-8");
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			mConnection = connection;
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "video/mp4");
			long length = file.length();
			// Fixed-length mode streams the body instead of buffering the whole file, and the
			// bytes written must match the file length.
			connection.setFixedLengthStreamingMode(length);
			in = new FileInputStream(file);
			OutputStream out = connection.getOutputStream();
			byte[] buffer = new byte[16 * 1024];
			long sent = 0;
			int lastPercent = -1;
			// The stop flag is checked before each read, so a cancel ends the copy after at most
			// one more 16 KiB chunk.
			for (int n; !mStopped && (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
				sent += n;
				// Progress is posted only when the whole percent changes. For example, a
				// 1,600,000-byte file gives 16384 * 100 / 1600000 = 1 after the first chunk.
				int percent = (int) (sent * 100 / length);
				if (percent != lastPercent) {
					lastPercent = percent;
					progress(percent);
				}
			}
			out.close();
			// A cancelled upload returns without reading a reply or posting anything.
			if (mStopped) {
				return;
			}
			int status = connection.getResponseCode();
			// Statuses of 400 and above have their body on the error stream.
			InputStream replyStream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			// a streamed upload may keep no error body
			JSONObject reply = new JSONObject(replyStream == null ? "{}" : readText(replyStream));
			String link = reply.optString("link");
			// Success needs both status 200 and a non-empty link. Otherwise the reply's
			// error_description, or a message carrying the status, is reported.
			if (status == 200 && link.length() > 0) {
				finish(link);
			} else {
				fail(reply.optString("error_description", "Upload failed (" + status + ")"));
			}
		} catch (Exception e) {
			Log.w(TAG, "upload failed", e);
			// After stop(), the disconnect makes the I/O throw; that is logged but not reported.
			if (!mStopped) {
				fail(e.getMessage() != null ? e.getMessage() : e.toString());
			}
		} finally {
			// Cleared so that a later stop() does not disconnect a finished connection.
			mConnection = null;
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
	}

	private static String readText(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read returns -1 at the end of the stream, which ends the loop.
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		in.close();
		return out.toString("UTF-8");
	}

	private void progress(final int percent) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mInfo.setProgress(percent);
				if (mCallback != null && !mStopped)
					mCallback.onUploadProgressChange(mInfo);
			}
		});
	}

	private void finish(final String link) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mInfo.setProgress(100);
				mInfo.setUrl(link);
				mInfo.setUploaded(true);
				if (mCallback != null && !mStopped)
					mCallback.onUploadFinished(mInfo, link);
			}
		});
	}

	private void fail(final String message) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mInfo.setErrorMsg(message);
				if (mCallback != null && !mStopped)
					mCallback.onUploadError(mInfo);
			}
		});
	}
}
