/*
 * Shows a camera's installed firmware version next to the newest one offered by the update server
 * and lets the user start an upgrade. onCreate takes a device from the intent or asks for one,
 * then getVersions opens the camera and sends the version request. The camera's replies reach
 * receiveIOCtrlData and are posted to handler, which shows the current version and then calls
 * getNewestVersion over HTTP. Only a server reply with code 1 stores updateUrl and shows the
 * upgrade button, and doUpgrade sends that URL back to the camera.
 */
package com.dorvania;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorvania.base.BaseActionBarActivity;
import com.dorvania.bean.DeviceInfo;
import com.dorvania.camera.R;
import com.dorvania.manager.CameraManager;
import com.dorvania.util.AntsUtil;
import com.dorvania.util.ShowDialogCallback;
import com.dorvania.util.ShowItemSelectDialogCallback;
import com.dorvania.widget.MyProgressBar;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.MyCamera;

import org.apache.http.Header;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class CameraUpgradeActivity extends BaseActionBarActivity implements View.OnClickListener{
	private static final String IPC_H10 = "ipc_h10";

	/**
	 * Negative so it can never match the positive message types 4630 and 4632 that share the
	 * handler's switch.
	 */
	protected static final int FAILED_TO_GET_INFO_MESSAGE = -1999; 
	private MyProgressBar mProgressBar;
	
	private MyCamera myCamera;
	private DeviceInfo mDevice;
	private TextView tvCurrentVersionNo, tvNewVersionNo,tvCameraUpgradeMemo;
	private Button btnUpgrade;
	private boolean currentVersionLoaded = false, newestVersionLoaded = false;
	/**
	 * Set only when the server answers with code 1, which is also the only place the upgrade
	 * button is made visible, so doUpgrade always sends a URL taken from that reply.
	 */
	private String updateUrl = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.camera_upgrade);
		setContentView(R.layout.camera_upgrade);
		mProgressBar = new MyProgressBar(this);
		// Without the extra, the chooser path returns before myCamera is set, which is why
		// onDestroy checks myCamera for null.
		mDevice = (DeviceInfo) getIntent().getSerializableExtra("device");
		if (mDevice == null) {
			chooseDevice();
			return;
		}
		myCamera = CameraManager.getCamera(mDevice);
		// The listener is registered before getVersions sends the first request, so the version
		// reply reaches receiveIOCtrlData.
		myCamera.registerIOTCListener(this);
		tvCurrentVersionNo = (TextView) findViewById(R.id.tvCurrentVersionNo);
		tvNewVersionNo = (TextView) findViewById(R.id.tvNewVersionNo);
		tvCameraUpgradeMemo = (TextView) findViewById(R.id.tvCameraUpgradeMemo);
		btnUpgrade = (Button) findViewById(R.id.btnUpgrade);
		btnUpgrade.setVisibility(View.GONE);
		btnUpgrade.setOnClickListener(this);
		getVersions();
	}
	
	/**
	 * Opened without a camera (from More): asks which of the user's own cameras to upgrade, then
	 * reopens this screen with it.
	 */
	private void chooseDevice() {
		final List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
		// The shared list is copied under its own lock; the dialog callback then indexes the local
		// copy, so the choice still maps to the name that was shown if the shared list changes
		// meanwhile.
		synchronized (AntsApplication.myDeviceList) {
			for (DeviceInfo device : AntsApplication.myDeviceList) {
				if (device.isMy) {
					devices.add(device);
				}
			}
		}
		if (devices.isEmpty()) {
			getHelper().showMessage(R.string.no_camera_to_upgrade);
			finish();
			return;
		}
		String[] names = new String[devices.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = devices.get(i).nickName;
		}
		getHelper().showItemSelectDialog(getString(R.string.camera_upgrade), names, new ShowItemSelectDialogCallback() {
			public void callback(int which) {
				// The chosen device goes in the same "device" extra that onCreate reads, so the
				// new instance takes the normal path; finishing this one keeps only that instance
				// open.
				startActivity(new Intent(CameraUpgradeActivity.this, CameraUpgradeActivity.class).putExtra("device", devices.get(which)));
				finish();
			}
		});
	}

	private void getVersions(){
		// The progress bar stays up across both the camera request and the HTTP request; the
		// handler's failure case or the HTTP callbacks dismiss it.
		mProgressBar.show();
		getCurrentVersion();
	}
	
	/**
	 * Called from the handler with the trimmed version string the camera reported, which is sent
	 * as both projectName and version.
	 */
	private void getNewestVersion(String version){
		String url = "http://firmware.example/upload/UpdateServlet";
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("method", "update");
		String projectName = version;
		params.put("projectName", projectName);
		params.put("version", version);
		client.get(url, params, new JsonHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				mProgressBar.dismiss();
				super.onSuccess(statusCode, headers, response);
				// Code 1 shows the new version, its description and the upgrade button; -1 shows
				// the server's msg; 0 reports that the current version is the newest. Any other
				// code only dismisses the progress bar.
				int code = response.optInt("code");
				if(code==1){//有新版本
					updateUrl = response.optString("url");
					String newVersion = response.optString("version");
					String desc = response.optString("desc");
					tvNewVersionNo.setText(newVersion);
					tvCameraUpgradeMemo.setText(desc);
					btnUpgrade.setVisibility(View.VISIBLE);
				}else if(code==-1){
					String msg = response.optString("msg");
					getHelper().showMessage(msg);
					tvCameraUpgradeMemo.setText(msg);
					tvNewVersionNo.setText("");
				}else if(code==0){//无新版本
					getHelper().showMessage(R.string.current_is_the_newest_version);
					tvNewVersionNo.setText(version);
					String msg = response.optString("msg");
					tvCameraUpgradeMemo.setText(msg);
				}
			}

			@Override
			public void onFailure(int statusCode, Throwable e,
					JSONObject errorResponse) {
				super.onFailure(statusCode, e, errorResponse);
				mProgressBar.dismiss();
				e.printStackTrace();
				getHelper().showMessage(R.string.fail_to_get_newest_version);
			}});
	}
	
	private void getCurrentVersion(){
		CameraManager.OpenCamera(myCamera);
		// The reply arrives as message type 4630 and is handled by handler, which then starts the
		// server lookup.
		myCamera.sendIOCtrl(myCamera.getSelectChannel(), 4629, AVIOCTRLDEFs.SMsgAVIoctrlDeviceVersionReq.parseContent());
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnUpgrade:
			doUpgrade();
			break;
		default:
			break;
		}
	}

	private void doUpgrade() {
		getHelper().showDialog(getString(R.string.prompt), getString(R.string.sure_to_camera_upgrade), new ShowDialogCallback() {

			public void callback(boolean sure) {
				if(sure){
					CameraManager.OpenCamera(myCamera);
					myCamera.sendIOCtrl(myCamera.getSelectChannel(), 4631, 
							 AVIOCTRLDEFs.SMsgAVIoctrlUpgradeDeviceVersionReq.parseContent(updateUrl));
					mProgressBar.show();
				}
			}
		});
	}

	public void receiveChannelInfo(Camera camera, int sessionChannel,
			int resultCode) {
		// Negative results from the session, channel and error callbacks all post the same failure
		// message, so the handler dismisses progress and reports a connection failure.
		if(resultCode<0){
			handler.sendEmptyMessage(FAILED_TO_GET_INFO_MESSAGE);
		}
	}

	public void receiveErrorState(Camera camera, int channel, int errorCode) {
		if(errorCode<0){
			handler.sendEmptyMessage(FAILED_TO_GET_INFO_MESSAGE);
		}
	}

	public void receiveSessionInfo(Camera camera, int resultCode) {
		if(resultCode<0){
			handler.sendEmptyMessage(FAILED_TO_GET_INFO_MESSAGE);
		}
	}
	
	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel,
			int avIOCtrlMsgType, byte[] data) {
		// Only replies from this screen's camera are forwarded; the payload goes into a Bundle and
		// is posted, so the handler's view updates run on the handler's own thread.
		if(myCamera==camera){
			Bundle bundle = new Bundle();
			bundle.putInt("sessionChannel", sessionChannel);
			bundle.putByteArray("data", data);
			Message message = new Message();
			message.what = avIOCtrlMsgType;
			message.setData(bundle);
			handler.sendMessage(message);
		}
	}

	/**
	 * Created as a field initializer, so it is bound to the looper of the thread that constructs
	 * the activity, the one that may touch the views.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			byte[] data = bundle.getByteArray("data");
			switch (msg.what) {
			case 4632:
				mProgressBar.dismiss();
				getHelper().showMessage(R.string.camera_upgrade_send_success);
				break;
			case 4630:
				// trim drops characters up to U+0020 at both ends, including NUL padding if the
				// conversion keeps it, before the string is shown and sent to the server.
				String currentVersion = AntsUtil.byteArrayToString(data).trim();
				tvCurrentVersionNo.setText(currentVersion);
				currentVersionLoaded = true;
				getNewestVersion(currentVersion);
				break;
			case FAILED_TO_GET_INFO_MESSAGE:
				mProgressBar.dismiss();
				getHelper().showMessage(R.string.failed_to_connect_camera);
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null when the screen was opened without a device and went to the chooser.
		if(myCamera!=null){
			myCamera.unregisterIOTCListener(this);
		}
	}
}
