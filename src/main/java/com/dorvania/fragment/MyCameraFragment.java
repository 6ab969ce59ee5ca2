/*
 * Shows the user's cameras in a pull-to-refresh list backed by the process-wide
 * AntsApplication.myDeviceList, which the adapter renders directly. On first creation in a process
 * the list is rebuilt from the local "device" table. Then, after a short delay and on every
 * refresh, the owned list and the shared list are fetched one after the other and merged into
 * memory and the database. Owned entries (isMy) and shared entries are synced separately, so each
 * pass only deletes entries of its own kind. Bus messages update or drop entries, and the menus,
 * the scan flow and row taps lead to settings, deletion, adding and live view.
 */
package com.dorvania.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dorvania.AddDeviceAndWifiConfigActivity;
import com.dorvania.AntsApplication;
import com.dorvania.CameraSettingActivity;
import com.dorvania.LiveViewActivity;
import com.dorvania.base.BaseContentFragment;
import com.dorvania.bean.DeviceInfo;
import com.dorvania.bean.DeviceSearchResult;
import com.dorvania.camera.R;
import com.dorvania.db.DatabaseManager;
import com.dorvania.http.HttpClient;
import com.dorvania.manager.NotificationTagManager;
import com.dorvania.otto.message.DeviceRemoveMessage;
import com.dorvania.util.DateUtil;
import com.dorvania.util.ShowDialogCallback;
import com.dorvania.widget.MyProgressBar;
import com.google.zxing.CaptureActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的摄像机列表
 */
public class MyCameraFragment extends BaseContentFragment implements AdapterView.OnItemClickListener, View.OnClickListener, XListView.IXListViewListener {
	private static String TAG = "MyCameraListFragment";
	protected static final int LIVE_VIEW_RETURN_MESSAGE = -999;

	/**
	 * Context-menu item ids, handled in onContextItemSelected.
	 */
	private static final int MENU_SETTING = 0;
	private static final int MENU_DELETE = 1;
	/**
	 * Options-menu id for the action-bar add item, routed to doAddDevice.
	 */
	private static final int MENU_ADD = 101;

	/**
	 * Request codes told apart in onActivityResult: a scan (203) leads to the add screen (201),
	 * and live view returns with 202.
	 */
	private static final int CAMERA_SCAN_ADD_REQUEST = 201;
	private static final int LIVE_VIEW_REQUEST = 202;
	private static final int CAMERA_SCAN_REQUEST = 203;

	private XListView mListView;
	private MyProgressBar mProgressBar;
	private ViewGroup mRootView;
	private CameraAdapter mAdapter;
	private View mEmptyLayout;
	/**
	 * Client built in onCreate from the stored token pair; every server request in this fragment
	 * goes through it.
	 */
	private HttpClient mHttpClient;
	//保存在配置文件中的账号/密码
	private String mAccount;
	private String mPassword;

	/**
	 * Static, so it outlives this fragment: the database load in onActivityCreated runs once per
	 * process, and later instances reuse whatever is already in myDeviceList.
	 */
	private static boolean mCameraLoaded = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Token and secret are read once here, so a later change in the stored config only reaches
		// a newly created fragment.
		String token = getHelper().getConfig("TOKEN");
		String tokenSecret = getHelper().getConfig("TOKEN_SECRET");
		// 读取保存在配置中的账号/密码
		mAccount = getHelper().getConfig("USER_NAME");
		mPassword = getHelper().getConfig("USER_PASSWORD");
		mHttpClient = new HttpClient(token, tokenSecret);
		// Must stay paired with the unregister in onDestroy; while registered, the @Subscribe
		// methods below receive bus posts.
		AntsApplication.bus.register(this);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setTitle(R.string.menu_my_camera);
		// The adapter keeps the very list object AntsApplication.myDeviceList, so every change
		// made to that list shows up after notifyDataSetChanged.
		mAdapter = new CameraAdapter(getActivity(), AntsApplication.myDeviceList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		// Reading the database clears and refills myDeviceList, so it has to run before the server
		// sync merges into it.
		if (!mCameraLoaded) {
			// 仅第一次启动的时候加载,读取已经存储的信息
			initCameraList();

			mCameraLoaded = true;
		}
		// The server sync starts 500 ms later on this thread's handler, after the stored devices
		// are already on screen.
		new Handler().postDelayed(accountLoginRunnable, 500);
	}

	
	private Runnable accountLoginRunnable = new Runnable() {
		@Override
		public void run() {
			loadMyCameraListFromWebServer();
		}
	};


