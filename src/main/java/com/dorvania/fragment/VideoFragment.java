/*
 * Lists every file in each subfolder of the video directory, newest first, joined with its row in
 * SdCardDbManager (addVideo creates missing rows). The static sUploading set marks uploads started
 * from this page; it outlives the fragment, so a page reopened during an upload still shows it as
 * running. The fragment is on the bus only between onResume and onPause, and onVideoUploadInfo
 * swaps the matching row for the posted state. List buttons carry their row position as a tag,
 * which onClick uses to find the video.
 */
package com.dorvania.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvania.AntsApplication;
import com.dorvania.EventDeviceFragment;
import com.dorvania.base.BaseContentFragment;
import com.dorvania.bean.DeviceInfo;
import com.dorvania.bean.VideoUploadInfo;
import com.dorvania.camera.R;
import com.dorvania.db.SdCardDbManager;
import com.dorvania.manager.UserManager;
import com.dorvania.service.UploadShareService;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

/**
 * Recorded videos in <external storage>/.ants/home/video/<folder>/ (LiveViewActivity records and
 * PlaybackActivity exports there), newest first, each with its upload state from SdCardDbManager.
 * Upload runs in UploadShareService, which posts VideoUploadInfo on the bus; an uploaded video's
 * link can be shared.
 */
public class VideoFragment extends BaseContentFragment implements View.OnClickListener {
	/** Ids of the videos sent to UploadShareService and not yet finished or failed. */
	private static final Set<Long> sUploading = new HashSet<Long>();

