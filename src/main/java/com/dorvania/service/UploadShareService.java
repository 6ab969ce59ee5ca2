/*
 * Starts and cancels uploads of VideoUploadInfo items, keeping one YoukuHelper per video id so a
 * later stop request can reach the running upload. Each intent carries a boolean start extra and a
 * serialized VideoUploadInfo. True creates a helper, registers this service for its callbacks and
 * begins the upload; false stops the helper if there is one and deletes the database record.
 * Progress, finish and error callbacks post the info on AntsApplication.bus and write the new
 * state through SdCardDbManager; finish and error also remove the helper from the map.
 */
package com.dorvania.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.dorvania.AntsApplication;
import com.dorvania.bean.VideoUploadInfo;
import com.dorvania.db.SdCardDbManager;
import com.dorvania.util.ActivityHelper;
import com.dorvania.util.YoukuHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 视频上传服务
 */
public class UploadShareService extends Service implements YoukuHelper.OnUploadedCallback {
	final String TAG = UploadShareService.class.getSimpleName();

	private SdCardDbManager mSdCardManager;

	private ActivityHelper mHelper;

	/**
	 * Keyed by video id; a second start for the same id replaces the entry.
	 */
	private Map<Long, YoukuHelper> youkuHelpers = new HashMap<Long, YoukuHelper>();

	/**
	 * Passed to every YoukuHelper; its handleMessage does nothing with any message.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
		}
	};

	public ActivityHelper getHelper() {
		if (mHelper == null) {
			mHelper = new ActivityHelper(this);
		}
		return mHelper;
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "开始建立上传服务");
		mSdCardManager = new SdCardDbManager(this);
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent starts or stops nothing.
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		Log.e(TAG, "后台启用上传任务 ");
		boolean isStart = intent.getBooleanExtra("start", false);

		VideoUploadInfo videoUploadInfo = (VideoUploadInfo) intent.getSerializableExtra("videoUploadInfo");
		if (isStart) {
			startProgressTask(videoUploadInfo);
		} else {
			stopProgressTask(videoUploadInfo);
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void stopProgressTask(VideoUploadInfo videoUploadInfo) {
		// The database record is deleted even when no helper is running for that id.
		YoukuHelper youkuHelper = youkuHelpers.get(videoUploadInfo.getVideoId());
		if (youkuHelper != null) {
			youkuHelper.stop();
		}
		mSdCardManager.deleteVideoUploadInfo(videoUploadInfo.getVideoId());
	}

	private void startProgressTask(VideoUploadInfo videoUploadInfo) {
		YoukuHelper youkuHelper = new YoukuHelper(UploadShareService.this, mHandler, videoUploadInfo);

		youkuHelper.setOnFinishedCallback(this);
		youkuHelper.createUpload();
		// Stored under the video id so stopProgressTask and the finish and error callbacks can
		// find it.
		youkuHelpers.put(videoUploadInfo.getVideoId(), youkuHelper);

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onUploadFinished(VideoUploadInfo uploadInfo, String resultUrl) {
		mSdCardManager.updateVideoInfo(uploadInfo.getVideoId(), resultUrl, true);
		// A finished helper is dropped, so a later stop for this id only deletes the record.
		youkuHelpers.remove(uploadInfo.getVideoId());
		AntsApplication.bus.post(uploadInfo);
	}

	@Override
	public void onUploadProgressChange(VideoUploadInfo uploadInfo) {
		AntsApplication.bus.post(uploadInfo);
		mSdCardManager.updateVideoUploadProgress(uploadInfo.getVideoId(), uploadInfo.getProgress());
	}

	@Override
	public void onUploadError(VideoUploadInfo uploadInfo) {
		// A null info is ignored, so nothing is removed, posted or stored.
		if (uploadInfo != null) {
			youkuHelpers.remove(uploadInfo.getVideoId());
			AntsApplication.bus.post(uploadInfo);
			mSdCardManager.updateVideoUploadErrorMsg(uploadInfo.getVideoId(), uploadInfo.getErrorMsg());
		}
	}

	static class UploadInfo {
		public static String message = "开始上传";
	}
}
