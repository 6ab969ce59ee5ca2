/*
 * Lets the user pick one of the networks the camera reported, then sends the chosen SSID, the
 * typed password, the mode and the encryption type to the camera over the IOTC session opened in
 * onCreate. The outcome arrives by one of three routes, all passed through the handler: the 835
 * reply, a negative session or channel result, or a 30 s timeout. showResult acts on whichever
 * comes first and ignores the rest via mDone. Whatever the outcome, restoreWifi then moves the
 * phone off an access point whose SSID starts with MyAP, as it also does when the user backs out.
 */
package com.dorvania;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;
import com.dorvania.base.BaseActionBarActivity;
import com.dorvania.camera.R;
import com.dorvania.util.AntsUtil;
import com.dorvania.util.WifiAdmin;
import com.dorvania.widget.MyProgressBar;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.MyCamera;
import com.tutk.IOTC.Packet;

import java.util.ArrayList;
import java.util.List;

/**
 * Second step of the first Wi-Fi setup: the phone is on the camera's own access point ("ssid"),
 * CameraWifiSettingActivity has read the camera's Wi-Fi list ("wifiList"); here the user picks one,
 * types its password and the camera ("uid") is told to join it (834, answered by 835).
 */
public class CameraWifiSettingSecondActivity extends BaseActionBarActivity implements View.OnClickListener {
	private static final int ERR_CONNECT = -1;
	private static final int ERR_TIMEOUT = -2;
	private static final String MY_AP = "MyAP";
	/**
	 * Kept in the same order as the list rows built from it, so a checked row position indexes the
	 * matching access point.
	 */
	private ArrayList<AVIOCTRLDEFs.SWifiAp> mWifiList;
	private String mSsid;
	private MyCamera myCamera;
	private WifiAdmin wifiAdmin;
	private ListView mListView;
	private EditText mEdtPassword;
	private MyProgressBar mProgressBar;
	/**
	 * Set by the first showResult call; later timeouts, errors or replies are then ignored.
	 */
	private boolean mDone;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_setting_second);
		setTitle(R.string.first_config_title);
		mSsid = getIntent().getStringExtra("ssid");
		mWifiList = (ArrayList<AVIOCTRLDEFs.SWifiAp>) getIntent().getSerializableExtra("wifiList");
		if (mWifiList == null) {
			mWifiList = new ArrayList<AVIOCTRLDEFs.SWifiAp>();
		}
		List<String> names = new ArrayList<String>();
		for (AVIOCTRLDEFs.SWifiAp ap : mWifiList) {
			names.add(AntsUtil.byteArrayToString(ap.ssid).trim());
		}
		mListView = (ListView) findViewById(R.id.lvCameraWifi);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
		mEdtPassword = (EditText) findViewById(R.id.edtCameraWifiPassword);
		findViewById(R.id.btnCameraWifiOK).setOnClickListener(this);
		wifiAdmin = new WifiAdmin(this);
		mProgressBar = new MyProgressBar(this);
		connectCamera(getIntent().getStringExtra("uid"));
	}

	private void connectCamera(String uid) {
		// The view password is built from every second character of the UID
		String password = "";
		// Reads indices 0, 2, ..., 18, so the UID must hold at least 19 characters.
		for (int i = 0; i < 10; i++) {
			password += uid.charAt(i * 2);
		}
		myCamera = new MyCamera("", uid, "admin", password, 0);
		myCamera.registerIOTCListener(this);
		myCamera.connect(uid);
		myCamera.start(0, "admin", password);
	}

	@Override
	public void onClick(View v) {
		int position = mListView.getCheckedItemPosition();
		if (position == ListView.INVALID_POSITION) {
			getHelper().showMessage(R.string.please_select_wifi);
			return;
		}
		AVIOCTRLDEFs.SWifiAp ap = mWifiList.get(position);
		// Wi-Fi passwords may hold spaces, so the text is sent as typed.
		String password = mEdtPassword.getText().toString();
		mProgressBar.show();
		myCamera.sendIOCtrl(0, 834, AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq.parseContent(ap.ssid, password.getBytes(), ap.mode, ap.enctype));
		// The timeout stays queued until showResult removes it; a second tap queues another one,
		// and removeMessages drops both.
		handler.sendEmptyMessageDelayed(ERR_TIMEOUT, 30000);
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
		// Replies from other cameras and other message types are ignored. The reply is posted to
		// the handler, which was created with the activity on the main thread, so views are
		// touched there and showResult runs on one thread only.
		if (myCamera == camera && avIOCtrlMsgType == 835) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			Message msg = new Message();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// ERR_CONNECT and ERR_TIMEOUT are negative, so they cannot clash with the IOCTRL type
			// 835 that shares this switch.
			switch (msg.what) {
			case ERR_CONNECT:
			case ERR_TIMEOUT:
				showResult(false);
				break;
			case 835: {
				// The reply starts with the result as a little-endian int, 0 for success.
				byte[] data = msg.getData().getByteArray("data");
				showResult(data == null || data.length < 4 || Packet.byteArrayToInt_Little(data, 0) == 0);
			}
				break;
			default:
				break;
			}
		}
	};

	private void showResult(boolean success) {
		if (mDone) {
			return;
		}
		mDone = true;
		// Drops the pending 30 s timeout so it cannot fire after the activity has finished.
		handler.removeMessages(ERR_TIMEOUT);
		mProgressBar.dismiss();
		getHelper().showMessage(success ? R.string.set_wifi_success : R.string.set_wifi_fail);
		// restoreWifi runs before finish, so the phone leaves the camera's access point whatever
		// the result.
		restoreWifi();
		finish();
	}

	@Override
	public void receiveChannelInfo(Camera camera, int sessionChannel, int resultCode) {
		super.receiveChannelInfo(camera, sessionChannel, resultCode);
		// A negative result code from either the session or the channel counts as a failed setup;
		// the failure goes through the handler just as the reply does.
		if (resultCode < 0) {
			handler.sendEmptyMessage(ERR_CONNECT);
		}
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		super.receiveSessionInfo(camera, resultCode);
		if (resultCode < 0) {
			handler.sendEmptyMessage(ERR_CONNECT);
		}
	}

	@Override
	public void onBackPressed() {
		restoreWifi();
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			restoreWifi();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Leaves the camera's access point so the phone goes back to its usual network.
	 */
	private void restoreWifi() {
		String ssid = wifiAdmin.getSSID();
		// Quotes are stripped before the prefix test, so a quoted SSID starting with MyAP still
		// matches; on any other network nothing is changed.
		if (ssid != null && ssid.replace("\"", "").startsWith(MY_AP)) {
			wifiAdmin.disableAndRemoveWifi(mSsid);
			wifiAdmin.closeWifi();
			// openWifi runs 500 ms after closeWifi, posted on a new Handler for the current
			// thread.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					wifiAdmin.openWifi();
				}
			}, 500);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes any pending timeout or queued reply, so handleMessage cannot call showResult
		// after destroy.
		handler.removeCallbacksAndMessages(null);
		if (myCamera != null) {
			// The listener is unregistered before disconnect, so no further callback reaches this
			// finished activity.
			myCamera.unregisterIOTCListener(this);
			myCamera.disconnect();
		}
	}
}
