/*
 * Runs a LAN camera search on a background task, collects the distinct non-empty UIDs it returns,
 * and lists those not already among the user's devices. mFoundUids holds the raw result and mUids,
 * the adapter's backing list, holds the filtered view. showDevices rebuilds mUids from mFoundUids
 * both after a search and on every resume. The refresh menu item starts another search unless one
 * is already running.
 */
package com.dorvania;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dorvania.base.BaseActionBarActivity;
import com.dorvania.bean.DeviceInfo;
import com.dorvania.bean.DeviceSearchResult;
import com.dorvania.camera.R;
import com.dorvania.util.AntsUtil;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.st_LanSearchInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Cameras found on the LAN ("searchType" 0) that the user has not added yet; a tap opens
 * AddDeviceActivity for that UID.
 */
public class DeviceListActivity extends BaseActionBarActivity implements AdapterView.OnItemClickListener {
	private static final int MENU_REFRESH = 0;
	/** Every UID the last search found, added ones included. */
	private List<String> mFoundUids = new ArrayList<String>();
	/** The UIDs on show: those found and not yet in AntsApplication.myDeviceList. */
	private List<String> mUids = new ArrayList<String>();
	/**
	 * Wraps mUids itself, so showDevices refills that same list in place and then only notifies
	 * the adapter.
	 */
	private ArrayAdapter<String> mAdapter;
	private TextView mTvEmpty;
	/**
	 * True from the start of a search until its result is handled; a refresh in the meantime does
	 * nothing.
	 */
	private boolean mSearching;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		setTitle(R.string.device_list_title);
		ListView listView = (ListView) findViewById(R.id.lvLanDevices);
		mTvEmpty = (TextView) findViewById(R.id.tvLanDevicesEmpty);
		listView.setEmptyView(mTvEmpty);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mUids);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		doSearch();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A camera added meanwhile drops out of the list.
		showDevices();
	}

	private void doSearch() {
		if (mSearching) {
			return;
		}
		mSearching = true;
		// The empty view reads "searching" until the result comes in, then switches to the
		// empty-list text.
		mTvEmpty.setText(R.string.device_list_searching);
		new AsyncTask<Void, Void, st_LanSearchInfo[]>() {
			@Override
			protected st_LanSearchInfo[] doInBackground(Void... params) {
				return Camera.SearchLAN();
			}

			@Override
			protected void onPostExecute(st_LanSearchInfo[] result) {
				// onPostExecute runs on the main thread, so the lists and views are changed on
				// that thread only.
				mSearching = false;
				mFoundUids.clear();
				if (result != null) {
					for (st_LanSearchInfo info : result) {
						String uid = AntsUtil.byteArrayToString(info.UID).trim();
						// Each UID byte field becomes a trimmed string; empty ones and repeats,
						// such as a camera that answers twice, are skipped.
						if (!TextUtils.isEmpty(uid) && !mFoundUids.contains(uid)) {
							mFoundUids.add(uid);
						}
					}
				}
				mTvEmpty.setText(R.string.device_list_empty);
				showDevices();
			}
		}.execute();
	}

	private void showDevices() {
		mUids.clear();
		for (String uid : mFoundUids) {
			if (!isMyDevice(uid)) {
				mUids.add(uid);
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	private boolean isMyDevice(String uid) {
		// Locks the shared device list while walking it, the same lock that
		// EventDeviceFragment.getMyDevices takes.
		synchronized (AntsApplication.myDeviceList) {
			for (DeviceInfo device : AntsApplication.myDeviceList) {
				if (uid.equals(device.UID)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DeviceSearchResult result = new DeviceSearchResult();
		// The position indexes mUids, the list the adapter shows.
		result.UID = mUids.get(position);
		Intent intent = new Intent(this, AddDeviceActivity.class);
		intent.putExtra("searchResult", result);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(0, MENU_REFRESH, 0, "");
		item.setIcon(R.drawable.ic_menu_refresh);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_REFRESH) {
			doSearch();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
