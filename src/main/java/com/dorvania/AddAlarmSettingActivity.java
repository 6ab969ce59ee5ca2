/*
 * Lets the user create or edit one camera alarm window from a type wheel and start and end time
 * pickers. onCreate reads an optional serialized CameraAlarm extra: without it the screen is in
 * add mode, and with it the form is prefilled and a delete action is offered. The OK button runs
 * doSave, which checks the times and returns the alarm with an isAdd flag. The delete action
 * returns it with isDelete after a confirmation dialog. Both go back to the caller through
 * setResult with RESULT_OK, so the caller tells add, edit and delete apart by the extras.
 */
package com.dorvania;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dorvania.base.BaseActionBarActivity;
import com.dorvania.bean.CameraAlarm;
import com.dorvania.camera.R;
import com.dorvania.util.ShowDialogCallback;
import com.dorvania.widget.CustomTimePicker;
import com.dorvania.widget.MyArrayWheelAdapter;

import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.WheelView;

public class AddAlarmSettingActivity extends BaseActionBarActivity implements View.OnClickListener {

    private WheelView wvAlarmTimeType;
    private CustomTimePicker startTimePicker, endTimePicker;
    private CameraAlarm mCameraAlarm;
    private static final int MENU_SAVE = 0;
    private static final int MENU_DELETE = 1;
    /**
     * Set in onCreate and read by onCreateOptionsMenu, which the framework calls after onCreate,
     * so the delete item appears only when editing.
     */
    boolean isAdd = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_alarm_setting);

        String alarmTimeNames[] = getResources().getStringArray(R.array.alarm_time_type);
        wvAlarmTimeType = (WheelView) findViewById(R.id.wvAlarmTimeType);
        wvAlarmTimeType.setWheelBackground(R.drawable.wheel_bg_holo);
        wvAlarmTimeType.setWheelForeground(R.drawable.wheel_val_holo);
        wvAlarmTimeType.setShadowColor(0, 0, 0);
        wvAlarmTimeType.setViewAdapter(new MyArrayWheelAdapter<>(this, alarmTimeNames, 16));
        // Three visible items keep one row on each side of the selected one.
        wvAlarmTimeType.setVisibleItems(3);
        // Tapping a row scrolls the wheel to it with animation, so a tap selects as well as a
        // swipe.
        wvAlarmTimeType.addClickingListener(new OnWheelClickedListener() {
            @Override
            public void onItemClicked(WheelView wheel, int itemIndex) {
                wheel.setCurrentItem(itemIndex, true);
            }
        });

        startTimePicker = (CustomTimePicker) findViewById(R.id.startTimePicker);
        endTimePicker = (CustomTimePicker) findViewById(R.id.endTimePicker);

        // The edited alarm is updated in place by doSave and sent back in the result.
        mCameraAlarm = (CameraAlarm) getIntent().getSerializableExtra("cameraAlarm");
        if (mCameraAlarm == null) {
            setTitle(R.string.add_alarm_setting);
            mCameraAlarm = new CameraAlarm();
            // New alarms default to type 0 and 00:00 to 00:00, which doSave turns into a whole-day
            // window unless the user changes the pickers.
            mCameraAlarm.setType(0);

            startTimePicker.setCurrentHour(0);
            startTimePicker.setCurrentMinute(0);
            endTimePicker.setCurrentHour(0);
            endTimePicker.setCurrentMinute(0);

            isAdd = true;
        } else {
            isAdd = false;
            setTitle(R.string.modify_alarm_setting);
            // Any non-zero type is shown as wheel position 1.
            if (mCameraAlarm.getType() == 0) {
                wvAlarmTimeType.setCurrentItem(0);
            } else {
                wvAlarmTimeType.setCurrentItem(1);
            }
            startTimePicker.setCurrentHour(mCameraAlarm.getStartTime().getHour());
            startTimePicker.setCurrentMinute(mCameraAlarm.getStartTime().getMinute());
            endTimePicker.setCurrentHour(mCameraAlarm.getEndTime().getHour());
            endTimePicker.setCurrentMinute(mCameraAlarm.getEndTime().getMinute());
        }

        findViewById(R.id.btnOK).setOnClickListener(this);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!isAdd) {
			// Shown always on the action bar; the empty title leaves the icon as its only label.
			MenuItem item = menu.add(Menu.NONE, MENU_DELETE, MENU_SAVE, "");
			item.setIcon(R.drawable.ic_action_delete);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		}
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal = true;
        // Home closes without setting a result, so the caller receives RESULT_CANCELED.
        switch (item.getItemId()) {
        case MENU_DELETE:
        	doDelete();
        	break;
        case android.R.id.home:
            finish();
            break;
        default:
            returnVal = super.onOptionsItemSelected(item);
            break;
        }
        return returnVal;
    }

    private void doDelete() {
    	// The dialog answers asynchronously; the result is set only inside the callback, and a
    	// negative answer leaves the screen open.
    	getHelper().showDialog(getString(R.string.prompt), getString(R.string.sure_to_delete_alarm_setting), new ShowDialogCallback() {
			
			@Override
			public void callback(boolean returnValue) {
				if (returnValue) {
					Intent intent = new Intent();
					intent.putExtra("cameraAlarm", mCameraAlarm);
					intent.putExtra("isDelete", true);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		});
    }

    private void doSave() {
        // A wheel position other than 0 or 1 leaves the alarm's previous type unchanged.
        int   alarmTimeType = wvAlarmTimeType.getCurrentItem();
        if (alarmTimeType == 0) {
            mCameraAlarm.setType(0);
        } else if (alarmTimeType == 1) {
            mCameraAlarm.setType(1);
        }

        // Fresh AlarmTime objects replace whatever times the edited alarm held.
        CameraAlarm.AlarmTime startTime = new CameraAlarm.AlarmTime(startTimePicker.getCurrentHour(), startTimePicker.getCurrentMinute());
        CameraAlarm.AlarmTime endTime = new CameraAlarm.AlarmTime(endTimePicker.getCurrentHour(), endTimePicker.getCurrentMinute());
        mCameraAlarm.setStartTime(startTime);
        mCameraAlarm.setEndTime(endTime);
        // When both toMinute values are 0, the 00:00 to 00:00 pair is taken as the whole day and
        // its end is rewritten to 24:00 before saving.
        if (mCameraAlarm.getEndTime().toMinute() == 0 && mCameraAlarm.getStartTime().toMinute() == 0) {
            endTime.setHour(24);
            endTime.setMinute(0);
            mCameraAlarm.setEndTime(endTime);
        } else if (mCameraAlarm.getEndTime().toMinute() < mCameraAlarm.getStartTime().toMinute()) {
            getHelper().showMessage(R.string.endtime_cant_less_than_starttime);
            return;
        } else if (mCameraAlarm.getEndTime().toMinute() == mCameraAlarm.getStartTime().toMinute()) {
            getHelper().showMessage(R.string.starttime_cant_equals_endtime);
            return;
        }

        // isAdd lets the caller tell a new alarm from an edited one; delete results carry isDelete
        // instead.
        Intent intent = new Intent();
        intent.putExtra("cameraAlarm", mCameraAlarm);
        intent.putExtra("isAdd", isAdd);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
    	// Only btnOK is registered in onCreate, so other ids are ignored.
    	switch (v.getId()) {
		case R.id.btnOK:
			doSave();
			break;
		}
    }

}
