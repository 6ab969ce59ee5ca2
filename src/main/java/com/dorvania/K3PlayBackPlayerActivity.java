package com.dorvania;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.dorvania.base.BaseActionBarActivity;
import com.dorvania.bean.DeviceInfo;
import com.dorvania.bean.User;
import com.dorvania.camera.R;
import com.dorvania.http.HttpClientV2;
import com.dorvania.http.K3HttpClient;
import com.dorvania.manager.UserManager;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONObject;

import java.util.Date;

/**
 * Plays the newest recording a camera stored in K3. Extras: "deviceInfo" and "onlyShowPublic"
 * (true from the public camera list). The web service's /openapi/latest_file names the newest
 * file and, for public cameras, gives its download URL; without a URL the K3 client asks for one.
 */
public class K3PlayBackPlayerActivity extends BaseActionBarActivity {
	private VideoView mVideoView;
	private View mProgressBar;
	private TextView mTvMessage;
	private Handler mHandler = new Handler();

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
				if (response.optInt("code", -1) != 0) {
					showFailure(R.string.no_recording);
				} else if (response.optString("url").length() > 0) {
					play(response.optString("url"));
				} else if (response.optString("name").length() > 0) {
					requestDownloadUrl(response.optString("name"));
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

	/**
	 * Asks K3 for a download URL of the named file, off the UI thread. init() reloads the K3
	 * address and keys from the signed-in user and selects the public token, the one that
	 * reaches public cameras' files.
	 */
	private void requestDownloadUrl(final String fileName) {
		final User user = UserManager.getInstance().getUser();
		if (user.getK3Url() == null) {
			showFailure(R.string.recording_load_failed);
			return;
		}
		new Thread() {
			@Override
			public void run() {
				String url = null;
				try {
					String expires = String.valueOf(new Date().getTime() + K3HttpClient.EXPIRE_AGE);
					// The same request body as K3HttpClient.getPictrueUrl sends.
					String params = "{\"name\":\"" + fileName + "\", \"url_expires\":\"" + expires + "\"}";
					String reply = K3HttpClient.init(user).requestDownload(params);
					JSONObject jo = reply == null ? null : new JSONObject(reply);
					if (jo != null && "OK".equals(jo.optString("stat"))) {
						url = jo.optString("url");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				final String downloadUrl = url;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (downloadUrl == null || downloadUrl.length() == 0) {
							showFailure(R.string.recording_load_failed);
						} else {
							play(downloadUrl);
						}
					}
				});
			}
		}.start();
	}

	private void play(String url) {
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
		return s == null ? "" : s;
	}

	@Override
	protected void onDestroy() {
		mVideoView.stopPlayback();
		super.onDestroy();
	}
}
