/*
 * Walks the phone through joining a camera's own Wi-Fi access point and reading the list of
 * networks the camera can see. A button press runs scanWIFI, which picks the strongest access
 * point whose SSID starts with MY_AP, registers ConnectionChangeReceiver and asks to join it. Once
 * the phone is on that network, the receiver waits three seconds and starts doWifiSearch, which
 * tries the LAN search up to three times. The first camera found is connected with a password
 * derived from its UID and asked for its Wi-Fi list. The reply is parsed in handler and passed to
 * CameraWifiSettingSecondActivity. Leaving by back or home runs restoreWifi to drop the camera
 * network.
 */
package com.dorvania;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.dorvania.base.BaseActionBarActivity;
import com.dorvania.camera.R;
import com.dorvania.util.WifiAdmin;
import com.dorvania.widget.MyProgressBar;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.MyCamera;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.st_LanSearchInfo;

import java.util.ArrayList;
import java.util.List;

public class CameraWifiSettingActivity extends BaseActionBarActivity implements View.OnClickListener {
	/**
	 * Negative so it cannot match the IOCTRL response type handled in the same switch.
	 */
	private static final int ERR_CONNECT = -1;
	/**
	 * SSID prefix of the camera's access point: scanWIFI matches it, and restoreWifi checks it
	 * with a leading quote.
	 */
	private static final String MY_AP = "MyAP";
	private WifiAdmin wifiAdmin;
	private Button btnFirstConfig;
	private ArrayList<AVIOCTRLDEFs.SWifiAp> mWifiList = new ArrayList<AVIOCTRLDEFs.SWifiAp>();
	private ConnectionChangeReceiver mRecevier;
	private boolean isRegister;
	/**
	 * Counts LAN search attempts; the receiver resets it to 0 before the first search and
	 * doWifiSearch stops after the third.
	 */
	private int tryTime = 0;
	private MyCamera myCamera;
	private TextView tvMessage;
	private MyProgressBar mProgressBar;
	/**
	 * Starts as the bare prefix and is replaced in scanWIFI by the full SSID that was chosen; the
	 * receiver and restoreWifi match against it, and it is passed on to the next screen.
	 */
	private String mCurrentSSID = MY_AP;
	private String mLastWifiSsid;

