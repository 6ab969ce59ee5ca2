/*
 * Lists the user's cameras by nickname, or by UID when there is none, and opens that camera's
 * event list on a tap. The devices come from getMyDevices. It fills the application-wide
 * AntsApplication.myDeviceList from the "device" table when it finds that list empty, then hands
 * out a copy.
 */
package com.dorvania;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvania.base.BaseContentFragment;
import com.dorvania.bean.DeviceInfo;
import com.dorvania.camera.R;
import com.dorvania.db.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Events, first step: the user's cameras. A tap opens EventListActivity for that camera.
 */
public class EventDeviceFragment extends BaseContentFragment implements AdapterView.OnItemClickListener {
	private List<DeviceInfo> mDevices = new ArrayList<DeviceInfo>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.menu_event);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.content_list, container, false);
		// mDevices and names share one order, so a tapped position picks the matching DeviceInfo.
		mDevices = getMyDevices(getActivity());
		List<String> names = new ArrayList<String>();
		for (DeviceInfo device : mDevices) {
			names.add(device.nickName != null ? device.nickName : device.UID);
		}
		ListView listView = (ListView) v.findViewById(R.id.list);
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
		listView.setOnItemClickListener(this);
		TextView tvEmpty = (TextView) v.findViewById(R.id.empty);
		tvEmpty.setText(R.string.no_event_camera);
		listView.setEmptyView(tvEmpty);
		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(getActivity(), EventListActivity.class);
		intent.putExtra("deviceInfo", mDevices.get(position));
		startActivity(intent);
	}

	/**
	 * The user's cameras: AntsApplication.myDeviceList, filled from the device table first when
	 * it is still empty (as MyCameraFragment does at its first start).
	 */
	public static List<DeviceInfo> getMyDevices(Context context) {
		synchronized (AntsApplication.myDeviceList) {
			// An empty table leaves the list empty, so every later call queries the table again.
			if (AntsApplication.myDeviceList.isEmpty()) {
				SQLiteDatabase db = new DatabaseManager(context).getReadableDatabase();
				Cursor cursor = db.query("device", new String[] { "_id", "dev_nickname", "dev_uid", "view_acc", "view_pwd",
						"camera_channel", "public", "private", "share", "location", "alarm", "my", "share_user", "share_msg" },
						null, null, null, null, "_id");
				while (cursor.moveToNext()) {
					// Values are taken by their index in the column array above, e.g. 9 is
					// "location" and 12 is "share_user"; integer flag columns become booleans by
					// comparison with 1.
					AntsApplication.myDeviceList.add(new DeviceInfo(cursor.getLong(0), null, cursor.getString(1),
							cursor.getString(2), cursor.getString(9), cursor.getString(3), cursor.getString(4),
							cursor.getInt(5), cursor.getInt(7) == 1, cursor.getInt(6) == 1, cursor.getInt(8) == 1,
							cursor.getInt(10) == 1, cursor.getInt(11) == 1, cursor.getString(12), cursor.getString(13)));
				}
				cursor.close();
				db.close();
			}
			// A copy is returned, so callers can walk it without holding the lock while the shared
			// list changes.
			return new ArrayList<DeviceInfo>(AntsApplication.myDeviceList);
		}
	}
}
