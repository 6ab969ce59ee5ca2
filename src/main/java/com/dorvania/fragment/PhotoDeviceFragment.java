/*
 * Builds the device list of the photo page from the folders under the snapshot directory, one
 * entry per folder that holds at least one file. mDevices and the adapter's labels are filled in
 * the same order, so a list position picks the matching DeviceInfo when PhotoDeviceActivity is
 * opened. Both are rebuilt on every onResume.
 */
package com.dorvania.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvania.EventDeviceFragment;
import com.dorvania.PhotoDeviceActivity;
import com.dorvania.base.BaseFragment;
import com.dorvania.bean.DeviceInfo;
import com.dorvania.camera.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Photos by device: the cameras that have snapshots in <external storage>/.ants/home/snapshot/<UID>/
 * (where LiveViewActivity saves them). A tap opens that camera's photos in PhotoDeviceActivity.
 */
public class PhotoDeviceFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	/**
	 * Kept parallel to the adapter rows: index i here is row i in the list.
	 */
	private List<DeviceInfo> mDevices = new ArrayList<DeviceInfo>();
	private ArrayAdapter<String> mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.content_list, container, false);
		mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
		ListView listView = (ListView) v.findViewById(R.id.list);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		TextView tvEmpty = (TextView) v.findViewById(R.id.empty);
		tvEmpty.setText(R.string.no_photo);
		listView.setEmptyView(tvEmpty);
		return v;
	}

	/** Reloads on every return, since photos may have been deleted on the device screen. */
	@Override
	public void onResume() {
		super.onResume();
		mDevices.clear();
		mAdapter.clear();
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.ants/home/snapshot/");
		// When the SD card is not usable, or the directory is missing or can't be read, folders is
		// null and the page shows its empty text.
		File[] folders = getHelper().isSDCardValid() ? dir.listFiles() : null;
		if (folders == null) {
			mAdapter.notifyDataSetChanged();
			return;
		}
		List<DeviceInfo> myDevices = EventDeviceFragment.getMyDevices(getActivity());
		for (File folder : folders) {
			// list() returns null for a plain file, so stray files in the snapshot directory are
			// skipped along with empty folders.
			String[] photos = folder.list();
			if (photos == null || photos.length == 0) {
				continue;
			}
			String uid = folder.getName();
			DeviceInfo device = new DeviceInfo(uid, uid, null, false, false, false, false, null);
			int index = myDevices.indexOf(device);
			if (index >= 0) {
				device = myDevices.get(index);
			}
			mDevices.add(device);
			// Label is the nickname, or the UID when there is none, followed by the count of
			// folder entries, e.g. "Hall (3)".
			String name = device.nickName != null ? device.nickName : uid;
			mAdapter.add(name + " (" + photos.length + ")");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(getActivity(), PhotoDeviceActivity.class);
		intent.putExtra("deviceInfo", mDevices.get(position));
		startActivity(intent);
	}
}
