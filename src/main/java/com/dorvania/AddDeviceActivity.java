/*
 * Shows a form that either registers a camera with the server or edits one already registered,
 * chosen by which intent extra is present: a DeviceSearchResult means add, a DeviceInfo means
 * edit. The save action checks the fields and calls the matching HttpClient request, built from
 * the token and account values kept in the helper's config. When the response body contains the
 * success marker, the add path stores the device in the local database and the shared device list
 * and returns it as the result. The edit path instead updates the database row and posts the
 * changed device on the application bus. Errors are shown as messages and leave the screen open.
 */
package com.dorvania;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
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
import com.dorvania.widget.MyProgressBar;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class AddDeviceActivity extends BaseActivity{
	
	private static final int MENU_SAVE = Menu.FIRST + 100;
	
    /**
     * Present only when adding from a search; its presence selects the add path in doSaveDevice.
     */
    private DeviceSearchResult searchResult;
	private TextView edtUID;
	private EditText edtName, edtLocation, edtSecurityCode;
	private static final String TAG = "AddDeviceActivity";
	
	/**
	 * Taken from whichever extra was present; it is shown read-only and never read back from the
	 * text view.
	 */
	private String mUid;
	/** 需要修改的设备才有 **/
	private DeviceInfo mDevice;
	
	private static final int SCAN_REQUEST = 0;

	/**
	 * One progress bar shared by both server calls, shown in onStart and dismissed in each success
	 * and failure callback.
	 */
	private MyProgressBar mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_device);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		edtUID = (TextView) findViewById(R.id.edtUID);
		edtSecurityCode = (EditText) findViewById(R.id.edtSecurityCode);
		edtName = (EditText) findViewById(R.id.edtNickName);
		edtLocation = (EditText) findViewById(R.id.edtLocation);
		mProgressBar = new MyProgressBar(this);
		
		searchResult = (DeviceSearchResult) getIntent().getSerializableExtra("searchResult");
		mDevice = (DeviceInfo) getIntent().getSerializableExtra("device");
		// If both extras are missing, mUid stays null and no title is set.
		mUid = null;
		// searchResult takes precedence when both extras are present, and doSaveDevice checks them
		// in the same order.
		if (searchResult != null) {
			setTitle(R.string.title_add_device);
			mUid = searchResult.UID;
			edtUID.setText(getString(R.string.txtUID) + ": " + mUid);
			// Moves the cursor to the end of any text already in the name field.
			edtName.setSelection(edtName.getText().length());
		} else if (mDevice != null){
			// isLocation lets the caller open the edit form with the location field focused
			// instead of the name field.
			boolean isLocation = getIntent().getBooleanExtra("isLocation", false);
			setTitle(R.string.title_modify_device);
			findViewById(R.id.cameraIcon).setVisibility(View.GONE);
			mUid = mDevice.UID;
			edtUID.setText(getString(R.string.txtUID) + ": " + mUid);
			edtName.setText(mDevice.nickName);
			edtLocation.setText(mDevice.location);
			edtName.setSelection(edtName.getText().length());
			edtLocation.setSelection(edtLocation.getText().length());
			if (isLocation) {
				edtLocation.requestFocus();
			}
		}
		
        // Keeps the keyboard hidden on entry, even when requestFocus above moved focus to the
        // location field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Save shows as an icon-only action on the action bar.
		MenuItem item = menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, "");
		item.setIcon(R.drawable.ic_menu_save);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnVal = true;
		switch (item.getItemId()) {
		// Up navigation closes the screen without a result.
		case android.R.id.home:
			finish();
			break;
		case MENU_SAVE:
			doSaveDevice();
			break;
		default:
			returnVal = super.onOptionsItemSelected(item);
		}
		return returnVal;
	}

	
	private void doSaveDevice() {
		// The name is checked untrimmed, while the security code and location are trimmed before
		// their checks.
		String name = edtName.getText().toString();
		String uid = mUid;
		String viewPwd = edtSecurityCode.getText().toString().trim();
		String location = edtLocation.getText().toString().trim();
		if (name.length() == 0) {
			getHelper().showMessage(R.string.tips_camera_name);
			return;
		}
		
		// The UID must be exactly 20 characters; an empty UID gets its own message first.
		if (uid.length() == 0) {
			getHelper().showMessage(R.string.tips_dev_uid);
			return;
		}
		if (uid.length() != 20) {
			getHelper().showMessage(R.string.tips_dev_uid_character);
			return;
		}
		// The security code is required on both paths, but neither server request carries it; only
		// the add path stores it locally as the device's view password.
		if (viewPwd.length() == 0) {
			getHelper().showMessage(R.string.tips_dev_security_code);
			return;
		}
		// A blank location falls back to a default description string.
		if (location.length() == 0) {
			location = getString(R.string.my_camera_description);
		}
		// Neither branch runs when both extras were missing, so the save does nothing.
		if (searchResult != null) {
			addDeviceToServer(uid, name, location, viewPwd);
		} else if (mDevice != null) {
			updateDeviceToServer(uid, name, location);
		}
	}
	
	
	/**
	 * The server reply is judged by substrings in the body, not by the status code.
	 */
	private void updateDeviceToServer(final String devicUid, final String deviceName, final String deviceLocation) {
		String token = getHelper().getConfig("TOKEN");
		String tokenSecret = getHelper().getConfig("TOKEN_SECRET");
		String userName = getHelper().getConfig("USER_NAME");
		String userPassword = getHelper().getConfig("USER_PASSWORD");
		HttpClient httpClient = new HttpClient(token, tokenSecret);
		httpClient.updateDevice(userName, userPassword, devicUid, deviceName, deviceLocation, new AsyncHttpResponseHandler() {
			
			@Override
			public void onStart() {
				super.onStart();
				mProgressBar.show();
			}
			@Override
			public void onSuccess(int statusCode, String content) {
				mProgressBar.dismiss();
				Log.d("response", String.valueOf(content));
				// Success means the word successful appears anywhere in the body; any other reply
				// that reaches onSuccess counts as a failed update.
				if (content != null && content.indexOf("successful") != -1) {
					// The local copy changes only after the server accepts, so a failed update
					// leaves mDevice and the database untouched.
					mDevice.UID = devicUid;
					mDevice.nickName = deviceName;
					mDevice.location = deviceLocation;
					updateDevice(mDevice);
					getHelper().showMessage(R.string.success_to_update_device);
					finish();
				} else {
					getHelper().showMessage(R.string.failed_to_update_device);
				}
			}
			@Override
			public void onFailure(int statusCode, Throwable error, String content) {
				mProgressBar.dismiss();
				getHelper().showMessage(R.string.failed_to_update_device);
				error.printStackTrace();
			}
		});
	}
	
	/**
	 * Writes every field of mDevice to its database row, keyed by DBID, then posts deviceInfo on
	 * the application bus so subscribers can refresh; the one caller passes mDevice itself.
	 */
	private void updateDevice(DeviceInfo deviceInfo) {
		DatabaseManager mDbHelper = new DatabaseManager(this);
		mDbHelper.updateDeviceInfoByDBID(mDevice.DBID, mDevice.UID, mDevice.nickName, mDevice.location, mDevice.viewAccount, mDevice.viewPassword, mDevice.channelIndex, mDevice.isPublic, mDevice.isPrivate, mDevice.isShare, mDevice.isAlarm);
		AntsApplication.bus.post(deviceInfo);
	}
	
	private void add2(String devicUid, String deviceName, String deviceLocation, String viewPwd) {
		long identify;

		String account = "admin";
		String password = viewPwd;
		int channelIndex = 0;
		boolean isPrivate = true;
		boolean isPublic = false;
		boolean isShare = false;
		boolean isAlarm = false;
		
		DatabaseManager mDbHelper = new DatabaseManager(this);
		
		identify = mDbHelper.addMyDevice(deviceName, devicUid, account, password, deviceLocation, channelIndex, isPrivate, isPublic, isShare, isAlarm);

		getHelper().showMessage(R.string.tips_add_camera_ok);
		DeviceInfo deviceInfo = new DeviceInfo(identify, null, deviceName, devicUid, deviceLocation, account, password, channelIndex, isPrivate, isPublic, isShare, isAlarm, true, null, null);
		
		Intent it = new Intent();
		it.putExtra("deviceInfo", deviceInfo);
        setResult(RESULT_OK, it);
        finish();
		getHelper().showMessage(R.string.success_to_add_device);
		
	}
	
	/**
	 * Follows the same request pattern as updateDeviceToServer, but on success it creates the
	 * device locally instead of updating it.
	 */
	private void addDeviceToServer(final String devicUid, final String deviceName, final String deviceLocation, final String viewPwd) {
		String token = getHelper().getConfig("TOKEN");
		String tokenSecret = getHelper().getConfig("TOKEN_SECRET");
		String userName = getHelper().getConfig("USER_NAME");
		String userPassword = getHelper().getConfig("USER_PASSWORD");
		HttpClient httpClient = new HttpClient(token, tokenSecret);
		httpClient.addDevice(userName, userPassword, devicUid, deviceName, deviceLocation, new AsyncHttpResponseHandler() {
			
			@Override
			public void onStart() {
				super.onStart();
				mProgressBar.show();
			}
			@Override
			public void onSuccess(int statusCode, String content) {
				mProgressBar.dismiss();
				Log.d("response", String.valueOf(content));
				if (content != null && content.indexOf("successful") != -1) {
					// Local defaults for a newly added camera: the admin account with the entered
					// security code, channel 0, private only, not public, not shared, and no
					// alarm.
					String account = "admin";
					String password = viewPwd;
					int channelIndex = 0;
					boolean isPrivate = true;
					boolean isPublic = false;
					boolean isShare = false;
					boolean isAlarm = false;
					
					DatabaseManager mDbHelper = new DatabaseManager(AddDeviceActivity.this);
					
					// The id returned by addMyDevice goes into the new DeviceInfo together with
					// the same values written to the database.
					long identify = mDbHelper.addMyDevice(deviceName, devicUid, account, password, deviceLocation, channelIndex, isPrivate, isPublic, isShare, isAlarm);

					DeviceInfo deviceInfo = new DeviceInfo(identify, null, deviceName, devicUid, deviceLocation, account, password, channelIndex, isPrivate, isPublic, isShare, isAlarm, true, null, null);
					
					// The shared list is updated as well as the returned result, so screens that
					// read AntsApplication.myDeviceList see the device without reloading.
					AntsApplication.myDeviceList.add(deviceInfo);
					Intent it = new Intent();
					it.putExtra("deviceInfo", deviceInfo);
			        setResult(RESULT_OK, it);
			        finish();
			        getHelper().showMessage(R.string.tips_add_camera_ok);
				} else if (content != null && content.indexOf("related with an account") != - 1) { //camera has been added by other user
					getHelper().showMessage(R.string.camera_added_by_other_user);
				} else if (content != null && content.indexOf("you are not system role") != -1) {
					getHelper().showMessage(R.string.you_dont_have_right_to_add_camera);
				} else {
					getHelper().showMessage(R.string.failed_to_add_device);
				}
			}
			@Override
			public void onFailure(int statusCode, Throwable error, String content) {
				// On a network or HTTP error only the progress bar is cleared and a message shown;
				// the form keeps its input for another try.
				mProgressBar.dismiss();
				getHelper().showMessage(R.string.failed_to_add_device);
				error.printStackTrace();
			}
		});
	}
	
}
