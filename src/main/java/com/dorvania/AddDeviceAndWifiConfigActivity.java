/*
 * Drives a one-screen flow that adds a camera and hands it the user's Wi-Fi credentials, then
 * registers it with the account server. The user's input goes through this path: scan for the
 * camera's own access point, join it, open a camera session, fetch the camera's Wi-Fi list, send
 * the chosen network and password, drop the camera's network, then poll until the camera is
 * reachable again. Once it is reachable, the device is posted to the server, stored locally and
 * shown in live view. A shared progress dialog, a main-thread handler and several retry counters
 * tie the asynchronous steps together. `closeProgressDialog` ends any attempt, cancelling every
 * pending step.
 */
package com.dorvania;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dorvania.base.BaseActivity;
import com.dorvania.bean.DeviceInfo;
import com.dorvania.bean.DeviceSearchResult;
import com.dorvania.camera.R;
import com.dorvania.db.DatabaseManager;
import com.dorvania.http.HttpClient;
import com.dorvania.util.AntsUtil;
import com.dorvania.util.ShowDialogCallback;
import com.dorvania.util.ShowItemSelectDialogCallback;
import com.dorvania.util.WifiAdmin;
import com.dorvania.widget.MyProgressBar;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.MyCamera;
import com.tutk.IOTC.Packet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AddDeviceAndWifiConfigActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Prefix of the camera's own network name; combined with the UID's first three characters in
	 * `onCreate`.
	 */
	private static final String MY_AP = "MyAP";
	private static final int MENU_SAVE = 101;
	private static final String TAG = "AddDeviceAndAWifiConfigActivity";
	/**
	 * Session attempts allowed per save; with 2, one failed connection is retried once and a
	 * second failure ends the attempt.
	 */
	private static final int MAX_START_CAMERA_TRY_TIME = 2;
	/**
	 * Handler message code for any negative session, channel or error report from the camera
	 * callbacks.
	 */
	private static final int ERR_CONNECT = -1;
	private static final int SCAN_REQUEST = 0;
	private DeviceSearchResult searchResult;
	private ConnectionChangeReceiver mRecevier;
	private boolean isRegister;
	private TextView edtUID;
	private EditText edtName;
	private EditText edtLocation;
	private EditText edtSecurityCode;
	private EditText edtWifiPassword;
	private TextView edtWifiName;
	private InputMethodManager imm;
	private MyCamera myCamera;
	private WifiAdmin wifiAdmin;
	private String mUserSelectedWifiSsid;
	protected int tryTime;
	private String mUid;
	private String deviceLocation;
	/**
	 * Filled from each Wi-Fi list reply; cleared first so only the latest reply is searched.
	 */
	private ArrayList<AVIOCTRLDEFs.SWifiAp> mWifiList = new ArrayList<AVIOCTRLDEFs.SWifiAp>();
	private String mCurrentCameraSSID ;
	private MyProgressBar mProgressBar; 
	private DeviceInfo mDeviceInfo;
	private String[] wifiListItems;
	
	private DeviceInfo mDevice;
	/**
	 * When true, connection errors only disconnect instead of counting toward
	 * `MAX_START_CAMERA_TRY_TIME`, because `checkCameraState` polls on its own.
	 */
	private boolean mIsCheckMode;
	/**
	 * Reset to 0 by `doSaveDevice` so every save starts with the full retry budget.
	 */
	private int mStartCameraTryTime = 0;
	private ProgressDialog mProgressDialog;
	
	/**
	 * Acts as the overall timeout: starting 1s after save and stepping every 1.5s toward max 100,
	 * it fails the attempt after about 1 + 100 × 1.5 = 151 seconds unless `closeProgressDialog`
	 * removes it first.
	 */
	private Runnable progressChangeRunnable = new Runnable() {
		@Override
		public void run() {
			
			if (mProgressDialog != null) {
				// Reaching max means no later step finished in time; the camera session is dropped
				// so it stops reporting.
				if (mProgressDialog.getProgress() == mProgressDialog.getMax()) {
					closeProgressDialog();
					getHelper().showDialog(R.string.camera_wifi_config_message_failed_config);
					if (myCamera != null) {
						myCamera.disconnect();
					}
					return;
				}
				// Reschedules itself before bumping progress; it stops only on timeout or when the
				// handler's callbacks are cleared.
				handler.postDelayed(progressChangeRunnable, 1500);
				mProgressDialog.setProgress(mProgressDialog.getProgress()+1);
			}
		}
	};
	private Button btnOK;
	private int searchMyApTryTime = 0;
	
	/**
	 * Created on the activity's thread, so camera callbacks forwarded here and the runnables
	 * posted here run on the UI thread and may touch views and the dialog.
	 */
	private Handler handler = new Handler() {
		
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case ERR_CONNECT:
					// Retry connecting to the camera unless only checking its state
					if (!mIsCheckMode) {
						
						// Example: the first failure makes this 1 (< 2), so `doConnectoCamera` is
						// retried; the second makes it 2 and the attempt ends.
						mStartCameraTryTime++;
						if (mStartCameraTryTime < MAX_START_CAMERA_TRY_TIME) {
							doConnectoCamera();
						} else {
							closeProgressDialog();
							getHelper().showDialog(R.string.set_wifi_fail);
						}
						
					}else {
						if (myCamera != null) {
							myCamera.disconnect();
						}
					}
					break;
					
				// Layout read here: a 4-byte little-endian count, then count records of
				// `getTotalSize()` bytes each, with the SSID in the first 32 bytes and mode,
				// encryption type, signal and status in bytes 32–35.
				case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_RESP:
					byte[] data = msg.getData().getByteArray("data");
					mWifiList.clear();
					// A missing or too-short payload yields zero records, so the loop never
					// touches `data`.
					int nStructNumber  = (data != null && data.length >= 4) ? Packet.byteArrayToInt_Little(data, 0) : 0;
					
					int totalSize = AVIOCTRLDEFs.SWifiAp.getTotalSize();
					
					byte[] arraySSID = new byte[32];
					for (int i = 0; i < nStructNumber; i++) {
						// Stops at the first record whose 36 needed bytes would run past the
						// buffer; the long cast keeps the offset from overflowing.
						if ((long) i * totalSize + 4 + 36 > data.length) {
							break;
						}
						System.arraycopy(data, (i*totalSize)+4, arraySSID, 0, 32);
						byte mode = (data[i*totalSize+4+32]);
						byte enctype = (data[i*totalSize+4+33]);
						byte signal = (data[i*totalSize+4+34]);
						byte status = (data[i*totalSize+4+35]);
						
						mWifiList.add(new AVIOCTRLDEFs.SWifiAp(arraySSID, mode, enctype, signal, status));
					}
					
					AVIOCTRLDEFs.SWifiAp foundedAp = null;
					// SSID bytes are padded, so each is trimmed before comparing with the exact
					// name the user picked or was connected to.
					for (AVIOCTRLDEFs.SWifiAp ap : mWifiList) {
						String ssid = new String(ap.ssid).trim();
						
						if (mUserSelectedWifiSsid.equals(ssid)) {
							foundedAp = ap;
							
							break;
						}
					}
					
					// The matched entry's mode and encryption type are sent back with the user's
					// SSID and password, so the camera joins with the settings it observed itself.
					if (foundedAp != null) {
						mProgressDialog.setTitle(R.string.camera_wifi_config_message_start_confi_camera_wifi);
						String passWord = edtWifiPassword.getText().toString();
						myCamera.sendIOCtrl(0, 834, AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq.parseContent(mUserSelectedWifiSsid.getBytes(), passWord.getBytes(), foundedAp.mode, foundedAp.enctype));
					} else {
						// The camera cannot see the chosen network; the message template's XXX
						// placeholder is replaced with that SSID.
						closeProgressDialog();
						String message = getString(R.string.camera_not_found_wifi);
						message = message.replace("XXX", mUserSelectedWifiSsid);
						getHelper().showDialog(getString(R.string.prompt), message, false, new ShowDialogCallback() {
							@Override
							public void callback(boolean yesOrNo) {
								
							}
						});
					}
					break;
					
				// Any nonzero status word in this message fails the attempt; zero means the camera
				// accepted the settings.
				case 835:
					byte[] respData = msg.getData().getByteArray("data");
					if (AntsUtil.bytes2int(respData) != 0) {
						closeProgressDialog();
						getHelper().showDialog(R.string.set_wifi_fail);
						break;
					}
					if (myCamera != null) {
						myCamera.disconnect();
					}
					// Forgets the camera's network and cycles Wi-Fi off, then on 500ms later, so
					// the phone leaves the camera's access point.
					wifiAdmin.disableAndRemoveWifi(mCurrentCameraSSID);
					wifiAdmin.closeWifi();
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							wifiAdmin.openWifi();
						}
					}, 500);
					
					mProgressDialog.setTitle(R.string.camera_wifi_config_message_wait_finish_config);
					
					if (myCamera != null) {
						myCamera.disconnect();
					}
					
					// Gives the camera 20 seconds to join the new network before the first
					// reachability check.
					handler.postDelayed(checkCameraStateRunnable, 20 * 1000);
					
					break;
			}
		}
	};
	
	/**
	 * Refreshes the server token first, since a long configuration may outlast it, then starts
	 * polling the camera.
	 */
	private Runnable checkCameraStateRunnable = new Runnable() {
		
		@Override
		public void run() {
			renewToken();
			checkCameraState(mUid);
		}
	};
	
	
	/**
	 * Requires a `searchResult` extra whose UID has at least 3 characters, because the camera
	 * network name is built from its first three.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_device_and_wifi_config);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		mRecevier = new ConnectionChangeReceiver();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		edtUID = (TextView) findViewById(R.id.edtUID);
		edtSecurityCode = (EditText) findViewById(R.id.edtSecurityCode);
		edtName = (EditText) findViewById(R.id.edtNickName);
		edtLocation = (EditText) findViewById(R.id.edtLocation);
		edtWifiName = (TextView) findViewById(R.id.edtWifiName);
		edtWifiPassword = (EditText) findViewById(R.id.edtWifiPassword);
		btnOK = (Button) findViewById(R.id.btnOK);
		btnOK.setOnClickListener(this);
		findViewById(R.id.editWifiLayout).setOnClickListener(this);
		edtWifiPassword.requestFocus();
		wifiAdmin = new WifiAdmin(this);
		mUserSelectedWifiSsid = wifiAdmin.getSSID();  
		// Android reports SSIDs wrapped in double quotes; these are stripped so the name matches
		// scan results and the camera's list. A bare "" of length 2 is left as is.
		if (mUserSelectedWifiSsid != null && mUserSelectedWifiSsid.startsWith("\"") && mUserSelectedWifiSsid.length() > 2) {
			mUserSelectedWifiSsid = mUserSelectedWifiSsid.substring(1, mUserSelectedWifiSsid.length()-1);
		}
		if (mUserSelectedWifiSsid != null) {
			edtWifiName.setText(mUserSelectedWifiSsid);
		}
		mProgressBar = new MyProgressBar(this);
		searchResult = (DeviceSearchResult) getIntent().getSerializableExtra("searchResult");
		setTitle(R.string.title_add_device);
		mUid = searchResult.UID;
		edtUID.setText(getString(R.string.txtUID) + ": " + mUid);
		edtName.setSelection(edtName.getText().length());
		// Example: UID "ABC…" gives the camera network name "MyAPABC".
		mCurrentCameraSSID = MY_AP + mUid.substring(0, 3);
		getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Fills `wifiListItems` in the background so the network picker has entries; a 0 delay
		// means the first scan is read at once.
		loadWifiList(0);
		
		
	}

	/**
	 * A fresh non-cancelable dialog per attempt; max 100 sets the timeout length used by
	 * `progressChangeRunnable`.
	 */
	private ProgressDialog getProgressDialog() {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMax(100);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setTitle("进度条");
		dialog.setCancelable(false);
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, "");
		item.setIcon(R.drawable.ic_menu_save);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Save runs the same path as the OK button; Up leaves the camera network before closing.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case MENU_SAVE:
			doSaveDevice();
			break;
		case android.R.id.home:
			restoreWifi();
			finish();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	/**
	 * Registered only while waiting to join the camera network; it reacts to every connectivity
	 * broadcast and checks the current SSID.
	 */
	public class ConnectionChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {

			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

			final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				String ap = wifiInfo.getSSID();
				if (ap != null) {
					// A contains check matches whether or not the system wrapped the SSID in
					// quotes.
					if (ap.indexOf(mCurrentCameraSSID) != -1) {
						Log.d("ap", ap);
						isRegister = false;
						// Unregisters itself at once so later connectivity broadcasts do not start
						// a second camera connection.
						unregisterReceiver(mRecevier);
						
						// Waits 5 seconds after joining before opening the camera session.
						new Handler().postDelayed(new Runnable() {
							
							@Override
							public void run() {
								tryTime = 0;
								doConnectoCamera();
							}
						}, 5 * 1000);
					}
				}
			}

		}

	}
	
	/**
	 * Repeats the scan, with a 1s wait, until the scan list is non-empty; `second` is in
	 * milliseconds despite its name.
	 */
	private void loadWifiList(final int second) {
		new AsyncTask<Void, Void, Void>() {

			protected void onPreExecute() {
				mProgressBar.show();
			};
			
			@Override
			protected Void doInBackground(Void... params) {
				wifiAdmin.openWifi();
				wifiAdmin.startScan();
				try {
					Thread.sleep(second);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				List<ScanResult> scanResults = wifiAdmin.getWifiList();
				// Each retry runs `onPreExecute` again, so the progress bar stays up until a
				// non-empty list arrives.
				if (scanResults.size() == 0) {
					loadWifiList(1000);
				} else {
					mProgressBar.dismiss();
					wifiListItems = new String[scanResults.size()];
			    	for (int i = 0; i < scanResults.size(); i++) {
						ScanResult scanResult = scanResults.get(i);
						
						wifiListItems[i] = scanResult.SSID;
					}
				}
			}
		}.execute();
	}

	
	/**
	 * Does nothing until `loadWifiList` has produced entries; a pick replaces the SSID that will
	 * be sent to the camera.
	 */
	protected void showWifiList() {
		if (wifiListItems == null || wifiListItems.length == 0) {
			return;
		}
		getHelper().showItemSelectDialog(getString(R.string.please_select_wifi),
				wifiListItems, new ShowItemSelectDialogCallback() {
					@Override
					public void callback(int which) {
						edtWifiName.setText(wifiListItems[which]);
						mUserSelectedWifiSsid = wifiListItems[which];
					}
				});
	}

	/**
	 * Checks in order that the name is non-empty, the UID is exactly 20 characters and the
	 * security code is non-empty, showing the first failing tip; an empty location falls back to a
	 * default description.
	 */
	private void doSaveDevice() {
		String name = edtName.getText().toString();
		String uid = mUid;
		String securityCode = edtSecurityCode.getText().toString().trim();
		String description = edtLocation.getText().toString().trim();

		if (name.length() == 0) {
			getHelper().showMessage(R.string.tips_camera_name);
		} else if (uid.length() == 0) {
			getHelper().showMessage(R.string.tips_dev_uid);
		} else if (uid.length() != 20) {
			getHelper().showMessage(R.string.tips_dev_uid_character);
		} else if (securityCode.length() == 0) {
			getHelper().showMessage(R.string.tips_dev_security_code);
		} else {
			if (description.length() == 0) {
				description = getString(R.string.my_camera_description);
			}
			imm.hideSoftInputFromWindow(edtName.getWindowToken(), 0);
			// Sets up a fresh dialog, starts the timeout ticker and disables OK so a second
			// attempt cannot overlap this one.
			mProgressDialog = getProgressDialog();
			mProgressDialog.show();
			handler.postDelayed(progressChangeRunnable, 1000);
			btnOK.setEnabled(false);
			// All per-attempt counters and the check-mode flag are reset before the search begins.
			mStartCameraTryTime = 0;
			mIsCheckMode = false;
			searchMyApTryTime = 0;
			
			doSearchAndConnectToMyAp(uid, name, description, securityCode);
			
		}
	}
	
	private void closeProgressDialog() {
		// The attempt is over: its progress steps, state checks and retries are dropped too.
		handler.removeCallbacksAndMessages(null);
		mProgressDialog.dismiss();
		btnOK.setEnabled(true);
		restoreWifi();
	}



	/**
	 * Each call runs one scan; it retries until five calls have failed to see the camera network,
	 * about 20 seconds in all, then gives up.
	 */
	protected void doSearchAndConnectToMyAp(final String devicUid,
			final String deviceName, final String deviceLocation,
			final String viewPwd) {
		searchMyApTryTime++;
		new AsyncTask<Void, Void, Void>() {
			protected void onPreExecute() {
				super.onPreExecute();
				mProgressDialog.setTitle(R.string.camera_wifi_config_message_search_wifi);
			};
			
			@Override
			protected Void doInBackground(Void... params) {

				try {
					wifiAdmin.openWifi();
					wifiAdmin.startScan();

					// Sleeps 4 seconds off the UI thread so the scan started above has time to
					// produce results.
					Thread.sleep(4 * 1000);

				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Skips the result if the user left the screen during the scan.
				if (isFinishing()) {
					return;
				}
				List<ScanResult> results = wifiAdmin.getWifiList();
				String deviceSSID = null;
				for (int i = 0; i < results.size(); i++) {
					ScanResult scanResult = results.get(i);
					Log.d("result", scanResult.SSID);
					

					// Requires an exact SSID match, unlike the receiver's contains check, since
					// scan results carry no quotes.
					if (scanResult.SSID.equals(mCurrentCameraSSID)) {
						deviceSSID = scanResult.SSID;
						connectToMyAp();
						break;
					}
				}

				if (deviceSSID == null) {
					// The counter has already been incremented at the start of the call, so this
					// allows calls 1 through 5.
					if (searchMyApTryTime < 5) {
						doSearchAndConnectToMyAp(devicUid, deviceName, deviceLocation,
								viewPwd);
					} else {
						closeProgressDialog();
						getHelper().showDialog(R.string.my_ap_not_found);
						searchMyApTryTime = 0;
					}
				}
			}
		}.execute();
	}

	/**
	 * Adds and enables the camera's network, then waits for `ConnectionChangeReceiver` to see it
	 * become current; the flag avoids registering the receiver twice.
	 */
	private void connectToMyAp() {
		mProgressDialog.setTitle(R.string.camera_wifi_config_message_connect_to_wifi);
		wifiAdmin
				.addAndEnableNetwork(wifiAdmin.createWifiInfo(mCurrentCameraSSID));
		if (!isRegister) {
			IntentFilter mFilter = new IntentFilter();
			mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(mRecevier, mFilter);
			isRegister = true;
		}
	
	}

	// tutk 对接

	private void doConnectoCamera() {
		String viewPwd = "";

		// Builds the view password from the UID's characters at indexes 0, 2, …, 18; for example,
		// "ABCDEFGHIJKLMNOPQRST" gives "ACEGIKMOQS". The UID must have at least 19 characters.
		for (int i = 0; i < 10; i++) {
			String s = mUid.charAt(i * 2) + "";
			viewPwd += s;
		}
		// Any earlier session is released and unhooked so its callbacks cannot affect this
		// attempt.
		if (myCamera != null) {
			myCamera.unregisterIOTCListener(this);
			myCamera.disconnect();
		}
		myCamera = new MyCamera("", mUid, "admin", viewPwd, 0);

		myCamera.registerIOTCListener(this);
		myCamera.connect(mUid);
		myCamera.start(0, "admin", viewPwd);
		// Asks for the camera's visible Wi-Fi networks right after starting; the reply arrives
		// through `receiveIOCtrlData` as a list-reply message.
		myCamera.sendIOCtrl(0,
				AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_REQ,
				AVIOCTRLDEFs.SMsgAVIoctrlListWifiApReq.parseContent());

	}

	/**
	 * Stores the device under the fixed account "admin" on channel 0, and mirrors it in the shared
	 * in-memory list with the database row id.
	 */
	private void saveDevice(final String devicUid, final String deviceName,
			final String deviceLocation, final String viewPwd) {
		String viewAccount = "admin";
		int channel = 0;
		boolean isCameraType = true;
		boolean isEventHappen = false;
		boolean isNotify = false;
		boolean isMotionDetect = false;
		long id = new DatabaseManager(this).addMyDevice(deviceName, devicUid,
				viewAccount, viewPwd, deviceLocation, channel, isCameraType,
				isEventHappen, isNotify, isMotionDetect);
		mDeviceInfo = new DeviceInfo(id, null, deviceName, devicUid, deviceLocation,
				viewAccount, viewPwd, channel, isCameraType, isEventHappen,
				isNotify, isMotionDetect, true, null, null);
		AntsApplication.myDeviceList.add(mDeviceInfo);

	}

	/**
	 * Forwards only this activity's current camera's data to the handler, tagged with its message
	 * type, so parsing runs on the handler's thread; after `onDestroy` the handler is null and the
	 * data is dropped.
	 */
	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel,
			int avIOCtrlMsgType, byte[] data) {
		if (myCamera == camera) {
			Bundle bundle = new Bundle();
			bundle.putInt("sessionChannel", sessionChannel);
			bundle.putByteArray("data", data);
			Message message = new Message();
			message.what = avIOCtrlMsgType;
			message.setData(bundle);
			if (this.handler != null) {
				this.handler.sendMessage(message);
			} 
		}
	}
	
	/**
	 * These three callbacks turn any negative result into `ERR_CONNECT`, whose meaning depends on
	 * `mIsCheckMode`.
	 */
	@Override
	public void receiveChannelInfo(Camera camera, int channel, int result)
	{
		super.receiveChannelInfo(camera, channel, result);
		
		if ((result < 0) && (this.handler != null)) {
			this.handler.sendEmptyMessage(ERR_CONNECT);
		}
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		super.receiveSessionInfo(camera, resultCode);
		if ((resultCode < 0) && (this.handler != null)) {
			this.handler.sendEmptyMessage(ERR_CONNECT);
		}
	}
	
	@Override
	public void receiveErrorState(Camera camera, int channel,
			int code) {
		super.receiveErrorState(camera, channel, code);
		if ((code < 0) && (this.handler != null)) {
			this.handler.sendEmptyMessage(ERR_CONNECT);
		} 
	}
	
	/**
	 * Polls every 5 seconds: it reuses or creates a session and moves on to server registration
	 * once both session and channel report connected. The view password is derived as in
	 * `doConnectoCamera`.
	 */
	private void checkCameraState(final String uid) {
		String viewPwd = "";

		for (int i = 0; i < 10; i++) {
			String s = uid.charAt(i * 2) + "";
			viewPwd += s;
		}
		
		if (myCamera == null) {
			myCamera = new MyCamera("", uid, "admin", viewPwd, 0);
			
			myCamera.registerIOTCListener(this);
		}
		
		// Set before connecting so errors during polling do not consume the setup retry budget or
		// end the attempt.
		mIsCheckMode = true;
		if (myCamera.isSessionConnected() && myCamera.isChannelConnected(myCamera.getSelectChannel())) {
			handler.removeCallbacks(checkCameraStateRunnable);
			addDeviceToServer();
		} else {
			// Not yet reachable: asks for a new connection and checks again after 5 seconds.
			myCamera.connect(mUid);
			myCamera.start(0, "admin", viewPwd);
			if (handler != null) {
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						checkCameraState(uid);
					}
				}, 5 * 1000);
			}
		}
	}

	
	/**
	 * Sends the request without waiting; the polling starts right away, and new credentials plus a
	 * save time are stored only if the reply's code is 0.
	 */
	private void renewToken() {
		String token = getHelper().getConfig("TOKEN");
		String tokenSecret = getHelper().getConfig("TOKEN_SECRET");
		String userName = getHelper().getConfig("USER_NAME");

		HttpClient client = new HttpClient(token, tokenSecret);
		client.renewToken(userName, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				int code = response.optInt("code", -1);
				if (code == 0) {
					JSONObject jsonObject = response.optJSONObject("data");
					String token = jsonObject.optString("user_token");
					String tokenSecret = jsonObject.optString("user_secret");
					getHelper().saveConfig("TOKEN", token);
					getHelper().saveConfig("TOKEN_SECRET", tokenSecret);
					getHelper().saveConfig("TOKEN_TIME",
							String.valueOf(System.currentTimeMillis()));
				}
			}
			
		});
	}

	/**
	 * Uses the stored credentials; `deviceLocation` is kept in a field so the response callback
	 * can pass the defaulted value to `saveDevice`.
	 */
	private void addDeviceToServer() {
		final String devicUid = mUid;
		final String deviceName = edtName.getText().toString().trim();
		deviceLocation = edtLocation.getText().toString().trim();
		final String viewPwd = edtSecurityCode.getText().toString()
				.trim();

		if (TextUtils.isEmpty(deviceLocation)) {
			deviceLocation = getString(R.string.my_camera_description);
		}
		String token = getHelper().getConfig("TOKEN");
		String tokenSecret = getHelper().getConfig("TOKEN_SECRET");
		String userName = getHelper().getConfig("USER_NAME");
		String password = getHelper().getConfig("USER_PASSWORD");

		HttpClient client = new HttpClient(token, tokenSecret);
		client.addDevice(userName, password, devicUid, deviceName, deviceLocation,
				new AsyncHttpResponseHandler() {
					public void onStart() {
						super.onStart();
						mProgressDialog.setTitle(R.string.camera_wifi_config_message_releate_device);
					};
					
					@Override
					public void onSuccess(int statusCode, String response) {
						Log.d("response", String.valueOf(response));
						// The outcome is chosen by text found in the reply body; a reply
						// containing none of the known phrases is treated as a generic failure.
						if (response != null && response.indexOf("successful") != -1) {
							
							saveDevice(devicUid, deviceName, deviceLocation,
									viewPwd);
							startShowCamera();

						} else if (response != null && response.indexOf("related with an account") != -1){
							closeProgressDialog();
							getHelper().showDialog(
									R.string.camera_added_by_other_user);
						} else if (response != null && response.indexOf("you are not system role") != -1){
							closeProgressDialog();
							getHelper().showDialog(
									R.string.you_dont_have_right_to_add_camera);
						} else {
							closeProgressDialog();
							getHelper().showDialog(
									R.string.failed_to_add_device);
						}
					}
					
					@Override
					public void onFailure(int statusCode, Throwable error,
							String content) {

						closeProgressDialog();
						getHelper().showDialog(R.string.failed_to_add_device);
						error.printStackTrace();
					}
				});

	}

	
	/**
	 * The dialog is closed first so the attempt's pending runnables are cancelled before the live
	 * view opens with the saved device.
	 */
	private void startShowCamera() {
		closeProgressDialog();
		Intent intent = new Intent(this, LiveViewActivity.class);
		intent.putExtra("deviceInfo", mDeviceInfo);
		startActivity(intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		restoreWifi();
		finish();
	}

	/**
	 * Acts only when the phone is still on the camera's network: it removes that network and
	 * cycles Wi-Fi so the phone can return to another network.
	 */
	private void restoreWifi() {
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo != null) {
			String ssid = wifiInfo.getSSID();
			if (ssid != null && ssid.indexOf(mCurrentCameraSSID) != -1) {
				wifiAdmin.disableAndRemoveWifi(mCurrentCameraSSID);
				wifiAdmin.closeWifi();
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						wifiAdmin.openWifi();
					}
				}, 500);
			}
		}
	}

	/**
	 * Releases the receiver, camera session, dialog and every queued step; the handler is nulled
	 * so later camera callbacks skip posting.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isRegister) {
			unregisterReceiver(mRecevier);
		}
		if (myCamera != null) {
			myCamera.unregisterIOTCListener(this);
			myCamera.disconnect();
		}
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		handler.removeCallbacksAndMessages(null);
		handler = null;
	}

	/**
	 * OK starts a save attempt; tapping the Wi-Fi row opens the scanned network picker.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnOK:
			doSaveDevice();
			break;
		case R.id.editWifiLayout:
			showWifiList();
			break;
		}
	}

}