	/**
	 * Fetches the owned device list for mAccount. On success it merges the result and then chains
	 * the shared-list request, so within one refresh the shared request only starts after the
	 * owned one succeeded.
	 */
	private void loadMyCameraListFromWebServer() {
		mHttpClient.getMyDeviceList(mAccount, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				// The overlay spinner appears only when there is nothing to show yet; with rows on
				// screen the pull-to-refresh header is the only progress sign.
				if (AntsApplication.myDeviceList.size() == 0) {
					mProgressBar.show();
				}
				super.onStart();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);

				Log.d("response", response.toString());
				
				mProgressBar.dismiss();

				try {
					// A response without "UID_list" leaves owned entries untouched, while an empty
					// array removes them all in updateMyDeviceInfos.
					JSONArray jsonList = response.optJSONArray("UID_list");
					if (jsonList != null) {
						List<DeviceInfo> deviceInfos = parseMyUidList(jsonList);
						try {
							updateMyDeviceInfos(deviceInfos);
						} catch (Exception e) {
							e.printStackTrace();
						}
						mAdapter.notifyDataSetChanged();
					}

					// Runs whether or not "UID_list" was present.
					loadShareCameraListFromWebServer();
				} catch (Exception e) {

				}
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				// onLoad resets the pull-to-refresh header; after a failure the shared list is not
				// requested.
				mProgressBar.dismiss();
				onLoad();
			}
		});
	}

	/**
	 * Builds one DeviceInfo per array element, each marked isMy; missing keys give the opt
	 * defaults (empty string or false). A malformed element ends the loop and returns what was
	 * parsed before it. Example: [{"UID":"a","online":true},{"UID":"b"}] gives a online and b
	 * offline, both with empty names.
	 */
	protected List<DeviceInfo> parseMyUidList(JSONArray jsonList) {
		List<DeviceInfo> infos = new ArrayList<DeviceInfo>();

		try {
			for (int i = 0; i < jsonList.length(); i++) {
				JSONObject jo = jsonList.getJSONObject(i);

				String uid = jo.optString("UID");
				String name = jo.optString("Name");
				String location = jo.optString("Location");
				boolean isPrivate = jo.optBoolean("private");
				boolean isPublic = jo.optBoolean("public");
				boolean isShare = jo.optBoolean("share");
				boolean online = jo.optBoolean("online");
				String picUrl = jo.optString("pic_url");
				DeviceInfo info = new DeviceInfo(uid, name, location, isPrivate, isPublic, isShare, online, picUrl);
				info.isMy = true;
				infos.add(info);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return infos;
	}

	/**
	 * Merges the server's owned list into memory and the database, matching through
	 * DeviceInfo.equals. An unknown device is inserted with addMyDevice and gets the returned row
	 * id in DBID. A known one only takes the server's online flag and keeps its stored name and
	 * location.
	 */
	protected void updateMyDeviceInfos(List<DeviceInfo> deviceInfos) {
		for (DeviceInfo deviceInfo : deviceInfos) {
			if (!AntsApplication.myDeviceList.contains(deviceInfo)) {
				DatabaseManager databaseManager = new DatabaseManager(getActivity());
				long dbId = databaseManager.addMyDevice(deviceInfo.nickName, deviceInfo.UID, deviceInfo.viewAccount,
						deviceInfo.viewPassword, deviceInfo.location, deviceInfo.channelIndex, deviceInfo.isPrivate,
						deviceInfo.isPublic, deviceInfo.isShare, deviceInfo.isAlarm);
				deviceInfo.DBID = dbId;
				AntsApplication.myDeviceList.add(deviceInfo);
			} else {
				for (DeviceInfo memoryDeviceInfo : AntsApplication.myDeviceList) {
					if (memoryDeviceInfo.equals(deviceInfo)) {
						memoryDeviceInfo.online = deviceInfo.online;
						break;
					}
				}
			}
		}

		// 检查已有的设备,删除服务器返回集合中没有的设备
		for (int i = AntsApplication.myDeviceList.size() - 1; i >= 0; i--) {
			// The removal pass walks backward, so removing an entry doesn't shift the ones not yet
			// visited. It only touches isMy entries and leaves shared ones to
			// updateShareDeviceInfos. Example: memory [A(my), S(shared), B(my)] with server [A]
			// drops B from list and table and keeps S.
			DeviceInfo deviceInfo = AntsApplication.myDeviceList.get(i);
			if (deviceInfo.isMy && !deviceInfos.contains(deviceInfo)) {
				DatabaseManager databaseManager = new DatabaseManager(getActivity());
				databaseManager.removeDeviceByUID(deviceInfo.UID);
				AntsApplication.myDeviceList.remove(deviceInfo);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Second step of a refresh, sent with account and password. Its success ends the
	 * pull-to-refresh, sets the empty view and closes the chain.
	 */
	private void loadShareCameraListFromWebServer() {
		mHttpClient.getSharedDeviceList(mAccount, mPassword, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				if (AntsApplication.myDeviceList.size() == 0) {
					mProgressBar.show();
				}
				super.onStart();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				Log.d("response", response.toString());
				// The refresh animation is stopped before merging, so it ends even if the parsing
				// below throws.
				onLoad();
				try {
					JSONArray jsonList = response.optJSONArray("share_list");
					if (jsonList != null) {
						List<DeviceInfo> deviceInfos = parseShareUidList(jsonList);
						updateShareDeviceInfos(deviceInfos);
						mAdapter.notifyDataSetChanged();
					} else {
						// 如果没有数据,清除数据库中的数据
						List<DeviceInfo> deviceInfos = new ArrayList<DeviceInfo>();
						// An absent "share_list" is treated as an empty list, which removes every
						// shared entry from memory and the table.
						updateShareDeviceInfos(deviceInfos);
						mAdapter.notifyDataSetChanged();
					}
					mProgressBar.dismiss();
					// The empty layout reflects the list after both merges; this is the only place
					// that makes it visible.
					if (AntsApplication.myDeviceList.size() == 0) {
						mEmptyLayout.setVisibility(View.VISIBLE);
					} else {
						mEmptyLayout.setVisibility(View.GONE);
					}

				} catch (Exception e) {

				}
				// 在所有列表全部拿回来之后,再做连接
				doConnectCamera();
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				mProgressBar.dismiss();
				onLoad();
			}
		});
	}

	/**
	 * Parses shared entries the same way as parseMyUidList, keeping the sharer ("webaccount") and
	 * its message and marking each one isMy false. A malformed element ends parsing with the
	 * entries collected so far.
	 */
	protected List<DeviceInfo> parseShareUidList(JSONArray jsonList) {
		List<DeviceInfo> infos = new ArrayList<DeviceInfo>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				JSONObject jo = jsonList.getJSONObject(i);
				String uid = jo.optString("UID");
				String name = jo.optString("Name");
				String location = jo.optString("Location");
				String shareUser = jo.optString("webaccount");
				String shareMessage = jo.optString("message");
				boolean online = jo.optBoolean("online");

				DeviceInfo info = new DeviceInfo(uid, name, location, shareUser, shareMessage, online);
				info.isMy = false;
				infos.add(info);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return infos;
	}

	/**
	 * Mirror of updateMyDeviceInfos for shared entries. New ones are stored with addShareDevice,
	 * known ones only refresh online, and the backward pass removes the non-isMy entries the
	 * server no longer lists.
	 */
	protected void updateShareDeviceInfos(List<DeviceInfo> deviceInfos) {
		for (DeviceInfo deviceInfo : deviceInfos) {
			if (!AntsApplication.myDeviceList.contains(deviceInfo)) {
				DatabaseManager databaseManager = new DatabaseManager(getActivity());
				long dbId = databaseManager.addShareDevice(deviceInfo.nickName, deviceInfo.UID, deviceInfo.viewAccount,
						deviceInfo.viewPassword, deviceInfo.location, deviceInfo.channelIndex, deviceInfo.shareUser,
						deviceInfo.shareMessage);
				deviceInfo.DBID = dbId;
				AntsApplication.myDeviceList.add(deviceInfo);
			} else {
				for (DeviceInfo memoryDeviceInfo : AntsApplication.myDeviceList) {
					if (memoryDeviceInfo.equals(deviceInfo)) {
						memoryDeviceInfo.online = deviceInfo.online;
						break;
					}
				}
			}
		}

		// 检查已有的设备,删除服务器返回集合中没有的设备
		for (int i = AntsApplication.myDeviceList.size() - 1; i >= 0; i--) {
			DeviceInfo deviceInfo = AntsApplication.myDeviceList.get(i);
			if (!deviceInfo.isMy && !deviceInfos.contains(deviceInfo)) {
				DatabaseManager databaseManager = new DatabaseManager(getActivity());
				databaseManager.removeDeviceByUID(deviceInfo.UID);
				AntsApplication.myDeviceList.remove(deviceInfo);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Rebuilds myDeviceList from the "device" table in _id order, replacing whatever was in
	 * memory. It also syncs push-notification tags from each row's alarm flag. Example: rows A
	 * (alarm 1) and B (alarm 0) give addTags [A] and removeTags [B].
	 */
	private void initCameraList() {
		Log.i(TAG, "INTO METHOD >>>initCameraList");
		String nickname;
		String uid;
		String acc;
		String pwd;
		int channel;
		boolean isPrivate;
		boolean isPublic;
		boolean isShare;
		boolean isAlarm;
		boolean isMy;
		String shareUser;
		String shareMessage;
		String location;
		DeviceInfo deviceInfo = null;
		AntsApplication.myDeviceList.clear();
		// The column indexes read below follow the order of this projection, so adding or
		// reordering a column means updating every getX index.
		SQLiteDatabase db = new DatabaseManager(getActivity()).getReadableDatabase();
		Cursor cursor = db.query("device", new String[] { "_id", // 0(long)
				"dev_nickname", // 1(string)
				"dev_uid", // 2(string)
				"view_acc", // 3(string)
				"view_pwd", // 4(string)
				"camera_channel", // 5(int)
				"public", // 6(boolean)
				"private", // 7(boolean)
				"share", // 8(boolean)
				"location", // 9(string)
				"alarm", // 10(boolean)
				"my", // 11(boolean)
				"share_user", // 12(string)
				"share_msg" }, // 13(string)
				null, //
				null, //
				null, //
				null, //
				"_id");
		List<String> removeTags = new ArrayList<String>();
		List<String> addTags = new ArrayList<String>();
		while (cursor.moveToNext()) {
			long id = cursor.getLong(0);
			nickname = cursor.getString(1);
			uid = cursor.getString(2);
			acc = cursor.getString(3);
			pwd = cursor.getString(4);
			channel = cursor.getInt(5);
			// Booleans are stored as integers; only 1 counts as true, and any other value reads as
			// false.
			isPublic = cursor.getInt(6) == 1 ? true : false;
			isPrivate = cursor.getInt(7) == 1 ? true : false;
			isShare = cursor.getInt(8) == 1 ? true : false;
			location = cursor.getString(9);
			isAlarm = cursor.getInt(10) == 1 ? true : false;
			isMy = cursor.getInt(11) == 1 ? true : false;
			shareUser = cursor.getString(12);
			shareMessage = cursor.getString(13);
			Log.i(TAG, "nickname:" + nickname + " ,dev_uid:" + uid + " ,acc:" + acc);

			deviceInfo = new DeviceInfo(id, null, nickname, uid, location, acc, pwd, channel, isPrivate, isPublic, isShare, isAlarm, isMy, shareUser, shareMessage);
			AntsApplication.myDeviceList.add(deviceInfo);
			if (isAlarm) {
				// 需要接受推送通知的设备UID
				addTags.add(uid);
			} else {
				removeTags.add(uid);
			}
		}

		cursor.close();
		db.close();

		// Removals are sent before additions; each row puts its UID into exactly one of the two
		// lists, chosen by its alarm flag.
		NotificationTagManager.getInstance().removeTags(removeTags);
		NotificationTagManager.getInstance().addTags(addTags);

		doConnectCamera();
	}

	private void doConnectCamera() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without this call the action-bar add item from onCreateOptionsMenu would not be shown.
		setHasOptionsMenu(true);
		View v = View.inflate(getActivity(), R.layout.camera_list, null);
		mRootView = (ViewGroup) v;
		mProgressBar = new MyProgressBar(getActivity(), mRootView);
		mListView = (XListView) v.findViewById(R.id.list);
		// Only pull-to-refresh is enabled, and it reaches onRefresh; load-more at the bottom stays
		// off.
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(this);
		v.findViewById(R.id.btnAddDevice).setOnClickListener(this);
		mEmptyLayout = v.findViewById(R.id.empty_layout);
		// Long-pressing a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(mListView);
		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem item = menu.add(0, MENU_ADD, 0, "");
		item.setIcon(R.drawable.ic_menu_add);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Ids not handled here go to the superclass, and its result is returned.
		switch (item.getItemId()) {
		case MENU_ADD:
			doAddDevice();
			break;
		case android.R.id.home:
			super.toggleSlidingMenu();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, MENU_SETTING, 0, getString(R.string.menu_setting));
		menu.add(0, MENU_DELETE, 0, getString(R.string.menu_delete));
		menu.setHeaderTitle(R.string.title_operation);
	}

	public boolean onContextItemSelected(android.view.MenuItem item) {
		// menuInfo.id comes from CameraAdapter.getItemId, which returns the adapter position, so
		// it indexes myDeviceList directly. Header rows the list view adds shift the view position
		// but not this id.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int pos = (int) menuInfo.id;
		final DeviceInfo device = AntsApplication.myDeviceList.get(pos);
		Intent intent = null;
		switch (item.getItemId()) {
		case MENU_SETTING:
			// Only owned devices can be configured; shared ones get a message instead.
			if (device.isMy) {
				intent = new Intent(getActivity(), CameraSettingActivity.class);
				intent.putExtra("device", device);
				intent.putExtra("ShouldCloseCamera", true);
				startActivity(intent);
			} else {
				getHelper().showMessage(R.string.cant_set_share_device);
			}
			break;
		case MENU_DELETE:
			// Owned and shared devices are removed through different server calls; the shared one
			// also needs the sharer's account.
			if (device.isMy) {
				doDeleteMyDevice(device.UID);
			} else {
				doDeleteShareDevice(device.UID, device.shareUser);
			}
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Asks the server to remove an owned device and, if the reply text contains "successful",
	 * deletes the local row and the in-memory entry. The password is read from config at call
	 * time, not taken from mPassword.
	 */
	private void doDeleteMyDevice(final String UID) {
		// 从配置文件读取账号密码
		String password = getHelper().getConfig("USER_PASSWORD");
		mHttpClient.removeDevice(mAccount, password, UID, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				mProgressBar.show();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				mProgressBar.dismiss();

				String result = response.toString();
				Log.d("response", result);
				// Any reply whose JSON text contains "successful" anywhere counts as success;
				// otherwise the raw reply text is shown to the user.
				if (result.indexOf("successful") != -1) {
					DatabaseManager databaseManager = new DatabaseManager(getActivity());
					databaseManager.removeDeviceByUID(UID);
					// by UID (DeviceInfo.equals): the list may have changed while the request ran
					AntsApplication.myDeviceList.remove(new DeviceInfo(UID, null, null, null, null, false));
					mAdapter.notifyDataSetChanged();
				} else {
					getHelper().showMessage(result);
				}
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				// A network or HTTP failure leaves the list and the database unchanged and shows a
				// generic network error.
				mProgressBar.dismiss();
				super.onFailure(e, errorResponse);
				e.printStackTrace();
				getHelper().showMessage(R.string.network_error);
			}
		});
	}

	/**
	 * Follows the same flow as doDeleteMyDevice for a shared device, identified by UID plus
	 * sharer. On success it also drops the push-notification tag for that UID.
	 */
	private void doDeleteShareDevice(final String UID, String shareUser) {
		// 从配置文件读取账号密码
		String password = getHelper().getConfig("USER_PASSWORD");
		mHttpClient.removeShareDevice(mAccount, password, shareUser, UID, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				mProgressBar.show();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				mProgressBar.dismiss();

				String result = response.toString();
				Log.d("response", result);
				if (result.indexOf("successful") != -1) {
					DatabaseManager databaseManager = new DatabaseManager(getActivity());
					databaseManager.removeDeviceByUID(UID);
					// by UID (DeviceInfo.equals): the list may have changed while the request ran
					AntsApplication.myDeviceList.remove(new DeviceInfo(UID, null, null, null, null, false));
					NotificationTagManager.getInstance().removeTag(UID);
					mAdapter.notifyDataSetChanged();
				} else {
					getHelper().showMessage(result);
				}
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				mProgressBar.dismiss();
				super.onFailure(e, errorResponse);
				e.printStackTrace();
				getHelper().showMessage(R.string.network_error);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CAMERA_SCAN_ADD_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				mAdapter.notifyDataSetChanged();
				mEmptyLayout.setVisibility(View.GONE);
				// 刷新我的设备列表
				loadMyCameraListFromWebServer();
			}
		} else if (requestCode == LIVE_VIEW_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				// Returning OK from live view only redraws the rows.
				mAdapter.notifyDataSetChanged();
			}
		} else if (requestCode == CAMERA_SCAN_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				// With RESULT_OK the scanner is expected to supply data carrying a "code" extra.
				String code = data.getStringExtra("code");
				DeviceSearchResult result = new DeviceSearchResult();
				result.UID = code;
				Intent intent = new Intent(getActivity(), AddDeviceAndWifiConfigActivity.class);
				intent.putExtra("searchResult", result);
				startActivityForResult(intent, CAMERA_SCAN_ADD_REQUEST);
			}
		}
	}

	@Subscribe
	public void onEvent(DeviceInfo deviceInfo) {
		if (deviceInfo != null) {
			for (DeviceInfo memDeviceInfo : AntsApplication.myDeviceList) {
				if (memDeviceInfo.UID.equals(deviceInfo.UID)) {
					memDeviceInfo.copyFrom(deviceInfo);
					break;
				}
			}
			mAdapter.notifyDataSetChanged();
		}
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Undoes the registrations made in onCreateView and onCreate.
		unregisterForContextMenu(mListView);
		AntsApplication.bus.unregister(this);
	}

	/**
	 * Adapter over the list it is given (here myDeviceList itself), one row per device, with item
	 * ids equal to positions.
	 */
	public class CameraAdapter extends BaseAdapter implements View.OnClickListener {
		protected ImageLoader imageLoader = ImageLoader.getInstance();
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		private List<DeviceInfo> deviceInfos;
		private FragmentActivity context;
		private DisplayImageOptions options;

		public int getCount() {
			return deviceInfos.size();
		}

		public Object getItem(int position) {
			return deviceInfos.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public CameraAdapter(FragmentActivity activity, List<DeviceInfo> deviceInfos) {
			context = activity;
			this.deviceInfos = deviceInfos;

			// The camera_thumbnail drawable is used while loading, for an empty URI and on
			// failure.
			options = new DisplayImageOptions.Builder().showStubImage(R.drawable.camera_thumbnail).showImageForEmptyUri(R.drawable.camera_thumbnail)
					.showImageOnFail(R.drawable.camera_thumbnail).build();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DeviceInfo item = deviceInfos.get(position);
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.my_camera_list_item, null);
				holder.cameraListItemPrimary = (TextView) convertView.findViewById(R.id.cameraListItemPrimary);
				holder.ivCameraState = (ImageView) convertView.findViewById(R.id.ivCameraState);
				holder.tvCameraState = (TextView) convertView.findViewById(R.id.tvCameraState);
				holder.cameraListItemThumbnail = (ImageView) convertView.findViewById(R.id.cameraListItemThumbnail);
				holder.ivCameraSetting = (ImageView) convertView.findViewById(R.id.ivCameraSetting);
				holder.llPublicState = (LinearLayout) convertView.findViewById(R.id.llPublicState);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The settings icon carries its device in the tag, which onClick reads back; the icon
			// is shown only for owned devices.
			holder.ivCameraSetting.setTag(item);
			holder.ivCameraSetting.setOnClickListener(this);
			if (item.isMy) {
				holder.ivCameraSetting.setVisibility(View.VISIBLE);
			} else {
				holder.ivCameraSetting.setVisibility(View.GONE);
			}
			holder.cameraListItemPrimary.setText(item.nickName); // 主要内容,也就是摄像机设备名称
			if (item.online) {
				holder.ivCameraState.setImageResource(R.drawable.camera_state_online);
				holder.tvCameraState.setText(R.string.camer_online);
			} else {
				holder.ivCameraState.setImageResource(R.drawable.camera_state_offline);
				holder.tvCameraState.setText(R.string.camer_offline);
			}
			if (item.isPublic) {
				holder.llPublicState.setVisibility(View.VISIBLE);
			} else {
				holder.llPublicState.setVisibility(View.GONE);
			}

			File file = new File(item.getLastDeviceSnapPath());
			if (file.exists()) {
				String uri = "file://" + item.getLastDeviceSnapPath();
				imageLoader.displayImage(uri, holder.cameraListItemThumbnail, options);
			} else {
				holder.cameraListItemThumbnail.setImageResource(R.drawable.camera_thumbnail);
			}

			return convertView;
		}

		@Override
		public void onClick(View v) {
			DeviceInfo device = (DeviceInfo) v.getTag();
			Intent intent = new Intent(getActivity(), CameraSettingActivity.class);
			intent.putExtra("device", device);
			intent.putExtra("ShouldCloseCamera", true);
			startActivity(intent);
		}

	}

	/**
	 * 使用ViewHolder提升ListView的效率
	 */
	class ViewHolder {
		public TextView cameraListItemPrimary;
		public ImageView ivCameraState;
		public TextView tvCameraState;
		public ImageView cameraListItemThumbnail;
		public ImageView ivCameraSetting;
		public LinearLayout llPublicState;
	}

	/**
	 * Fades an image in over 500 ms the first time its URI finishes loading and sets it directly
	 * after that. The static synchronized list remembers shown URIs for as long as the process
	 * lives.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
				} else {
					imageView.setImageBitmap(loadedImage);
				}
				displayedImages.add(imageUri);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		final DeviceInfo deviceInfo = AntsApplication.myDeviceList.get((int) id);

		ConnectivityManager conMan = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		if (wifi == NetworkInfo.State.CONNECTED) {
			Intent intent = new Intent(getActivity(), LiveViewActivity.class);
			intent.putExtra("deviceInfo", deviceInfo);
			startActivityForResult(intent, LIVE_VIEW_REQUEST);
		} else if (wifi != NetworkInfo.State.CONNECTED) {
			getHelper().showNotInWifiPromptDialog(new ShowDialogCallback() {
				@Override
				public void callback(boolean sure) {
					if (sure) {
						Intent intent = new Intent(getActivity(), LiveViewActivity.class);
						intent.putExtra("deviceInfo", deviceInfo);
						startActivityForResult(intent, LIVE_VIEW_REQUEST);
					}
				}
			});
		}
	}

	@Subscribe
	public void onDeviceRemoved(DeviceRemoveMessage message) {
		String uid = message.getDeviceId();
		DeviceInfo selectedDevice = null;
		for (DeviceInfo device : AntsApplication.myDeviceList) {
			if (device.UID.equals(uid)) {
				selectedDevice = device;
				break;
			}
		}

		if (selectedDevice != null) {
			AntsApplication.myDeviceList.remove(selectedDevice);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Redraws to show changes made while another screen was on top; the empty view is only
		// hidden here, never shown.
		mAdapter.notifyDataSetChanged();
		if (AntsApplication.myDeviceList.size() > 0) {
			mEmptyLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Starts the scanning screen; its result arrives in onActivityResult as CAMERA_SCAN_REQUEST.
	 */
	private void doAddDevice() {
		Intent openCameraIntent = new Intent(getActivity(), CaptureActivity.class);
		startActivityForResult(openCameraIntent, CAMERA_SCAN_REQUEST);
	}

	@Override
	public void onClick(View v) {
		// The btnAddDevice view and the action-bar add item both lead to doAddDevice.
		switch (v.getId()) {
		case R.id.btnAddDevice:
			doAddDevice();
			break;
		default:
			break;
		}
	}

	/********** IXListViewListener ************/
	@Override
	public void onRefresh() {
		// 刷新
		loadMyCameraListFromWebServer();
	}

	@Override
	public void onLoadMore() {

	}

	/**
	 * Ends both the header and footer animations and stamps the header with the current time as
	 * the last refresh.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(DateUtil.formatToNormalStyle(new Date().getTime()));
	}

}
