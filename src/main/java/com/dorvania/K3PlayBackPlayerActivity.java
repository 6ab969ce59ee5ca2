/*
 * Asks the web service for a camera's newest video file, using the stored token pair and user
 * name, and plays the returned URL in a VideoView with a media controller. A spinner shows until
 * playback is prepared. A missing device, a non-zero code, an empty URL, a request failure or a
 * player error hides the spinner and shows a message instead.
 */
package com.dorvania;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.dorvania.base.BaseActionBarActivity;
import com.dorvania.bean.DeviceInfo;
import com.dorvania.camera.R;
import com.dorvania.http.HttpClientV2;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONObject;

/**
 * Plays the newest recording a camera stored in K3. Extras: "deviceInfo" and "onlyShowPublic"
 * (true from the public camera list). The web service's /openapi/latest_file gives the newest
 * file's download URL.
 */
public class K3PlayBackPlayerActivity extends BaseActionBarActivity {
	private VideoView mVideoView;
	private View mProgressBar;
	private TextView mTvMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.k3_player);
		mVideoView = (VideoView) findViewById(R.id.videoView);
		mProgressBar = findViewById(R.id.pbLoading);
		mTvMessage = (TextView) findViewById(R.id.tvPlayMessage);
		DeviceInfo deviceInfo = (DeviceInfo) getIntent().getSerializableExtra("deviceInfo");
		if (deviceInfo == null) {
			showFailure(R.string.no_recording);
			return;
		}
		setTitle(deviceInfo.nickName != null ? deviceInfo.nickName : deviceInfo.UID);
		// A guest has no token: the service then answers for public cameras only.
		HttpClientV2 httpClient = new HttpClientV2(nz(getHelper().getConfig("TOKEN")), nz(getHelper().getConfig("TOKEN_SECRET")));
		httpClient.getK3NewestFile(nz(getHelper().getConfig("USER_NAME")), deviceInfo.UID, "video", new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				// A reply without "code" counts as -1 and so as a failure; only code 0 with a
				// non-empty "url" plays.
				if (response.optInt("code", -1) != 0) {
					showFailure(R.string.no_recording);
				} else if (response.optString("url").length() > 0) {
					play(response.optString("url"));
				} else {
					showFailure(R.string.no_recording);
				}
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				showFailure(R.string.recording_load_failed);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				showFailure(R.string.recording_load_failed);
			}
		});
	}

	private void play(String url) {
		// The reply can arrive after the user has left, so a finishing activity does not start
		// playback.
		if (isFinishing()) {
			return;
		}
		mVideoView.setMediaController(new MediaController(this));
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mProgressBar.setVisibility(View.GONE);
			}
		});
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				showFailure(R.string.recording_load_failed);
				// Returning true marks the error as handled, so VideoView does not show its own
				// error dialog on top of this message.
				return true;
			}
		});
		mVideoView.setVideoURI(Uri.parse(url));
		mVideoView.start();
	}

	private void showFailure(int resId) {
		mProgressBar.setVisibility(View.GONE);
		mTvMessage.setText(resId);
		mTvMessage.setVisibility(View.VISIBLE);
	}

	private static String nz(String s) {
		// Turns a missing config value into an empty string before it reaches the HTTP client.
		return s == null ? "" : s;
	}

	@Override
	protected void onDestroy() {
		// Runs even when onCreate returned early, which is fine because mVideoView is assigned
		// before the deviceInfo check.
		mVideoView.stopPlayback();
		super.onDestroy();
	}
}