	private String mCurrentUid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_config);
		setTitle(R.string.first_config_title);
		btnFirstConfig = (Button) findViewById(R.id.btnFirstConfig);
		btnFirstConfig.setOnClickListener(this);
		wifiAdmin = new WifiAdmin(this);
		mLastWifiSsid = wifiAdmin.getSSID();
		mRecevier = new ConnectionChangeReceiver();
		mProgressBar = new MyProgressBar(this);
		tvMessage = (TextView) findViewById(R.id.tvMessage);
	}
	
	private void scanWIFI(){
		new AsyncTask<Void, Void, Void>(){

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mProgressBar.show();
				btnFirstConfig.setEnabled(false);
				tvMessage.setText(R.string.camera_wifi_config_message_search_wifi);
			}
			@Override
			protected Void doInBackground(Void... params) {
				try {
					wifiAdmin.openWifi();
					wifiAdmin.startScan();
					// The one-second pause gives the scan time to produce results before
					// onPostExecute reads them on the UI thread.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				String deviceSSID = null;
				List<ScanResult> results = wifiAdmin.getWifiList();
				ScanResult selectedScanResult = null;
				for(int i=0 ; i<results.size() ; i++){
					ScanResult scanResult = results.get(i);
					Log.d("result", scanResult.SSID);
					if(scanResult.SSID.startsWith(MY_AP)){
						// Keeps the strongest matching signal: for MyAP_1 at -70 and MyAP_2 at
						// -50, -70 < -50 so MyAP_2 wins; networks without the prefix are ignored.
						if(selectedScanResult==null || selectedScanResult.level<scanResult.level){
							selectedScanResult = scanResult;
						}
					}
				}
				if(selectedScanResult!=null){
					deviceSSID = selectedScanResult.SSID;
					mCurrentSSID = deviceSSID;
				}
				if(deviceSSID==null){
					tvMessage.setText(R.string.my_ap_not_found);
					mProgressBar.dismiss();
					btnFirstConfig.setEnabled(true);
				}else{
					// The flag stops a second tap from registering the receiver twice; the
					// receiver clears it when it unregisters itself.
					if(!isRegister){
						IntentFilter filter = new IntentFilter();
		        		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		        		registerReceiver(mRecevier, filter);
		        		isRegister = true;
					}
					// The flow continues only when a connectivity broadcast shows the phone on the
					// camera's network.
					wifiAdmin.addAndEnableNetwork(wifiAdmin.createWifiInfo(deviceSSID));
					tvMessage.setText(R.string.camera_wifi_config_message_connect_to_wifi);
				}
			}}.execute();
	}
	
	public class ConnectionChangeReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
        	
        	ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);            
        	NetworkInfo wifiNetInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        	if(wifiNetInfo!=null && wifiNetInfo.isConnected()){
        		// Only the camera's access point ends the wait, not the network the phone was on.
        		if(wifiNetInfo.isAvailable() && wifiAdmin.getSSID().indexOf(mCurrentSSID) != -1){
        			String ssid = wifiNetInfo.getExtraInfo();
        			// Clearing the flag before unregistering keeps onDestroy from unregistering
        			// the same receiver again.
        			isRegister = false;
        			unregisterReceiver(mRecevier);
        			// Once connected to the camera's access point, search the LAN for it after a short delay
        			new Handler().postDelayed(new Runnable(){

        				public void run() {
        					// Resetting here gives each connection the full three search attempts.
        					tryTime = 0;
        					doWifiSearch();
        				}}, 3000);
        	}
        }
    }
	}
	
	private void doWifiSearch(){
		// Incremented before searching, so attempts run with tryTime 1, 2 and 3; after the third
		// failure the check below is false and the error is shown.
		tryTime++;
		new AsyncTask<Void, Void, st_LanSearchInfo[]>(){

			@Override
			protected void onPreExecute() {
				mProgressBar.show();
			}

			@Override
			protected st_LanSearchInfo[] doInBackground(Void... params) {
				return Camera.SearchLAN();
			}

			@Override
			protected void onPostExecute(st_LanSearchInfo[] result) {
				if(result!=null && result.length>0){
					// Only the first camera found is used; its UID bytes are decoded with the
					// platform default charset.
					String uid = new String(result[0].UID);
					Log.d("UID", uid);
					startGetCameraWifiList(uid);
				}else{
					mProgressBar.dismiss();
					if(tryTime<3){
						doWifiSearch();
					}else{
						tvMessage.setText(R.string.camera_wifi_config_message_cant_connect_to_camera);
						btnFirstConfig.setEnabled(true);
					}
				}
			}}.execute();
	}

	/**
	 * Needs a UID of at least 19 characters, since indices 0, 2, ... 18 are read:
	 * "ABCDEFGHIJKLMNOPQRST" gives "ACEGIKMOQS".
	 */
	protected void startGetCameraWifiList(String uid) {
		// The view password is built from every second character of the UID
		String password = "";
		for(int i=0 ; i<10 ;i++){
			password += uid.charAt(i*2);
		}
		// The camera object and its listener are created once; a later call reuses them and only
		// connects again.
		if(myCamera==null){
			myCamera = new MyCamera("", uid, "admin", password, 0);
			myCamera.registerIOTCListener(this);
		}
		
		myCamera.connect(uid);
		myCamera.start(0, "admin", password);
		// The answer comes back as LISTWIFIAP_RESP through receiveIOCtrlData and the handler.
		myCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_REQ, AVIOCTRLDEFs.SMsgAVIoctrlListWifiApReq.parseContent());
		tvMessage.setText(getString(R.string.camera_wifi_config_message_read_wifi_list));
		// This runs on the UI thread, and the reply is handled by a message posted to that same
		// thread, so mCurrentUid is set before the handler reads it.
		mCurrentUid = uid;
	}
	
	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel,
			int avIOCtrlMsgType, byte[] data) {
		if(myCamera==camera){
			Bundle bundle = new Bundle();
			bundle.putInt("sessionChannel", sessionChannel);
			bundle.putByteArray("data", data);
			Message msg = new Message();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			// onDestroy sets handler to null, so callbacks arriving after that are dropped.
			if(handler!=null){
				handler.sendMessage(msg);
			}
		}
	}
	
	private Handler handler = new Handler(){

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ERR_CONNECT:
				mProgressBar.dismiss();
				tvMessage.setText(R.string.set_wifi_fail);
				btnFirstConfig.setEnabled(true);
				if(myCamera!=null){
					// Disconnecting and re-enabling the button lets the user start the whole
					// sequence again.
					myCamera.disconnect();
				}
				break;
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_RESP:
				mProgressBar.dismiss();
				Bundle bundle = msg.getData();
				byte[] data = bundle.getByteArray("data");
				mWifiList.clear();
				// Payload layout: a 4-byte little-endian count, then that many records of width
				// bytes each, starting at offset 4.
				int nums = Packet.byteArrayToInt_Little(data, 0);
				int width = AVIOCTRLDEFs.SWifiAp.getTotalSize();
				byte[] arraySSID = new byte[32];
				byte mode = 0;
				byte enctype = 0;
				byte signal = 0;
				byte status = 0;
				for(int i=0 ; i<nums ; i++){
					// Within record i the SSID is 32 bytes at i*width+4, followed by mode,
					// enctype, signal and status at offsets 32 to 35; for i = 1 the record begins
					// at width+4.
					System.arraycopy(data, i*width+4, arraySSID, 0, 32);
					mode = data[i*width+4+32];
					enctype = data[i*width+4+33];
					signal = data[i*width+4+34];
					status = data[i*width+4+35];
					mWifiList.add(new AVIOCTRLDEFs.SWifiAp(arraySSID, mode, enctype, signal, status));
				}
				Intent intent = new Intent(CameraWifiSettingActivity.this, CameraWifiSettingSecondActivity.class);
				intent.putExtra("ssid", mCurrentSSID);
				intent.putExtra("uid", mCurrentUid);
				intent.putExtra("wifiList", mWifiList);
				startActivity(intent);
				finish();
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void onClick(View v) {
		// The only registered click listener is the config button, so any click starts a scan.
		scanWIFI();
	}
	
	@Override
	public void receiveChannelInfo(Camera camera, int sessionChannel,
			int resultCode) {
		super.receiveChannelInfo(camera, sessionChannel, resultCode);
		// Negative results from the session, channel and error callbacks all end the attempt
		// through ERR_CONNECT.
		if(resultCode<0 && handler!=null){
			handler.sendEmptyMessage(ERR_CONNECT);
		}
	}
	
	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		super.receiveSessionInfo(camera, resultCode);
		if(resultCode<0 && handler!=null){
			handler.sendEmptyMessage(ERR_CONNECT);
		}
	}
	
	@Override
	public void receiveErrorState(Camera camera, int errorState, int errorCode) {
		super.receiveErrorState(camera, errorState, errorCode);
		if(errorCode<0 && handler!=null){
			handler.sendEmptyMessage(ERR_CONNECT);
		}
	}
	
	@Override
	public void onBackPressed() {
		// The camera network is removed before the screen is left.
		restoreWifi();
		super.onBackPressed();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			restoreWifi();
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The prefix includes a double quote, so it matches only when getSSID returns the SSID in
	 * quotes; the camera network is then removed and Wi-Fi is turned off, then turned back on 500
	 * ms later.
	 */
	private void restoreWifi() {
		String deviceId = "\""+MY_AP;
		String ssid = wifiAdmin.getSSID();
		if(ssid.startsWith(deviceId)){
			wifiAdmin.disableAndRemoveWifi(mCurrentSSID);
			wifiAdmin.closeWifi();
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
					wifiAdmin.openWifi();
				}}, 500);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// True only while the receiver is registered.
		if(isRegister){
			unregisterReceiver(mRecevier);
		}
		if(myCamera!=null){
			myCamera.unregisterIOTCListener(this);
			myCamera.disconnect();
		}
		// Nulling the handler makes the callbacks above drop any late camera messages.
		handler = null;
	}
}