	/**
	 * Row order of the adapter, rebuilt by loadVideos on each resume.
	 */
	private List<VideoUploadInfo> mVideos = new ArrayList<VideoUploadInfo>();
	/**
	 * Camera UID to nickname. The key is a video folder's name, matched in getView.
	 */
	private Map<String, String> mCameraNames = new HashMap<String, String>();
	private SdCardDbManager mDb;
	private VideoAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.menu_video);
		mDb = new SdCardDbManager(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.content_list, container, false);
		mAdapter = new VideoAdapter();
		ListView listView = (ListView) v.findViewById(R.id.list);
		listView.setAdapter(mAdapter);
		TextView tvEmpty = (TextView) v.findViewById(R.id.empty);
		tvEmpty.setText(R.string.no_video);
		listView.setEmptyView(tvEmpty);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering before loadVideos means posts that arrive while the list is being built are
		// still received, though they can only update rows already listed.
		AntsApplication.bus.register(this);
		loadVideos();
	}

	@Override
	public void onPause() {
		AntsApplication.bus.unregister(this);
		super.onPause();
	}

	private void loadVideos() {
		mVideos.clear();
		for (DeviceInfo device : EventDeviceFragment.getMyDevices(getActivity())) {
			mCameraNames.put(device.UID, device.nickName);
		}
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.ants/home/video/");
		File[] folders = getHelper().isSDCardValid() ? dir.listFiles() : null;
		// lastModified of each file, looked up by its info object, so the sort reads each time
		// once instead of touching the file on every compare.
		final Map<VideoUploadInfo, Long> times = new HashMap<VideoUploadInfo, Long>();
		for (int i = 0; folders != null && i < folders.length; i++) {
			File[] files = folders[i].listFiles();
			for (int j = 0; files != null && j < files.length; j++) {
				if (files[j].isFile()) {
					String path = files[j].getAbsolutePath();
					// addVideo returns the id of the row for this path, creating it first if
					// needed, and the row is then read back with its stored upload state.
					VideoUploadInfo info = mDb.getVideoUploadInfo(mDb.addVideo(path));
					times.put(info, files[j].lastModified());
					mVideos.add(info);
				}
			}
		}
		Collections.sort(mVideos, new Comparator<VideoUploadInfo>() {
			@Override
			public int compare(VideoUploadInfo lhs, VideoUploadInfo rhs) {
				// rhs is compared to lhs so the larger time comes first: files modified at 200 and
				// 100 are listed as 200, then 100.
				return times.get(rhs).compareTo(times.get(lhs));
			}
		});
		mAdapter.notifyDataSetChanged();
	}

	/** Progress, finish and error of an upload, posted by UploadShareService on the main thread. */
	@Subscribe
	public void onVideoUploadInfo(VideoUploadInfo posted) {
		// A linear search by video id. Ids come from the unique path rows, so at most one entry
		// matches, and break stops at it.
		for (int i = 0; i < mVideos.size(); i++) {
			long id = mVideos.get(i).getVideoId();
			if (id != posted.getVideoId()) {
				continue;
			}
			// The service stores a finished upload's address before posting; progress and
			// errors come with the posted info.
			VideoUploadInfo stored = mDb.getVideoUploadInfo(id);
			// The stored row is used in place of the posted info once it says uploaded, because it
			// carries the url the share button needs.
			if (stored != null && stored.isUploaded()) {
				sUploading.remove(id);
				posted = stored;
			} else if (posted.getErrorMsg() != null && posted.getErrorMsg().length() > 0) {
				sUploading.remove(id);
			}
			// The replacement takes the listed file path so that getView can still name the file
			// and its camera.
			posted.setFilePath(mVideos.get(i).getFilePath());
			mVideos.set(i, posted);
			mAdapter.notifyDataSetChanged();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// The tag is the position set in getView when the row was last bound.
		VideoUploadInfo info = mVideos.get((Integer) v.getTag());
		if (v.getId() == R.id.btnVideoUpload) {
			if (!UserManager.getInstance().getYoukuToken().isValid()) {
				getHelper().showMessage(R.string.video_bind_account_first);
				return;
			}
			// Clears a former failure so the row shows the new upload's progress.
			mDb.deleteVideoUploadInfo(info.getVideoId());
			info.setProgress(0);
			info.setErrorMsg(null);
			// Added before the service starts, so the next getView shows the row as uploading.
			sUploading.add(info.getVideoId());
			Intent intent = new Intent(getActivity(), UploadShareService.class);
			intent.putExtra("videoUploadInfo", info);
			intent.putExtra("start", true);
			getActivity().startService(intent);
			mAdapter.notifyDataSetChanged();
		} else {
			// Any click that is not on the upload button is the share button; it is visible only
			// for uploaded videos, so the url is set.
			getHelper().shareVideoUrl(info.getUrl(), null, null, new PlatformActionListener() {
				@Override
				public void onComplete(Platform platform, int action, HashMap<String, Object> data) {
					showMessageOnUiThread(R.string.share_success);
				}

				@Override
				public void onError(Platform platform, int action, Throwable throwable) {
					showMessageOnUiThread(R.string.share_faild);
				}

				@Override
				public void onCancel(Platform platform, int action) {
				}
			});
		}
	}

	/** Share results may come off the UI thread. */
	private void showMessageOnUiThread(final int resId) {
		// Once the fragment is detached, getActivity is null and the message is dropped.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getHelper().showMessage(resId);
				}
			});
		}
	}

	private class VideoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mVideos.size();
		}

		@Override
		public Object getItem(int position) {
			return mVideos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows keep their listeners; only the tags and texts below change when a row
			// is bound to a new position.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.video_list_item, parent, false);
				convertView.findViewById(R.id.btnVideoUpload).setOnClickListener(VideoFragment.this);
				convertView.findViewById(R.id.btnVideoShare).setOnClickListener(VideoFragment.this);
			}
			VideoUploadInfo info = mVideos.get(position);
			File file = new File(info.getFilePath());
			// The parent folder's name is looked up as a camera UID; an unknown folder shows the
			// bare file name.
			String camera = mCameraNames.get(file.getParentFile().getName());
			((TextView) convertView.findViewById(R.id.tvVideoName)).setText(camera != null ? camera + "  " + file.getName() : file.getName());

			String state;
			boolean canUpload = false;
			if (info.isUploaded()) {
				state = getString(R.string.video_uploaded);
			} else if (info.getErrorMsg() != null && info.getErrorMsg().length() > 0) {
				// checked first: an upload that failed while this page was away is still in sUploading
				state = getString(R.string.video_upload_failed, info.getErrorMsg());
				canUpload = true;
			} else if (sUploading.contains(info.getVideoId())) {
				state = getString(R.string.video_uploading, info.getProgress());
			} else {
				state = getString(R.string.video_not_uploaded);
				canUpload = true;
			}
			((TextView) convertView.findViewById(R.id.tvVideoState)).setText(state);
			View btnUpload = convertView.findViewById(R.id.btnVideoUpload);
			// Both buttons get the current position each time a row is bound, since a recycled row
			// may have shown a different video.
			btnUpload.setTag(position);
			btnUpload.setVisibility(canUpload ? View.VISIBLE : View.GONE);
			View btnShare = convertView.findViewById(R.id.btnVideoShare);
			btnShare.setTag(position);
			btnShare.setVisibility(info.isUploaded() ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
}
