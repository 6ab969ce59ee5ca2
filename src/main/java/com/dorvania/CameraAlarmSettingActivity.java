/*
 * Loads a camera's alarm time windows over the IOTC link, lets the user add, edit and delete them
 * in a list, and writes them back together with the device's alarm switch. onCreate sends a
 * request and shows a progress bar. Replies arrive in receiveIOCtrlData and are forwarded to the
 * main-thread handler, whose 787 branch fills alarmList, which AlarmAdapter renders directly.
 * Edits are made in AddAlarmSettingActivity and come back through onActivityResult, changing only
 * the local list. Saving stores the switch in the database, packs alarmList into a 76-byte payload
 * for the camera, and the 785 branch then closes the screen.
 */
package com.dorvania;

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
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dorvania.base.BaseActionBarActivity;
import com.dorvania.bean.CameraAlarm;
import com.dorvania.bean.DeviceInfo;
import com.dorvania.camera.R;
import com.dorvania.db.DatabaseManager;
import com.dorvania.manager.CameraManager;
import com.dorvania.manager.NotificationTagManager;
import com.dorvania.widget.MyProgressBar;
import com.dorvania.widget.MySwitch;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.MyCamera;
import com.tutk.IOTC.Packet;

import java.util.ArrayList;
import java.util.List;

