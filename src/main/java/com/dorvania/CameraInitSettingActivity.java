/*
 * Finds a camera on the local network, connects to the first one found and lets the user send it
 * the credentials for one of the Wi-Fi access points it reports. An AsyncTask runs the LAN search
 * off the main thread, and startGetDeviceApList then connects and requests the AP list. Camera
 * callbacks are forwarded to a main-thread handler, which fills mWifiList for ApAdapter and
 * reports the outcome of a set request. A row click stores the entry in mSelectedAp before the
 * password dialog opens, and the handler's success branch marks that entry as connected.
 */
package com.dorvania;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvania.base.BaseActionBarActivity;
import com.dorvania.camera.R;
import com.dorvania.util.AntsUtil;
import com.dorvania.widget.MyProgressBar;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.AVIOCTRLDEFs.SWifiAp;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.MyCamera;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.st_LanSearchInfo;

import java.util.ArrayList;
import java.util.List;

public class CameraInitSettingActivity extends BaseActionBarActivity implements AdapterView.OnItemClickListener {

    /**
     * Message code for session or channel failures; it shares the what values that otherwise carry
     * IO control types.
     */
    private static final int ERR_CONNECT = -1;
    /**
     * Shared by reference with ApAdapter, so changes made in the handler appear after
     * notifyDataSetChanged.
     */
    private List<SWifiAp> mWifiList = new ArrayList<SWifiAp>();
    private ApAdapter mApAdapter;
    private MyProgressBar mProgressBar;
    private MyCamera myCamera;
    private WifiManager mWifi;
    private ListView mListView;
    /**
     * Set on every row click and read only when a set request succeeds.
     */
    private SWifiAp mSelectedAp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);
        setTitle(R.string.camera_init_settting);
        mProgressBar = new MyProgressBar(this);
        mListView = (ListView) findViewById(R.id.list);
        mApAdapter = new ApAdapter(this, mWifiList);
        mListView.setAdapter(mApAdapter);
        mListView.setOnItemClickListener(this);
        // The search starts at once, so the progress bar shows as soon as the screen opens.
        doWifiSearch();
    }

    private void doWifiSearch() {
        new AsyncTask<Void, Void, st_LanSearchInfo[]>() {
            @Override
            protected void onPreExecute() {
                mProgressBar.show();
            }

            // Waits one second before the blocking LAN search; an interrupt is only logged and the
            // search still runs.
            @Override
            protected st_LanSearchInfo[] doInBackground(Void... params) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return Camera.SearchLAN();
            }

            @Override
            protected void onPostExecute(st_LanSearchInfo[] lanSearchInfo) {
                // The user may have left during the search; nothing is connected then.
                if (isFinishing()) {
                    return;
                }
                // Only the first device found is used; a null or empty result dismisses the bar
                // and shows the not-found message.
                if (lanSearchInfo != null && lanSearchInfo.length > 0) {
                    String uid = new String(lanSearchInfo[0].UID);
                    startGetDeviceApList(uid);
                } else {
                    mProgressBar.dismiss();
                    getHelper().showMessage(R.string.camera_not_found);
                }
            }
        }.execute();
    }

    /**
     * Needs a uid of at least 19 characters, since index 18 is the last one read. The listener is
     * registered before connecting so that failures reported to receiveSessionInfo and
     * receiveChannelInfo reach this activity. The AP list request goes to channel 0 right after
     * start, and the bar stays up until its reply or an error.
     */
    protected void startGetDeviceApList(String uid) {
        // The view password is built from every second character of the UID
        String viewPwd = "";
        for (int i = 0; i < 10; i++) {
            viewPwd += uid.charAt(2 * i);
        }
        myCamera = new MyCamera("", uid, "admin", viewPwd, 0);
        myCamera.registerIOTCListener(this);
        myCamera.connect(uid);
        myCamera.start(0, "admin", viewPwd);
        myCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_REQ, AVIOCTRLDEFs.SMsgAVIoctrlListWifiApReq.parseContent());
    }

    /**
     * Ignores data from other cameras and hands the type and payload to the handler on the main
     * looper.
     */
    @Override
    public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
        if (myCamera == camera) {
            Bundle bundle = new Bundle();
            bundle.putInt("sessionChannel", sessionChannel);
            bundle.putByteArray("data", data);
            Message msg = new Message();
            msg.what = avIOCtrlMsgType;
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    /**
     * Fills the dialog with the AP's SSID, signal percentage and security label, and sends a set
     * request for that same AP when the user confirms.
     */
    private void showWifiDialog(final SWifiAp ap) {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.setwifidialog, null);
        TextView tvApName = (TextView) layout.findViewById(R.id.apname);
        tvApName.setText(new String(ap.ssid));

        TextView tvSignal = (TextView) layout.findViewById(R.id.text5);
        tvSignal.setText("" + ap.signal + "%");

        TextView tvSecurity = (TextView) layout.findViewById(R.id.text6);
        int enctype = ap.enctype;
        // Values 0 to 6 map to fixed labels; any other value leaves the text view as the layout
        // defines it.
        switch (enctype) {
            case 0:
                tvSecurity.setText("INVALID");
                break;
            case 1:
                tvSecurity.setText("NONE");
                break;
            case 2:
                tvSecurity.setText("WEP");
                break;
            case 3:
                tvSecurity.setText("WPA TKIP");
                break;
            case 4:
                tvSecurity.setText("WPA AES");
                break;
            case 5:
                tvSecurity.setText("WPA2 TKIP");
                break;
            case 6:
                tvSecurity.setText("WPA2 AES");
                break;
        }

        final EditText edtPassword = (EditText) layout.findViewById(R.id.text4);
        edtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        CheckBox cb = (CheckBox) layout.findViewById(R.id.checkBox1);
        // Ticking the box shows the typed password as plain text, and unticking masks it again.
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    edtPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    edtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }

        });

        /* show dialog to let user input password */
        new AlertDialog.Builder(this)
                .setView(layout) // content
                .setTitle(R.string.ap_wifi_settting) // title
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String password = edtPassword.getText().toString();
                        // Sends the AP's SSID bytes, mode and encryption type, with the password
                        // encoded in the platform default charset; the bar stays up until the
                        // handler's 835 branch or an error message.
                        myCamera.sendIOCtrl(0, 834, AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq.parseContent(ap.ssid, password.getBytes(), ap.mode, ap.enctype));
                        mProgressBar.show();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .create().show();
    }

    /**
     * myCamera is still null when no device was found, so the listener and the connection are
     * released only if a camera was created.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (myCamera != null) {
            myCamera.unregisterIOTCListener(this);
            myCamera.disconnect();
        }
    }

    public class ApAdapter extends BaseAdapter {
        private Context context;
        private List<SWifiAp> mWifiList;

        /**
         * Keeps the list reference passed in rather than a copy, so it follows every change to the
         * activity's list.
         */
        public ApAdapter(Context activity, List<SWifiAp> mWifiList) {
            this.context = activity;
            this.mWifiList = mWifiList;
        }

        /**
         * Recycles the row view but looks up both text views on every call. String.trim drops
         * characters up to U+0020, so any trailing NUL bytes left in the 32-byte SSID buffer are
         * removed from the label.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.ap_list_item, null);
            }
            SWifiAp item = mWifiList.get(position);
            TextView tvSSID = (TextView) view.findViewById(R.id.tvSSID);
            TextView tvStatus = (TextView) view.findViewById(R.id.tvStatus);
            tvSSID.setText(new String(item.ssid).trim());
            // Status 1 is shown as connected, and every other value as disconnected.
            if (item.status == 1) {
                tvStatus.setText(R.string.tips_wifi_connected);
            } else {
                tvStatus.setText(R.string.tips_wifi_disconnect);
            }
            return view;
        }

        @Override
        public int getCount() {
            return mWifiList.size();
        }

        @Override
        public Object getItem(int position) {
            return mWifiList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

    }


    /**
     * Built while the activity is constructed, so it runs on the main looper; receiveIOCtrlData
     * and the failure callbacks post here instead of touching views themselves.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ERR_CONNECT:
                    mProgressBar.dismiss();
                    getHelper().showMessage(R.string.fail_to_connect_camera);
                    break;
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_RESP:
                    mProgressBar.dismiss();
                    byte[] data = msg.getData().getByteArray("data");
                    // The list is cleared first, so each reply replaces the previous entries.
                    mWifiList.clear();
                    // The first 4 bytes give the record count, little-endian; a null payload or
                    // one shorter than 4 bytes gives 0 and an empty list.
                    int num = (data != null && data.length >= 4) ? Packet.byteArrayToInt_Little(data, 0) : 0;
                    int singleSize = SWifiAp.getTotalSize();
                    byte[] arraySSID = new byte[32];
                    // Record i starts at i*singleSize + 4 and holds 32 SSID bytes, then mode,
                    // enctype, signal and status at offsets 32 to 35; for i 1 the SSID starts at
                    // singleSize + 4. The loop stops at the count, or when those 36 bytes would
                    // run past the end of data.
                    for (int i = 0; i < num && i * singleSize + 4 + 36 <= data.length; i++) {
                        System.arraycopy(data, i * singleSize + 4, arraySSID, 0, 32);
                        byte mode = data[i * singleSize + 4 + 32];
                        byte enctype = data[i * singleSize + 4 + 33];
                        byte signal = data[i * singleSize + 4 + 34];
                        byte status = data[i * singleSize + 4 + 35];
                        mWifiList.add(new SWifiAp(arraySSID, mode, enctype, signal, status));

                    }
                    mApAdapter.notifyDataSetChanged();

                    break;
                case 835:
                    mProgressBar.dismiss();
                    byte[] res = msg.getData().getByteArray("data");
                    // A non-zero result code in the reply means failure; only a zero result marks
                    // the selected AP as connected.
                    if (AntsUtil.bytes2int(res) != 0) {
                        getHelper().showMessage(R.string.set_wifi_fail);
                        break;
                    }
                    getHelper().showMessage(R.string.set_wifi_success);
                    // Marking the stored entry lets the list show it as connected without asking
                    // the camera for a new list.
                    mSelectedAp.status = 1;
                    mApAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        SWifiAp item = mWifiList.get(pos);
        // Kept so the handler can update this entry if the set request succeeds.
        mSelectedAp = item;
        showWifiDialog(item);
    }


    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
        // Runs the base handling first, then reports any negative result code as a connection
        // failure.
        super.receiveChannelInfo(camera, avChannel, resultCode);
        if (resultCode < 0) {
            handler.sendEmptyMessage(ERR_CONNECT);
        }
    }


    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
        // Session failures take the same ERR_CONNECT path as channel failures, dismissing the bar
        // and showing the connect error.
        super.receiveSessionInfo(camera, resultCode);
        if (resultCode < 0) {
            handler.sendEmptyMessage(ERR_CONNECT);
        }
    }
}
