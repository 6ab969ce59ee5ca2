/*
 * Shows one camera's details and opens the screens that edit or inspect it, passing the device in
 * each Intent. Between `onCreate` and `onDestroy` the activity is subscribed to the application's
 * Otto bus, so any `DeviceInfo` posted there replaces `mDevice` and refreshes the views. Removing
 * the device asks for confirmation, then calls the server with stored credentials. If the reply
 * contains "successful", the local record is deleted, a `DeviceRemoveMessage` is posted and the
 * activity finishes. On destroy the camera is disconnected unless the caller passed
 * `ShouldCloseCamera` as false.
 */
package com.dorvania;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.dorvania.base.BaseActionBarActivity;
import com.dorvania.bean.DeviceInfo;
import com.dorvania.camera.R;
import com.dorvania.db.DatabaseManager;
import com.dorvania.http.HttpClient;
import com.dorvania.manager.CameraManager;
import com.dorvania.otto.message.DeviceRemoveMessage;
import com.dorvania.util.ShowDialogCallback;
import com.dorvania.widget.MyProgressBar;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.otto.Subscribe;
import com.tutk.IOTC.MyCamera;

import org.json.JSONObject;

public class CameraSettingActivity extends BaseActionBarActivity implements View.OnClickListener {
    /**
     * Read from the "ShouldCloseCamera" extra, which defaults to true; `onDestroy` disconnects the
     * camera only when it is true.
     */
    private boolean mShouldCloseCamera;

