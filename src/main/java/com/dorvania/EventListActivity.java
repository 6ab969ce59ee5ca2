/*
 * Lists a camera's events for a time range and opens playback for a tapped one. A search registers
 * this activity as the camera's listener, opens the camera, sends request 792 for events of type
 * EventInfo.EVENT_MOTIONDECT and arms a 30-second timeout. Replies of type 793 reach
 * receiveIOCtrlData, are forwarded to mHandler, parsed there and appended to the static Events
 * list that the adapter shows. Session or channel codes below zero are forwarded the same way as a
 * connection error. The range starts at today's midnight and can be changed through
 * EventSearchActivity, whose OK result starts a new search.
 */
package com.dorvania;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dorvania.base.BaseActionBarActivity;
import com.dorvania.bean.DeviceInfo;
import com.dorvania.bean.EventInfo;
import com.dorvania.camera.R;
import com.dorvania.manager.CameraManager;
import com.dorvania.util.AntsUtil;
import com.dorvania.util.DateUtil;
import com.dorvania.widget.MyProgressBar;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.MyCamera;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EventListActivity extends BaseActionBarActivity implements AdapterView.OnItemClickListener,
		IRegisterIOTCListener, View.OnClickListener {
	/**
	 * Negative, so it never collides with the reply type 793 handled in the same switch.
	 */
	private static final int TYPE_CONNECTION_ERROR = -1234;
	private static final int MENU_SEARCH = 0;
	private static final int REQUEST_EVENT_SEARCH = 999;

	/**
	 * Static, so every instance of this activity shares it. The adapter holds this same list, so
	 * clearing or appending here changes what the list shows once notifyDataSetChanged runs.
	 */
	public static ArrayList<EventInfo> Events = new ArrayList<EventInfo>();
	private ListView mListView;
	private EventAdapter mAdapter;
	private MyCamera mCamera;
	private DeviceInfo mDevice;
	private MyProgressBar mProgressBar;
	/**
	 * Set once any reply of usable length is handled; the timeout posted by startSearch checks it.
	 */
	private boolean mDataLoadSuccuss;
	private long mStartTime;
	private long mEndTime;
	private View mEmptyLayout;
	private TextView mTvMessage;
	private TextView mTvEmptyMessage;
	/**
	 * Created without a looper argument, so it runs on the looper of the thread that constructs
	 * the activity. The receive* callbacks only post messages here, and all view and camera
	 * teardown happens in this method.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Shows the error first, then drops the connection and the listener so no later
			// replies are handled.
			case TYPE_CONNECTION_ERROR: {
				showConnectionError();
				mCamera.disconnect();
				mCamera.unregisterIOTCListener(EventListActivity.this);

			}
				break;
			case 793: {
				byte[] data = (byte[]) msg.obj;
				int eventSize = AVIOCTRLDEFs.SAvEvent.getTotalSize();
				// A missing or short reply ends the search without touching the views; if no
				// earlier reply succeeded, the 30-second timeout later shows the connection error.
				if (data == null || data.length < eventSize) {
					mCamera.unregisterIOTCListener(EventListActivity.this);
					mCamera.disconnect();
					break;
				}
				mDataLoadSuccuss = true;

				// Header: index, total event count, end flag, reserved,
				// count of events in this packet, reserved; events follow.
				byte[] buffer4 = new byte[4];

				System.arraycopy(data, 0, buffer4, 0, 4);
				int index = AntsUtil.bytes2int(buffer4);
				System.arraycopy(data, 4, buffer4, 0, 4);
				int total = AntsUtil.bytes2int(buffer4);
				byte endflag = data[8];
				byte reserved1 = data[9];
				byte count = data[10];
				byte reserved3 = data[11];

				// A total of zero means nothing matched, so the empty message is shown instead of
				// an error and the list stays empty.
				if (total == 0) {
					mProgressBar.dismiss();
					mTvEmptyMessage.setVisibility(View.VISIBLE);
					mCamera.unregisterIOTCListener(EventListActivity.this);
					mCamera.disconnect();
					break;
				}

				// Event i is read from byte i*eventSize on: 8 time bytes, then type, status and a
				// 2-byte packType, so 12 bytes must be there. With count 3 the events start at
				// eventSize, 2*eventSize and 3*eventSize, and the last needs data.length of at
				// least 3*eventSize+12; a shorter packet stops the loop early instead of
				// overrunning.
				for (int i = 1; i <= count && i * eventSize + 12 <= data.length; i++) {
					byte[] buffer8 = new byte[8];
					AVIOCTRLDEFs.STimeDay sTimeDay = null;

					System.arraycopy(data, i * eventSize, buffer8, 0, 8);
					sTimeDay = new AVIOCTRLDEFs.STimeDay(buffer8);
					byte type = data[i * eventSize + 8];
					byte status = data[i * eventSize + 9];
					byte[] buffer2 = new byte[2];
					System.arraycopy(data, i * eventSize + 10, buffer2, 0, 2);
					short packType = AntsUtil.bytes2short(buffer2);

					EventInfo eventInfo = new EventInfo(sTimeDay, type,
							status, packType);
					Events.add(eventInfo);
				}
				// A result can come in several packets, each appending its events, and until the
				// running size equals the total no refresh happens. With total 25 sent as 10, 10
				// and 5, only the third packet refreshes the list and closes the connection.
				if (Events.size() == total) {
					mProgressBar.dismiss();
					mAdapter.notifyDataSetChanged();
					mCamera.disconnect();
					mCamera.unregisterIOTCListener(EventListActivity.this);
				}

			}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_list);
		setTitle(R.string.event_list);
		// Expects a Serializable DeviceInfo under "deviceInfo"; getExtras() must not return null
		// here.
		mDevice = (DeviceInfo) getIntent().getExtras().getSerializable(
				"deviceInfo");

		mListView = (ListView) findViewById(R.id.list);
		mAdapter = new EventAdapter(this, Events);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mEmptyLayout = findViewById(R.id.emptyLayout);
		mTvMessage = (TextView) findViewById(R.id.tvMessage);
		mTvEmptyMessage = (TextView) findViewById(R.id.tvEmptyMessage);
		Button mBtnReSearch = (Button) findViewById(R.id.btnReSearch);
		mBtnReSearch.setOnClickListener(this);

		// Without a device no camera is fetched and no search starts.
		if (mDevice != null) {
			mProgressBar = new MyProgressBar(this);
			mCamera = CameraManager.getCamera(mDevice);
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			// The default range is today's midnight up to now: at 14:30 the search covers 00:00 to
			// 14:30 of the same day.
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			mStartTime = cal.getTimeInMillis();
			mEndTime = System.currentTimeMillis();
			startSearch();

		}
	}

	/**
	 * Resets the views and the list, then opens the camera and sends the list request. The
	 * listener is registered before the request is sent.
	 */
	private void startSearch() {
		mProgressBar.show();
		mCamera.registerIOTCListener(this);

		mTvEmptyMessage.setVisibility(View.GONE);
		mEmptyLayout.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);

		// Clears results of any earlier search, since the static list would otherwise keep them.
		Events.clear();
		mAdapter.notifyDataSetChanged();

		CameraManager.OpenCamera(mCamera);
		// Reset before the request so the timeout below judges this search.
		mDataLoadSuccuss = false;
		mCamera.sendIOCtrl(
				mDevice.channelIndex,
				792,
				AVIOCTRLDEFs.SMsgAVIoctrlListEventReq.parseConent(
						mDevice.channelIndex, mStartTime, mEndTime,
						EventInfo.EVENT_MOTIONDECT, EventInfo.STATUS_UNREAD));
		// After 30 seconds without a handled reply the connection error is shown; this runnable
		// only reads the flag and does not disconnect.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (!mDataLoadSuccuss) {
					showConnectionError();
				}
			}
		}, 30000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The listener is removed while the activity is in the background and added back in
		// onResume, so replies arriving meanwhile are not handled.
		mCamera.unregisterIOTCListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		mCamera.registerIOTCListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(0, MENU_SEARCH, 0, "");
		item.setIcon(R.drawable.ic_menu_search);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case MENU_SEARCH: {
			Intent intent = new Intent(this, EventSearchActivity.class);
			// Passes the current range so the search screen can start from it; onActivityResult
			// reads the same keys back.
			intent.putExtra("startTime", mStartTime);
			intent.putExtra("endTime", mEndTime);
			startActivityForResult(intent, REQUEST_EVENT_SEARCH);
		}
			break;
		case android.R.id.home: {
			finish();
		}
			break;
		default: {
			result = super.onOptionsItemSelected(item);
		}
			break;
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_EVENT_SEARCH && resultCode == RESULT_OK) {
			// Keeps the current value when a key is missing from the result.
			mStartTime = data.getLongExtra("startTime",
					mStartTime);
			mEndTime = data.getLongExtra("endTime",
					mEndTime);
			// Drops the old connection before searching again with the new range.
			mCamera.disconnect();
			startSearch();
		}
	}

	/**
	 * Same view change as showConnectionError, only with the load-failure text.
	 */
	protected void showLoadingDataError() {
		mProgressBar.dismiss();
		mTvMessage.setText(R.string.failed_to_load_event);
		mEmptyLayout.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
		mTvEmptyMessage.setVisibility(View.GONE);
	}

	protected void showConnectionError() {
		mProgressBar.dismiss();
		mTvMessage.setText(R.string.failed_to_connect_camera);
		mEmptyLayout.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
		mTvEmptyMessage.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnReSearch) {
			// Searches again with the current range after dropping the connection.
			mCamera.disconnect();
			startSearch();
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		Intent intent = new Intent(this, PlaybackActivity.class);
		intent.putExtra("deviceInfo", mDevice);
		intent.putExtra("eventInfo", Events.get(pos));
		// The playback range spans the first to the last event in list order, whichever row was
		// tapped.
		intent.putExtra("startTime", Events.get(0).sTimeDay
				.getTimeInMillis());
		intent.putExtra("endTime", Events.get(
				Events.size() - 1).sTimeDay.getTimeInMillis());
		startActivity(intent);
	}

	@Override
	public void receiveChannelInfo(Camera camera, int channel, int code) {
		// Any negative code is treated as a connection failure; the handling runs on mHandler.
		if (code < 0) {
			Message msg = Message.obtain();
			msg.what = TYPE_CONNECTION_ERROR;
			mHandler.sendMessage(msg);
		}

	}

	@Override
	public void receiveIOCtrlData(Camera camera, int channel, int type, byte[] data) {
		// Only reply type 793 is forwarded, with the raw bytes carried in msg.obj.
		if (793 == type) {
			Message msg = Message.obtain();
			msg.what = type;
			msg.obj = data;
			mHandler.sendMessage(msg);
		}

	}

	@Override
	public void receiveSessionInfo(Camera camera, int code) {
		if (code < 0) {
			Message msg = Message.obtain();
			msg.what = TYPE_CONNECTION_ERROR;
			mHandler.sendMessage(msg);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mCamera.disconnect();
		mCamera.unregisterIOTCListener(this);
	}

	/**
	 * Shows each event's formatted time, recycling rows through a ViewHolder stored as the row's
	 * tag.
	 */
	private class EventAdapter extends BaseAdapter {

		private Context context;
		private List<EventInfo> events;

		public EventAdapter(Context context, List<EventInfo> events) {
			this.context = context;
			this.events = events;
		}

		public int getCount() {
			return events.size();
		}

		public Object getItem(int position) {
			return events.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			EventInfo event = events.get(position);
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.event_list_item, null);
				holder.tvTime = (TextView) convertView
						.findViewById(R.id.cuepointListItemPrimary);
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.cuepointListItemThumbnail);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tvTime.setText(DateUtil.formatToNormalStyle(event.sTimeDay
					.getTimeInMillis()));
			return convertView;
		}

		class ViewHolder {
			public ImageView imageView;
			public TextView tvTime;

		}

	}
}