public class CameraAlarmSettingActivity extends BaseActionBarActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final int MENU_SAVE = 0;
    private static final int NEW_ALARM_SETTING_REQUEST = 101;

    /**
     * Posted as a message's what value, which otherwise carries an IO control type, so it must
     * differ from every type the camera may send.
     */
    private static final int FAILED_TO_GET_INFO_MESSAGE = -1999;
    private DeviceInfo mDevice;
    /**
     * Obtained from CameraManager for the device in the "device" extra; this activity registers on
     * it in onCreate and unregisters in onDestroy.
     */
    private MyCamera myCamera;
    private AlarmAdapter mAlarmAdapter;
    /**
     * Working copy of the alarm windows, filled from the camera reply and changed by
     * onActivityResult; the adapter reads it directly, so every change must be followed by
     * notifyDataSetChanged.
     */
    private List<CameraAlarm> alarmList = new ArrayList<CameraAlarm>();
    private MySwitch swhAlarm;
    private Button btnNewAlarm;
    private MyProgressBar mProgressBar;
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.device_alarm_setting);
        setContentView(R.layout.camera_alarm_setting);
        mProgressBar = new MyProgressBar(this);

        mDevice = (DeviceInfo) getIntent().getSerializableExtra("device");
        myCamera = CameraManager.getCamera(mDevice);
        // The listener is registered before the camera is opened and the request is sent, so the
        // reply can reach receiveIOCtrlData.
        myCamera.registerIOTCListener(this);
        CameraManager.OpenCamera(myCamera);
        // Sends request 786 for the selected channel with a payload built by
        // SMsgAVIoctrlGetRecordReq; the list stays empty until the handler's 787 branch parses a
        // reply.
        myCamera.sendIOCtrl(myCamera.getSelectChannel(), 786, AVIOCTRLDEFs.SMsgAVIoctrlGetRecordReq.parseContent(myCamera.getSelectChannel(), 2));
        swhAlarm = (MySwitch) findViewById(R.id.swhAlarm);
        // The switch starts from the stored flag and is read back only when saving.
        swhAlarm.setChecked(mDevice.isAlarm);
        btnNewAlarm = (Button) findViewById(R.id.btnNewAlarm);
        btnNewAlarm.setOnClickListener(this);

        mListView = (ListView) findViewById(R.id.list);
        mAlarmAdapter = new AlarmAdapter();
        mListView.setAdapter(mAlarmAdapter);
        mListView.setOnItemClickListener(this);
        // Stays visible until the handler gets a 787 or 785 message or a failure code.
        mProgressBar.show();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(Menu.NONE, MENU_SAVE, 0, "");
        item.setIcon(R.drawable.ic_menu_save);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case MENU_SAVE:
                doSaveAlarm();
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Persists the switch and its notification tag first, then sends the time windows, so the
     * local flag and database row change even if the camera write later fails or is refused for
     * too many windows.
     */
    private void doSaveAlarm() {
        mDevice.isAlarm = swhAlarm.isChecked();
        if (mDevice.isAlarm) {
            NotificationTagManager.getInstance().addTag(mDevice.UID);
        } else {
            NotificationTagManager.getInstance().removeTag(mDevice.UID);
        }
        updateDevice(mDevice);
        mProgressBar.show();
        saveAlarmTimeSetting();
    }

    /**
     * Splits alarmList by type into workday (0) and weekend (1) lists; alarms of any other type
     * are left out of the payload. Each list fills its row of the 2x4 grid in list order, and
     * unused slots stay null.
     */
    private void saveAlarmTimeSetting() {
        List<CameraAlarm> workdayList = new ArrayList<CameraAlarm>();
        List<CameraAlarm> weekendsList = new ArrayList<CameraAlarm>();
        for (CameraAlarm alarm : alarmList) {
            if (alarm.getType() == 0) {
                workdayList.add(alarm);
            } else if (alarm.getType() == 1) {
                weekendsList.add(alarm);
            }

        }

        // The camera keeps four alarm times of each type.
        if (workdayList.size() > 4 || weekendsList.size() > 4) {
            // Dismisses the bar that doSaveAlarm showed, since nothing is sent; the size check
            // also keeps the index below 4 in the loops that follow.
            mProgressBar.dismiss();
            getHelper().showMessage(R.string.too_many_alarm_times);
            return;
        }
        // Row 0 holds the workday windows and row 1 the weekend windows, each as start and end
        // minute values from toMinute.
        AlarmData[][] array = new AlarmData[2][4];

        for (int i = 0; i < workdayList.size(); i++) {
            CameraAlarm cameraAlarm = workdayList.get(i);
            array[0][i] = new AlarmData(cameraAlarm.getStartTime().toMinute(), cameraAlarm.getEndTime().toMinute());
        }

        for (int i = 0; i < weekendsList.size(); i++) {
            CameraAlarm cameraAlarm = weekendsList.get(i);
            array[1][i] = new AlarmData(cameraAlarm.getStartTime().toMinute(), cameraAlarm.getEndTime().toMinute());
        }

        byte[] alarmPara = alarmDataToByte(array);

        CameraManager.OpenCamera(myCamera);
        myCamera.sendIOCtrl(myCamera.getSelectChannel(), 784, alarmPara);
    }

    /**
     * Builds a 76-byte little-endian block: eight 8-byte slots of start then end, four per row,
     * followed by three ints.
     */
    private byte[] alarmDataToByte(AlarmData[][] array) {
        byte[] data = new byte[76];
        for (int day = 0; day < 2; day++) {
            for (int i = 0; i < 4; i++) {
                AlarmData alarm = array[day][i];
                // A null slot is written as start 0 and end 0; the handler's reader skips pairs
                // whose end is 0, so such slots count as empty.
                int start = 0;
                int end = 0;
                if (alarm != null) {
                    start = alarm.start;
                    end = alarm.end;
                }
                // The slot offset is day*32 + i*8; for day 1 and i 2 the start goes to bytes 48 to
                // 51 and the end to bytes 52 to 55.
                System.arraycopy(Packet.intToByteArray_Little(start), 0, data, (day * 32) + (i * 8), 4);
                System.arraycopy(Packet.intToByteArray_Little(end), 0, data, (day * 32) + ((i * 8) + 4),
                        4);
            }
        }
        // After the 64 slot bytes come the selected channel at 64, the value 2 at 68 and 0 at 72,
        // filling the buffer to its last byte.
        System.arraycopy(Packet.intToByteArray_Little(myCamera.getSelectChannel()), 0, data, 64, 4);
        System.arraycopy(Packet.intToByteArray_Little(2), 0, data, 68, 4);
        System.arraycopy(Packet.intToByteArray_Little(0), 0, data, 72, 4);
        return data;
    }


    /**
     * Writes mDevice's fields to the database row with its DBID and posts deviceInfo on the
     * application bus; the only caller passes mDevice, so both refer to the same object.
     */
    private void updateDevice(DeviceInfo deviceInfo) {
        new DatabaseManager(this).updateDeviceInfoByDBID(
                mDevice.DBID, mDevice.UID, mDevice.nickName, mDevice.location, mDevice.viewAccount, mDevice.viewPassword, mDevice.channelIndex, mDevice.isPublic, mDevice.isPrivate, mDevice.isShare, mDevice.isAlarm
        );
        AntsApplication.bus.post(deviceInfo);
    }

    /**
     * Any negative result code is posted as FAILED_TO_GET_INFO_MESSAGE, which dismisses the bar
     * and shows the connection error.
     */
    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
        if (resultCode < 0) {
            handler.sendEmptyMessage(FAILED_TO_GET_INFO_MESSAGE);
        }
    }

    @Override
    public void receiveErrorState(Camera camera, int avChannel, int resultCode) {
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

    /**
     * Only data from this activity's camera is handled; the type and payload are packed into a
     * Message so that view work runs on the handler's thread rather than the calling one.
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
     * Created while the activity is constructed, so it runs on the main looper; msg.what is either
     * an IO control type or FAILED_TO_GET_INFO_MESSAGE, which carries no data.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            byte[] data = bundle.getByteArray("data");
            switch (msg.what) {
                case FAILED_TO_GET_INFO_MESSAGE:
                    mProgressBar.dismiss();
                    getHelper().showMessage(R.string.failed_to_connect_camera);
                    break;
                case 787:
                    mProgressBar.dismiss();
                    btnNewAlarm.setVisibility(View.VISIBLE);
                    // The reply is read as 4-byte ints and needs at least 19 of them (76 bytes),
                    // because the last end value is read at offset 72; a shorter reply leaves the
                    // list empty but still shows the add button.
                    int num = data.length / 4;
                    if (num >= 19) {
                        // Reads eight start/end pairs from offset 12: i 0 reads bytes 12 and 16,
                        // and i 14 reads bytes 68 and 72.
                        for (int i = 0; i < 16; i += 2) {
                            int start = Packet.byteArrayToInt_Little(data, 12 + (i * 4));
                            int end = Packet.byteArrayToInt_Little(data, 12 + ((i + 1) * 4));
                            // An end of 0 marks an empty slot, matching what alarmDataToByte
                            // writes for null entries.
                            if (end == 0) continue;
                            CameraAlarm alarm = new CameraAlarm();
                            alarm.setStartTime(new CameraAlarm.AlarmTime(start));
                            alarm.setEndTime(new CameraAlarm.AlarmTime(end));
                            // The first four pairs (i 0 to 6) become workday alarms and the last
                            // four become weekend alarms.
                            if (i < 8) {
                                alarm.setType(0);
                            } else {
                                alarm.setType(1);
                            }
                            // Entries are appended to whatever the list already holds, so a
                            // repeated reply adds its windows again.
                            alarmList.add(alarm);
                        }
                        mAlarmAdapter.notifyDataSetChanged();
                    }
                    break;
                // The 785 branch reports success and finishes the activity, so the list is never
                // reloaded from the camera after a save.
                case 785:
                    mProgressBar.dismiss();
                    getHelper().showMessage(R.string.op_success);
                    finish();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNewAlarm:
                doNewAlarm();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the editor without an alarm extra, unlike onItemClick, but with the same request code,
     * so both paths return through onActivityResult.
     */
    private void doNewAlarm() {
        Intent intent = new Intent(this, AddAlarmSettingActivity.class);
        startActivityForResult(intent, NEW_ALARM_SETTING_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // isAdd takes priority and appends the returned alarm. Without isDelete, the entry equal
        // to the returned one takes its values through copyFrom. With isDelete, the equal entry is
        // removed. Matching relies on CameraAlarm.equals, and nothing reaches the camera until
        // save.
        if (requestCode == NEW_ALARM_SETTING_REQUEST && resultCode == RESULT_OK) {
            CameraAlarm cameraAlarm = (CameraAlarm) data.getSerializableExtra("cameraAlarm");
            boolean isAdd = data.getBooleanExtra("isAdd", false);
            boolean isDelete = data.getBooleanExtra("isDelete", false);
            if (isAdd) {
                alarmList.add(cameraAlarm);
            } else if (!isDelete) {
                for (CameraAlarm alarm : alarmList) {
                    if (alarm.equals(cameraAlarm)) {
                        alarm.copyFrom(cameraAlarm);
                        break;
                    }
                }
            } else {
                alarmList.remove(cameraAlarm);
            }
            mAlarmAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // The adapter's position is the list index, so pos indexes alarmList directly.
        CameraAlarm cameraAlarm = alarmList.get(pos);
        Intent intent = new Intent(this, AddAlarmSettingActivity.class);
        intent.putExtra("cameraAlarm", cameraAlarm);
        startActivityForResult(intent, NEW_ALARM_SETTING_REQUEST);
    }

    private class AlarmAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return alarmList.size();
        }

        @Override
        public Object getItem(int position) {
            return alarmList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled row and its ViewHolder tag, so findViewById runs only when a row is
         * first inflated.
         */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (view == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(CameraAlarmSettingActivity.this).inflate(R.layout.alarm_list_item, null);
                viewHolder.tvTime = (TextView) view.findViewById(R.id.tvTime);
                viewHolder.tvType = (TextView) view.findViewById(R.id.tvType);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            CameraAlarm cameraAlarm = alarmList.get(position);
            // A window from minute 0 to minute 1440 (24*60) is shown as the whole day; any other
            // window is shown as start - end using AlarmTime's string form.
            if (cameraAlarm.getStartTime().toMinute() == 0 && cameraAlarm.getEndTime().toMinute() == 24 * 60) {
                viewHolder.tvTime.setText(R.string.alarm_whole_day);
            } else {
                viewHolder.tvTime.setText(cameraAlarm.getStartTime() + " - " + cameraAlarm.getEndTime());
            }
            // Any type other than 0 is labelled as weekends.
            if (cameraAlarm.getType() == 0) {
                viewHolder.tvType.setText(R.string.type_workday);
            } else {
                viewHolder.tvType.setText(R.string.type_weekends);
            }

            return view;
        }

        class ViewHolder {
            public TextView tvTime;
            public TextView tvType;
        }
    }

    /**
     * Start and end minute values for one slot; a null entry in the grid stands for an empty slot.
     */
    private static class AlarmData {
        int start;
        int end;

        public AlarmData(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    @Override
    protected void onDestroy() {
        // Removes this activity from the camera's listeners so callbacks stop once it is
        // destroyed.
        super.onDestroy();
        myCamera.unregisterIOTCListener(this);
    }
}
