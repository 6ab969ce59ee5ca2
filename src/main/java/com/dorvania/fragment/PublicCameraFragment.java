/*
 * Lists the public cameras reported by the server, online ones first, in a pull-to-refresh list,
 * and opens a playback screen for the tapped camera. loadPublicCameras requests the list through
 * HttpClientV2. Its response handler parses the JSON into DeviceInfo objects, replaces the
 * contents of publicDevices, sorts them and notifies CameraAdapter, which renders that same list.
 * The full progress bar appears only on the first load, while pull refreshes rely on the list
 * header; either way onLoad ends the refresh animation and stamps the time. Tapping a camera plays
 * it at once on Wi-Fi, otherwise only after the user confirms a prompt.
 */
package com.dorvania.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.dorvania.K3PlayBackPlayerActivity;
import com.dorvania.base.BaseContentFragment;
import com.dorvania.bean.DeviceInfo;
import com.dorvania.camera.R;
import com.dorvania.http.HttpClient;
import com.dorvania.http.HttpClientV2;
import com.dorvania.util.DateUtil;
import com.dorvania.util.ShowDialogCallback;
import com.dorvania.widget.MyProgressBar;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicCameraFragment extends BaseContentFragment implements AdapterView.OnItemClickListener, XListView.IXListViewListener {
	private static final int MENU_REFRESH = 0;
	private static final int LIVE_VIEW_REQUEST = 0;
	private MyProgressBar mProgressBar;
	private ViewGroup mRootView;
	private XListView mListView;
	private CameraAdapter mAdapter;
	private List<DeviceInfo> publicDevices = new ArrayList<DeviceInfo>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.menu_public_camera);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View v = View.inflate(getActivity(), R.layout.camera_list, null);
		mRootView = (ViewGroup) v;
		mListView = (XListView) v.findViewById(R.id.list);
		// Only pull-down refresh is enabled; loading more at the bottom is switched off, which is
		// why onLoadMore has nothing to do.
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(this);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter is given publicDevices itself, so responses update the list in place and
		// only need to call notifyDataSetChanged.
		mAdapter = new CameraAdapter(getActivity(), publicDevices);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mProgressBar = new MyProgressBar(getActivity(), mRootView);
		// The flag is set only on a successful response, so after an earlier failure a recreated
		// view tries the first load again.
		if (!mPublicDevicesLoaded) {
			loadPublicCameras(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// The home button opens or closes the sliding menu instead of navigating up.
		case android.R.id.home:
			super.toggleSlidingMenu();
			break;
		case MENU_REFRESH:
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	private boolean mPublicDevicesLoaded = false;

	private void loadPublicCameras(final boolean isFirst) {
		HttpClientV2 httpClient = new HttpClientV2();
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
			public void onStart() {
				super.onStart();
				// isFirst is true only for the initial load from onActivityCreated; refreshes
				// started by pulling the list pass false and skip the full progress overlay.
				if (isFirst) {
					mProgressBar.show();
				}
			}

			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				mProgressBar.dismiss();
				onLoad();
				mPublicDevicesLoaded = true;
				Log.d("response", response.toString());
				// A missing code defaults to -1, so only an explicit 0 counts as success; any
				// other code, or a missing data array, leaves the current list untouched.
				int code = response.optInt("code", -1);
				if (code == 0) {
					JSONArray jsonList = response.optJSONArray("data");
					if (jsonList != null) {
						// The old entries are cleared only after a usable array has arrived, so a
						// bad response does not empty the list.
						publicDevices.clear();
						List<DeviceInfo> deviceInfos = parseUidList(jsonList);
						publicDevices.addAll(deviceInfos);
						// Collections.sort is stable, so cameras keep the server's order within
						// the online group and within the offline group.
						Collections.sort(publicDevices, new OnLineStateComparator());
						mAdapter.notifyDataSetChanged();
					}
				}
			}

			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				// Any exception raised while dismissing the progress, ending the refresh or
				// showing the message is swallowed.
				try {
					mProgressBar.dismiss();
					onLoad();
					e.printStackTrace();
					getHelper().showMessage(R.string.network_error);
				} catch (Exception ex) {
				}
			}

		};
		httpClient.listPublicDevice(responseHandler);
	}

	protected List<DeviceInfo> parseUidList(JSONArray jsonList) {
		List<DeviceInfo> infos = new ArrayList<DeviceInfo>();
		try {
			// On a JSONException the loop stops and the entries parsed so far are returned, so a
			// malformed element shortens the list rather than emptying it.
			for (int i = 0; i < jsonList.length(); i++) {
				JSONObject jo = jsonList.getJSONObject(i);
				String uid = jo.optString("uid");
				String name = jo.optString("name");
				String location = jo.optString("location");
				boolean isPrivate = false;
				boolean isPublic = true;
				boolean isShare = false;
				// An online value of 1 means online; a missing field reads as 0 and so counts as
				// offline.
				boolean isOnline = jo.optInt("online") == 1;
				// Every entry is marked public, not private and not shared, and the last argument
				// is null.
				DeviceInfo info = new DeviceInfo(uid, name, location, isPrivate, isPublic, isShare, isOnline, null);
				infos.add(info);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return infos;
	}

	private void startPlayBack(DeviceInfo deviceInfo) {
		Intent intent = new Intent(getActivity(), K3PlayBackPlayerActivity.class);
		// Tells the playback screen to show only the public view of the device.
		intent.putExtra("onlyShowPublic", true);
		intent.putExtra("deviceInfo", deviceInfo);
		startActivity(intent);
	}

	public class CameraAdapter extends BaseAdapter {
		private FragmentActivity context;
		private List<DeviceInfo> deviceInfos;
		protected ImageLoader imageLoader = ImageLoader.getInstance();
		private DisplayImageOptions options;

		public CameraAdapter(FragmentActivity activity, List<DeviceInfo> deviceInfos) {
			context = activity;
			this.deviceInfos = deviceInfos;
			options = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().showStubImage(R.drawable.camera_thumbnail).showImageForEmptyUri(R.drawable.camera_thumbnail)
					.showImageOnFail(R.drawable.camera_thumbnail).build();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final DeviceInfo item = deviceInfos.get(position);
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.camera_list_item, null);
				holder.cameraListItemPrimary = (TextView) convertView.findViewById(R.id.cameraListItemPrimary);
				holder.ivCameraState = (ImageView) convertView.findViewById(R.id.ivCameraState);
				holder.ivCameraSetting = (ImageView) convertView.findViewById(R.id.ivCameraSetting);
				holder.cameraListItemThumbnail = (ImageView) convertView.findViewById(R.id.cameraListItemThumbnail);
				holder.tvCameraStateText = (TextView) convertView.findViewById(R.id.tvCameraStateText);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Public cameras get no settings button, and every field is set again on each call
			// because recycled rows may still carry another camera's state.
			holder.ivCameraSetting.setVisibility(View.GONE);
			holder.cameraListItemPrimary.setText(item.nickName);
			holder.tvCameraStateText.setVisibility(View.VISIBLE);
			if (item.online) {
				holder.ivCameraState.setImageResource(R.drawable.camera_online);
				holder.tvCameraStateText.setText(R.string.camer_online);
				// Opaque orange text for online and opaque grey for offline; the leading 0xFF byte
				// is full alpha.
				holder.tvCameraStateText.setTextColor(0xFFFC7B03);
			} else {
				holder.ivCameraState.setImageResource(R.drawable.camera_offline);
				holder.tvCameraStateText.setText(R.string.camer_offline);
				holder.tvCameraStateText.setTextColor(0xFF666666);
			}
			// Thumbnails are fetched from a URL built from the camera UID and cached both in
			// memory and on disc.
			imageLoader.displayImage(HttpClient.getK3UidImageUrl(item.UID), holder.cameraListItemThumbnail, options);
			return convertView;
		}

		public int getCount() {
			return deviceInfos.size();
		}

		public Object getItem(int position) {
			return deviceInfos.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
	}

	class ViewHolder {
		public TextView cameraListItemPrimary;
		public ImageView cameraListItemThumbnail;
		public ImageView ivCameraSetting;
		public ImageView ivCameraState;
		public TextView tvCameraStateText;
	}

	// Online devices are sorted before offline ones
	class OnLineStateComparator implements Comparator<DeviceInfo> {
		@Override
		public int compare(DeviceInfo lhs, DeviceInfo rhs) {
			// Online counts as 1 and offline as 0; with lhs online and rhs offline the result is 0
			// - 1 = -1, placing lhs first, while two cameras in the same state compare equal.
			return (rhs.online ? 1 : 0) - (lhs.online ? 1 : 0);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo.State wifi = wifiInfo.getState();
		// The adapter reports each row's position as its id, so id indexes publicDevices directly.
		final DeviceInfo deviceInfo = publicDevices.get((int) id);
		// Only a connected Wi-Fi network skips the prompt; on mobile data or with no network the
		// user must confirm first.
		if (wifi == NetworkInfo.State.CONNECTED) {
			startPlayBack(deviceInfo);
		} else {
			getHelper().showNotInWifiPromptDialog(new ShowDialogCallback() {

				@Override
				public void callback(boolean ok) {
					if (ok) {
						startPlayBack(deviceInfo);
					}
				}
			});
		}
	}

	@Override
	public void onRefresh() {
		loadPublicCameras(false);
	}

	@Override
	public void onLoadMore() {
	}

	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		// Shows the moment of this response as the list's last refresh time.
		mListView.setRefreshTime(DateUtil.formatToNormalStyle(new Date().getTime()));
	}
}