    private TextView tvUID;
    private TextView edtName;
    private TextView edtLocation;
    private TextView tvAlarm;
    private DeviceInfo mDevice;
    private MyProgressBar mProgressBar;
    private MyCamera myCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.camera_setting);
        setContentView(R.layout.camera_setting);

        mShouldCloseCamera= getIntent().getBooleanExtra("ShouldCloseCamera", true);
        mProgressBar = new MyProgressBar(this);
        mDevice = (DeviceInfo) getIntent().getSerializableExtra("device");

        edtName = (TextView) findViewById(R.id.edtDeviceName);
        tvUID = (TextView) findViewById(R.id.tvUID);
        edtLocation = (TextView) findViewById(R.id.edtDeviceAddress);
        tvAlarm = (TextView) findViewById(R.id.tvAlarm);

        tvUID.setText(mDevice.UID);
        edtName.setText(mDevice.nickName);
        edtLocation.setText(mDevice.location);
        if (mDevice.isAlarm) {
            tvAlarm.setText(R.string.camera_alarm_opened);
        } else {
            tvAlarm.setText(R.string.camera_alarm_closed);
        }

        // Used only by the disconnect in `onDestroy`.
        myCamera = CameraManager.getCamera(mDevice);

        findViewById(R.id.rlUID).setOnClickListener(this);
        findViewById(R.id.rlName).setOnClickListener(this);
        findViewById(R.id.rlLocation).setOnClickListener(this);
        findViewById(R.id.rlAlarmSetting).setOnClickListener(this);
        findViewById(R.id.rlOtherSetting).setOnClickListener(this);
        findViewById(R.id.btnCameraRemove).setOnClickListener(this);
        findViewById(R.id.rlSDCardSetting).setOnClickListener(this);
        findViewById(R.id.rlCameraUpgrade).setOnClickListener(this);
        findViewById(R.id.rlAlarmHistory).setOnClickListener(this);
        
        // Enables `onDeviceInfoUpdated`; it must stay paired with the unregister in `onDestroy`.
        AntsApplication.bus.register(this);
    }

    private final static int MENU_SAVE = 0;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Subscribe
    public void onDeviceInfoUpdated(DeviceInfo deviceInfo) {
        mDevice = deviceInfo;
        tvUID.setText(mDevice.UID);
        edtName.setText(mDevice.nickName);
        edtLocation.setText(mDevice.location);
        if (mDevice.isAlarm) {
            tvAlarm.setText(R.string.camera_alarm_opened);
        } else {
            tvAlarm.setText(R.string.camera_alarm_closed);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();

        AntsApplication.bus.unregister(this);
        
        // The null check guards the disconnect. With `mShouldCloseCamera` false, the connection is
        // left open for the caller.
        if (myCamera != null && mShouldCloseCamera) {
            myCamera.disconnect();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlAlarmSetting:
                Intent intent = new Intent(this, CameraAlarmSettingActivity.class);
                intent.putExtra("device", mDevice);
                startActivity(intent);
                break;
            // The UID, name and location rows all open `AddDeviceActivity` with the device; only
            // the location row also sets "isLocation" to true.
            case R.id.rlUID:
            case R.id.rlName:
            case R.id.rlLocation:
                Intent editIntent = new Intent(this, AddDeviceActivity.class);
                editIntent.putExtra("device", mDevice);
                if (v.getId() == R.id.rlLocation) {
                    editIntent.putExtra("isLocation", true);
                }
                startActivity(editIntent);
                break;
            case R.id.rlSDCardSetting:
                Intent sdcardSetting = new Intent(this, CameraSDCardSettingActivity.class);
                sdcardSetting.putExtra("device", mDevice);
                startActivity(sdcardSetting);
                break;
            case R.id.rlCameraUpgrade:
                Intent cameraUpgrade = new Intent(this, CameraUpgradeActivity.class);
                cameraUpgrade.putExtra("device", mDevice);
                startActivity(cameraUpgrade);
                break;
            case R.id.rlOtherSetting:
                Intent intentOtherSetting = new Intent(this, CameraAdvanceSettingActivity.class);
                intentOtherSetting.putExtra("device", mDevice);
                startActivity(intentOtherSetting);
                break;
            case R.id.rlAlarmHistory:
                // This screen receives the device under the key "deviceInfo" rather than "device".
                startActivity(new Intent(this, EventListActivity.class).putExtra("deviceInfo", mDevice));
                break;
            case R.id.btnCameraRemove:
                doDeleteDevice();
                break;
            default:
                break;
        }
    }

    private void doDeleteDevice() {
        getHelper().showDialog(getString(R.string.prompt), getString(R.string.sure_to_delete_device), new ShowDialogCallback() {
            @Override
            public void callback(boolean flag) {
                if (flag) {
                    // The UID is read when the user confirms, so a bus update that arrives while
                    // the dialog is open is used.
                    startDeleteMyDevice(mDevice.UID);
                }
            }
        });

    }

    private void startDeleteMyDevice(final String UID) {
        // Password, token pair and account come from stored config. The token pair builds the
        // client, and the account, password and UID go with the remove call.
        String pwd = getHelper().getConfig("USER_PASSWORD");
        String token = getHelper().getConfig("TOKEN");
        String tokenSecret = getHelper().getConfig("TOKEN_SECRET");
        String account = getHelper().getConfig("USER_NAME");

        HttpClient client = new HttpClient(token, tokenSecret);
        client.removeDevice(account, pwd, UID, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                mProgressBar.show();
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(statusCode, response);
                mProgressBar.dismiss();
                String responseStr = response.toString();
                Log.d("response", responseStr);
                // Success is decided by finding "successful" anywhere in the JSON text, not by a
                // parsed field. Otherwise the whole response text is shown to the user.
                if (responseStr.indexOf("successful") != -1) {
                    DatabaseManager databaseManager = new DatabaseManager(CameraSettingActivity.this);
                    // The local record is removed only after the server reply. Other bus
                    // subscribers then get `DeviceRemoveMessage`, and `finish` leads to
                    // `onDestroy`, which unregisters and may disconnect.
                    databaseManager.removeDeviceByUID(UID);
                    AntsApplication.bus.post(new DeviceRemoveMessage(UID));
                    getHelper().showMessage(R.string.success_to_delete_device);
                    finish();
                } else {
                    getHelper().showMessage(responseStr);
                }
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                // On a request failure the bar closes, the stack trace is printed and a generic
                // network error is shown; the local record is kept.
                mProgressBar.dismiss();
                super.onFailure(e, errorResponse);
                e.printStackTrace();
                getHelper().showMessage(R.string.network_error);
            }
        });
    }
}
