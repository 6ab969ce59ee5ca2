/*
 * Shows a camera's SD card state, total size and free size, and lets the user format the card. A
 * load sends the device-info request (816) and shows the progress bar. The IOTC callbacks forward
 * each reply, or a negative result code, to `handler`, and `handleMessage` parses the sizes and
 * updates the views. `mSDCardState` is shared between the loads and the handler and separates a
 * first load (`STATE_INIT`) from a poll after a format (`STATE_FORMAT`). Once the format reply
 * (897) arrives, device info is polled every three seconds until the free size is positive or a
 * failure message arrives.
 */
package com.dorvania;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dorvania.base.BaseActionBarActivity;
import com.dorvania.bean.DeviceInfo;
import com.dorvania.camera.R;
import com.dorvania.manager.CameraManager;
import com.dorvania.util.ShowDialogCallback;
import com.dorvania.widget.MyProgressBar;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.MyCamera;
import com.tutk.IOTC.Packet;

/**
 * The receive* overrides are the IOTC listener callbacks registered in `onCreate`. Each one only
 * posts a Message to `handler`, so every view change happens in `handleMessage`.
 */
public class CameraSDCardSettingActivity extends BaseActionBarActivity implements View.OnClickListener {
    private static final int MENU_REFRESH = 0;
    private DeviceInfo mDevice;
    private MyCamera myCamera;
    private TextView tvSDCardState;
    private TextView tvSDCardTotalSize;
    private TextView tvSDCardFreeSize;
    private Button btnSDCardFormat;
    /**
     * Set to `STATE_INIT` or `STATE_FORMAT` when a load starts, and to `STATE_FOUND`,
     * `STATE_NO_FOUND` or `STATE_ERROR` once a device-info reply or a first-load failure is shown.
     */
    private int mSDCardState = STATE_INIT;
    protected final static int STATE_ERROR = -2;
    protected final static int STATE_NO_FOUND = -1;
    protected final static int STATE_INIT = 0;
    protected final static int STATE_FOUND = 1;
    protected final static int STATE_FORMAT = 2;
    private MyProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.txtSdCard);
        setContentView(R.layout.device_sdcard);

        tvSDCardState = (TextView) findViewById(R.id.tvSDCardState);
        tvSDCardTotalSize = (TextView) findViewById(R.id.tvSDCardTotalSize);
        tvSDCardFreeSize = (TextView) findViewById(R.id.tvSDCardFreeSize);
        btnSDCardFormat = (Button) findViewById(R.id.btnSDCardFormat);
        btnSDCardFormat.setOnClickListener(this);

        mProgressBar = new MyProgressBar(this);
        // The "device" extra must be present. `myCamera` comes from it and is used without null
        // checks in every later method.
        mDevice = (DeviceInfo) getIntent().getSerializableExtra("device");

        myCamera = CameraManager.getCamera(mDevice);
        // The listener is registered before the first request is sent, so the first reply is not
        // missed.
        myCamera.registerIOTCListener(this);

        startLoadingSDCardInfo();
    }

    private void startLoadingSDCardInfo() {
        startLoadingSDCardInfo(false);
    }

    /**
     * `isFormat` sets the state in which the reply is read. When true, a reply with free size zero
     * or less schedules another poll instead of being shown.
     */
    private void startLoadingSDCardInfo(boolean isFormat) {
        // Called before every request, both here and in `doFormatSDCard`.
        CameraManager.OpenCamera(myCamera);

        // 816: device info request
        myCamera.sendIOCtrl(myCamera.getSelectChannel(), 816,
                AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());

        if (isFormat) {
            mSDCardState = STATE_FORMAT;
        } else {
            mSDCardState = STATE_INIT;
        }
        // The bar stays up until `handleMessage` dismisses it on a shown reply or on a failure. A
        // post-format reply with no free space leaves it up for the next poll.
        mProgressBar.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem menuRefresh = menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, "");
        menuRefresh.setIcon(R.drawable.ic_menu_refresh);
        menuRefresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_REFRESH:
                // Refresh is ignored while the bar is showing, so a running load or format poll is
                // not overlapped and its `mSDCardState` is not reset to `STATE_INIT`.
                if (!mProgressBar.isShowing()) {
                    startLoadingSDCardInfo();
                }
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void receiveChannelInfo(Camera camera, int channel, int resultCode) {
        // Only negative result codes count as failures; other codes are ignored.
        if (resultCode < 0) {
            handler.sendEmptyMessage(FAILED_TO_GET_INFO_MESSAGE);
        }
    }

    @Override
    public void receiveErrorState(Camera camera, int channel, int resultCode) {
        if (resultCode < 0) {
            handler.sendEmptyMessage(FAILED_TO_GET_INFO_MESSAGE);
        }
    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
        if (resultCode < 0) {
            handler.sendEmptyMessage(FAILED_TO_GET_INFO_MESSAGE);
        }
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int channel, int avIOCtrlMsgType, byte[] data) {
        // Replies from other cameras are dropped. `msg.what` carries the IOCTRL type that
        // `handleMessage` switches on, and the raw payload travels in the bundle under "data".
        if (myCamera == camera) {
            Bundle bundle = new Bundle();
            bundle.putInt("sessionChannel", channel);
            bundle.putByteArray("data", data);
            Message msg = new Message();
            msg.what = avIOCtrlMsgType;
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    /**
     * Posted by the three failure callbacks without a bundle, so `byteData` is null for this
     * message and is not read in its case.
     */
    private final static int FAILED_TO_GET_INFO_MESSAGE = -999;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            byte[] byteData = bundle.getByteArray("data");

            switch (msg.what) {
                case 817: // device info response
                    // Total size is read from byte 40 and free size from byte 44, each as a
                    // little-endian int, and both are shown as MB.
                    int totalSize = Packet.byteArrayToInt_Little(byteData, 40);
                    int freeSize = Packet.byteArrayToInt_Little(byteData, 44);

                    // Example: after a format, a reply with free 0 posts another poll in 3 s and
                    // returns, leaving the bar and every view untouched.
                    if (freeSize <= 0 && mSDCardState == STATE_FORMAT) {
                        // TODO 格式化立即返回，所以等待一段时间，再次刷新
                        handler.postDelayed(loadSDCardStateAfterFormatRunnable, 3 * 1000);
                        return;
                    }

                    mProgressBar.dismiss();
                    
                    // Only 0 and -1 have special handling; any other free size is shown as a
                    // working card.
                    switch (freeSize) {
                        // Free 0 with total 0 hides the format button and shows "not found". Free
                        // 0 with total -1 shows an error. Free 0 with any other total, e.g. 1024,
                        // shows "not found" with the button visible.
                        case 0:
                            if (totalSize == 0) {
                                btnSDCardFormat.setVisibility(View.GONE);
                            } else {
                                btnSDCardFormat.setVisibility(View.VISIBLE);
                            }

                            if (totalSize == -1) {
                                mSDCardState = STATE_ERROR;
                                tvSDCardState.setText(R.string.sdcard_state_error);
                            } else {
                                mSDCardState = STATE_NO_FOUND;
                                tvSDCardState.setText(R.string.sdcard_state_nofound);
                            }

                            tvSDCardFreeSize.setText("0 MB");
                            // -1 is treated as the error marker, so it is displayed as "0 MB"
                            // rather than "-1 MB".
                            if (totalSize == -1) {
                                totalSize = 0;
                            }
                            tvSDCardTotalSize.setText(totalSize + " MB");
                            break;
                        // Free -1 is an error, but the format button stays visible; the total is
                        // printed as received.
                        case -1:
                            btnSDCardFormat.setVisibility(View.VISIBLE);
                            mSDCardState = STATE_ERROR;
                            tvSDCardState.setText(R.string.sdcard_state_error);

                            tvSDCardFreeSize.setText("0 MB");
                            tvSDCardTotalSize.setText(totalSize + " MB");
                            break;
                        default:
                            // normal
                            if (mSDCardState == STATE_FORMAT) {
                                getHelper().showMessage(R.string.format_success);
                            }

                            btnSDCardFormat.setVisibility(View.VISIBLE);
                            mSDCardState = STATE_FOUND;
                            tvSDCardState.setText(R.string.sdcard_state_normal);

                            tvSDCardFreeSize.setText(freeSize + " MB");
                            tvSDCardTotalSize.setText(totalSize + " MB");
                            break;
                    }
                    break;
                // The first poll after a format is delayed 3 s. The runnable calls
                // `startLoadingSDCardInfo(true)`, which puts the state into `STATE_FORMAT`.
                case 897: // format storage response
                    handler.postDelayed(loadSDCardStateAfterFormatRunnable, 3 * 1000);
                    break;
                case FAILED_TO_GET_INFO_MESSAGE:
                    // Only the initial load replaces the fields. In other states (a format and its
                    // polls) the fields keep their last values; the progress bar closes in all.
                    if (mSDCardState == STATE_INIT) {
                        mSDCardState = STATE_ERROR;
                        tvSDCardState.setText(R.string.data_load_failed);
                        tvSDCardFreeSize.setText(R.string.data_load_failed);
                        tvSDCardTotalSize.setText(R.string.data_load_failed);
                    }
                    mProgressBar.dismiss();
                    getHelper().showMessage(R.string.failed_to_connect_camera);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * 格式化后的状态查询
     */
    Runnable loadSDCardStateAfterFormatRunnable = new Runnable() {
        public void run() {
            startLoadingSDCardInfo(true);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops IOTC callbacks and the polls after a format from reaching this activity after it
        // is gone.
        myCamera.unregisterIOTCListener(this);
        handler.removeCallbacks(loadSDCardStateAfterFormatRunnable);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSDCardFormat:
                doFormatSDCard();
                break;
            default:
                break;
        }
    }

    private void doFormatSDCard() {
        getHelper().showDialog(getString(R.string.prompt), getString(R.string.sure_to_format_sdcard), new ShowDialogCallback() {
            @Override
            public void callback(boolean flag) {
                // `mSDCardState` is not changed here. It becomes `STATE_FORMAT` only when the 897
                // reply schedules the first poll, so a failure before then is handled under the
                // state of the last load.
                if (flag) {
                    CameraManager.OpenCamera(myCamera);
                    // 896: format external storage request
                    myCamera.sendIOCtrl(myCamera.getSelectChannel(), 896,
                            AVIOCTRLDEFs.SMsgAVIoctrlFormatExtStorageReq.parseContent(0));

                    // The bar stays shown through the 3 s waits and the polls until
                    // `handleMessage` dismisses it.
                    mProgressBar.show();
                }
            }
        });

    }
}
