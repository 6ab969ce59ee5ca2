/*
 * Lets the user manage one camera, received in the launching intent: share it with a named
 * account, make it public or private, revoke existing shares, and reboot it. Sharing, publishing
 * and revoking are HTTP calls built from stored token and login settings. Each call shows
 * mProgressBar on start and dismisses it on reply, and decides success by searching the response
 * text for fixed phrases. A successful public toggle is written to the local database and posted
 * on the app bus. Reboot goes over the camera's IO control channel: the camera's reply reaches
 * receiveIOCtrlData, is forwarded to handler, and a 10 second timer reports failure if no reply
 * has changed mRebootState by then.
 */
package com.dorvania;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import com.dorvania.base.BaseActionBarActivity;
import com.dorvania.bean.DeviceInfo;
import com.dorvania.camera.R;
import com.dorvania.db.DatabaseManager;
import com.dorvania.http.HttpClient;
import com.dorvania.manager.CameraManager;
import com.dorvania.util.ShowDialogCallback;
import com.dorvania.widget.MyProgressBar;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.MyCamera;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraAdvanceSettingActivity extends BaseActionBarActivity implements View.OnClickListener {
    private MyProgressBar mProgressBar;
    /**
     * The camera being managed, read from the "device" intent extra; its UID identifies it in
     * every HTTP call, and its isPublic flag decides both the button label and which way the
     * public toggle goes.
     */
    private DeviceInfo mDevice;
    private View rlShareToFriend, rlShareUserManage;
    /**
     * Built lazily on the first share click and then reused, so the same inflated view, and any
     * text typed into it, comes back each time the dialog is shown.
     */
    private AlertDialog mShareToFriendDialog;
    private Button btnShareToAll;

    /**
     * Camera connection looked up for mDevice; this activity registers itself as its listener in
     * onCreate and unregisters in onDestroy.
     */
    private MyCamera myCamera;

    private final int INIT = 0;
    private final int REBOOTING = 1;
    private final int REBOOTED = 2;

    /**
     * Moves from INIT to REBOOTING when doReboot sends the request, and to REBOOTED when the reply
     * arrives; the timeout in doReboot reports failure only if it still reads REBOOTING after 10
     * seconds.
     */
    private int mRebootState = INIT;

    /**
     * Receives the messages built in receiveIOCtrlData, where msg.what is the IO control message
     * type, so each case here is one camera message type.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // reboot response from the camera
                case 4640:
                    // Setting REBOOTED before the timeout fires makes the pending timeout runnable
                    // in doReboot do nothing.
                    mRebootState = REBOOTED;
                    getHelper().showMessage(R.string.reboot_message_send_success);
                    mProgressBar.dismiss();
                    break;
                default:
                    // Message types other than the reboot reply are passed on unhandled.
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_other_setting);
        setTitle(R.string.camera_other_setting);

        mProgressBar = new MyProgressBar(this);

        // The launching intent must carry a DeviceInfo under "device"; the null check-free uses
        // below depend on it.
        mDevice = (DeviceInfo) getIntent().getSerializableExtra("device");

        rlShareToFriend = findViewById(R.id.rlShareToFriend);
        btnShareToAll = (Button) findViewById(R.id.btnShareToAll);
        btnShareToAll.setOnClickListener(this);
        rlShareUserManage = findViewById(R.id.rlShareUserManage);
        rlShareToFriend.setOnClickListener(this);
        rlShareUserManage.setOnClickListener(this);
        // The label describes the action a click will perform: a public device offers to cancel
        // public access, a private one offers to make it public.
        if (mDevice.isPublic) {
            btnShareToAll.setText(R.string.cancel_public_to_all);
        } else {
            btnShareToAll.setText(R.string.public_to_all);
        }
        findViewById(R.id.btnReboot).setOnClickListener(this);
        myCamera = CameraManager.getCamera(mDevice);
        // Registering here lets camera replies reach receiveIOCtrlData for as long as the screen
        // exists.
        myCamera.registerIOTCListener(this);
    }

    /**
     * The OK handler reads both fields from the inflated view at click time, so it always sends
     * what is currently typed.
     */
    private void createShareToFriendDialog() {
        final View shareToFriendView = LayoutInflater.from(this).inflate(R.layout.share_to_friend, null);
        if (mShareToFriendDialog == null) {
            mShareToFriendDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.share_to_friend)
                    .setView(shareToFriendView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            AutoCompleteTextView edtShareFriendAccount = (AutoCompleteTextView) shareToFriendView.findViewById(R.id.edtShareFriendAccount);
                            EditText edtShareMessage = (EditText) shareToFriendView.findViewById(R.id.edtShareMessage);
                            ShareDeviceToFriend(edtShareFriendAccount.getText().toString(), edtShareMessage.getText().toString());
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    })
                    .create();
        }
    }

    /**
     * The dialog has already closed when OK was pressed, so after an empty account it is reopened
     * after 100 ms to let the user try again with the earlier input still in place.
     */
    private void showShareDialogDelay(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mShareToFriendDialog.show();
            }
        }, 100);
    }

    /**
     * Rejects an empty account before any network call; the reply text decides which message is
     * shown, and "successful" is checked first, so a reply containing both phrases counts as
     * success.
     */
    private void ShareDeviceToFriend(String shareUser, String shareMessage) {
        if (TextUtils.isEmpty(shareUser)) {
            getHelper().showMessage(R.string.hint_share_friend_account);
            showShareDialogDelay();
            return;
        }

        // An empty message is replaced by the account name; for an account "A" with no message,
        // "A" is sent as the message.
        if (TextUtils.isEmpty(shareMessage))
            shareMessage = shareUser;

        // Each request is signed with the stored token pair and also carries the saved user name
        // and password.
        String token = getHelper().getConfig("TOKEN");
        String tokenSecret = getHelper().getConfig("TOKEN_SECRET");
        String account = getHelper().getConfig("USER_NAME");
        String password = getHelper().getConfig("USER_PASSWORD");

        HttpClient httpClient = new HttpClient(token, tokenSecret);
        httpClient.shareToDeviceToFriend(account, password, mDevice.UID, shareUser, shareMessage, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                mProgressBar.show();
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                mProgressBar.dismiss();
                Log.d("response", content);
                if (content != null && content.indexOf("successful") != -1)
                    getHelper().showMessage(R.string.success_to_share_device);
                else if (content != null && content.indexOf("The equipment is public") != -1)
                    getHelper().showMessage(R.string.cant_share_public_device_other);
                else
                    getHelper().showMessage(R.string.failed_to_share_device);
            }

            @Override
            public void onFailure(int statusCode, Throwable error, String content) {
                mProgressBar.dismiss();
                getHelper().showMessage(R.string.failed_to_share_device);
                error.printStackTrace();
            }
        });
    }

    /**
     * Called only after the user confirms in onClick; on a reply containing "successful" the local
     * flag, database row, bus listeners and button label are all switched to public.
     */
    protected void addPublicDevice() {
        String token = getHelper().getConfig("TOKEN");
        String tokenSecret = getHelper().getConfig("TOKEN_SECRET");
        String account = getHelper().getConfig("USER_NAME");
        String password = getHelper().getConfig("USER_PASSWORD");

        HttpClient httpClient = new HttpClient(token, tokenSecret);
        httpClient.addPublicDevice(account, password, mDevice.UID, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                mProgressBar.show();
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                mProgressBar.dismiss();
                Log.d("response", content);
                if (content != null && content.indexOf("successful") != -1) {
                    mDevice.isPublic = true;
                    updateDevice(mDevice);
                    btnShareToAll.setText(R.string.cancel_public_to_all);
                    getHelper().showMessage(R.string.success_to_add_public_device);
                } else if (content != null && content.indexOf("The equipment is shared") != -1)
                    getHelper().showMessage(R.string.cant_set_shared_device_to_public);
                else
                    getHelper().showMessage(R.string.failed_to_add_public_device);

            }

            @Override
            public void onFailure(int statusCode, Throwable error, String content) {
                mProgressBar.dismiss();
                getHelper().showMessage(R.string.failed_to_add_public_device);
                error.printStackTrace();
            }
        });
    }

    /**
     * Unlike adding, this runs without a confirmation dialog; any reply without "successful"
     * counts as failure.
     */
    protected void removePublicDevice() {
        String token = getHelper().getConfig("TOKEN");
        String tokenSecret = getHelper().getConfig("TOKEN_SECRET");
        String account = getHelper().getConfig("USER_NAME");
        String password = getHelper().getConfig("USER_PASSWORD");

        HttpClient httpClient = new HttpClient(token, tokenSecret);
        httpClient.removePublicDevice(account, password, mDevice.UID, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                mProgressBar.show();
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                mProgressBar.dismiss();
                Log.d("response", content);
                if (content != null && content.indexOf("successful") != -1) {
                    // Flag, database and label change only after the server confirms, so a failed
                    // call leaves the screen showing the old state.
                    mDevice.isPublic = false;
                    updateDevice(mDevice);
                    btnShareToAll.setText(R.string.public_to_all);
                    getHelper().showMessage(R.string.success_to_remove_public_device);
                } else
                    getHelper().showMessage(R.string.failed_to_remove_public_device);
            }

            @Override
            public void onFailure(int statusCode, Throwable error, String content) {
                mProgressBar.dismiss();
                getHelper().showMessage(R.string.failed_to_remove_public_device);
                error.printStackTrace();
            }
        });
    }

    /**
     * Fetches who the device is shared with; on a network failure only the progress bar is
     * dismissed and no message is shown.
     */
    private void loadShareUser() {
        String token = getHelper().getConfig("TOKEN");
        String tokenSecret = getHelper().getConfig("TOKEN_SECRET");
        String account = getHelper().getConfig("USER_NAME");
        String password = getHelper().getConfig("USER_PASSWORD");

        HttpClient httpClient = new HttpClient(token, tokenSecret);
        httpClient.getShareUserFromDevice(account, password, mDevice.UID, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                mProgressBar.show();
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                mProgressBar.dismiss();
                Log.d("response", content);
                try {
                    JSONObject jo = new JSONObject(content);
                    // optInt yields 0 when "shareCount" is absent, so a reply lacking it is
                    // treated as having no share users.
                    int shareCount = jo.optInt("shareCount");
                    if (shareCount == 0)
                        getHelper().showMessage(R.string.no_share_user);
                    else {
                        List<String> shareUsers = parseShareUsers(jo);
                        showShareUserManageDialog(shareUsers);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    getHelper().showMessage(R.string.data_load_failed);
                }

            }

            @Override
            public void onFailure(int statusCode, Throwable error, String content) {
                mProgressBar.dismiss();
                error.printStackTrace();
            }
        });
    }

    /**
     * Every item starts unchecked because no checked-state array is passed; checkedUser mirrors
     * the ticks and is sent only when OK is pressed with at least one ticked.
     */
    protected void showShareUserManageDialog(List<String> shareUsers) {
        String[] datas = new String[shareUsers.size()];
        shareUsers.toArray(datas);
        final List<String> checkedUser = new ArrayList<String>();
        final List<String> user = shareUsers;

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.cancel_share_to_friend)
                .setMultiChoiceItems(datas, null, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int pos, boolean isChecked) {
                        // pos indexes the same list the dialog items were built from, so
                        // user.get(pos) is the account shown at that row.
                        if (isChecked)
                            checkedUser.add(user.get(pos));
                        else
                            checkedUser.remove(user.get(pos));
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (checkedUser.size() != 0)
                            removeShareUserByOwner(checkedUser);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .create();

        dialog.show();
    }

    /**
     * One request is sent per selected account, all sharing the same progress bar and each showing
     * its own result message; for two accounts the user sees two messages.
     */
    protected void removeShareUserByOwner(List<String> checkedUser) {
        String token = getHelper().getConfig("TOKEN");
        String tokenSecret = getHelper().getConfig("TOKEN_SECRET");
        String account = getHelper().getConfig("USER_NAME");
        String password = getHelper().getConfig("USER_PASSWORD");

        HttpClient httpClient = new HttpClient(token, tokenSecret);
        for (String shareUser : checkedUser) {
            httpClient.removeShareDeviceByOwner(account, password, shareUser, mDevice.UID, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    mProgressBar.show();
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    mProgressBar.dismiss();
                    getHelper().showMessage(R.string.success_to_remove_share_device);
                    Log.d("response", content);
                }

                @Override
                public void onFailure(int statusCode, Throwable error, String content) {
                    mProgressBar.dismiss();
                    getHelper().showMessage(R.string.failed_to_remove_share_device);
                    error.printStackTrace();
                }
            });
        }
    }

    /**
     * Collects the "webaccount" string of each entry in "shareaccount_list", in list order.
     */
    protected List<String> parseShareUsers(JSONObject jo) {
        List<String> shareUser = new ArrayList<String>();
        JSONArray ja = jo.optJSONArray("shareaccount_list");
        for (int i = 0; i < ja.length(); i++) {
            shareUser.add(ja.optJSONObject(i).optString("webaccount"));
        }
        return shareUser;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlShareToFriend:
                // Builds the dialog only on the first click; later clicks reuse it.
                if (mShareToFriendDialog == null)
                    createShareToFriendDialog();
                mShareToFriendDialog.show();
                break;
            case R.id.rlShareUserManage:
                loadShareUser();
                break;
            case R.id.btnShareToAll:
                // Making public asks for confirmation first and runs only if the user agrees;
                // making private runs at once.
                if (!mDevice.isPublic) {
                    getHelper().showDialog(getString(R.string.prompt), getString(R.string.sure_to_share_to_all), new ShowDialogCallback() {
                        @Override
                        public void callback(boolean state) {
                            if (state)
                                addPublicDevice();
                        }
                    });
                } else
                    removePublicDevice();
                break;
            case R.id.btnReboot:
                // Reboot also needs confirmation; doReboot runs only when the callback reports
                // true.
                getHelper().showDialog(getString(R.string.prompt), getString(R.string.sure_to_reboot), new ShowDialogCallback() {
                    @Override
                    public void callback(boolean sure) {
                        if (sure)
                            doReboot();
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * The camera is opened before the request is sent. The state is set to REBOOTING and a 10
     * second check is queued on handler; if no reply has arrived by then, the bar is dismissed and
     * failure is shown.
     */
    private void doReboot() {
        CameraManager.OpenCamera(myCamera);
        // 4633: reboot request
        myCamera.sendIOCtrl(myCamera.getSelectChannel(), 4633, AVIOCTRLDEFs.SMsgAVIoctrlDeviceReboot.parseContent());
        mProgressBar.show();
        mRebootState = REBOOTING;
        // The check is posted on handler, so onDestroy removing handler's callbacks also cancels
        // it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mRebootState == REBOOTING) {
                    mProgressBar.dismiss();
                    getHelper().showMessage(R.string.reboot_message_send_fail);
                }
            }
        }, 10000);
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
        // Callbacks from any other camera are ignored.
        if (myCamera == camera) {
            Bundle bundle = new Bundle();
            bundle.putInt("sessionChannel", sessionChannel);
            bundle.putByteArray("data", data);
            Message msg = new Message();
            // The message type becomes msg.what so handleMessage can switch on it; the channel and
            // raw payload travel in the bundle.
            msg.what = avIOCtrlMsgType;
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    /**
     * Writes all stored columns from mDevice to the row matching its DBID, then posts the given
     * object on the app bus so other screens can pick up the change; both callers pass mDevice
     * itself.
     */
    private void updateDevice(DeviceInfo deviceInfo) {
        DatabaseManager dm = new DatabaseManager(this);
        dm.updateDeviceInfoByDBID(mDevice.DBID, mDevice.UID, mDevice.nickName, mDevice.location,
                mDevice.viewAccount, mDevice.viewPassword, mDevice.channelIndex, mDevice.isPublic, mDevice.isPrivate, mDevice.isShare, mDevice.isAlarm);
        AntsApplication.bus.post(deviceInfo);
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed so it does not outlive its window, and the camera listener and
        // the reboot timeout are dropped so nothing further reaches this destroyed screen.
        super.onDestroy();
        if (mShareToFriendDialog != null)
            mShareToFriendDialog.dismiss();
        myCamera.unregisterIOTCListener(this);
        handler.removeCallbacksAndMessages(null);
    }
}
