/*
 * Turns a push broadcast carrying a camera UID and an alarm time into an AlarmMessage and starts
 * AlarmMessageActivity with it under the extra "alarmMessage". A broadcast is dropped if it has
 * another action, lacks either extra, or arrives while AlarmMessageActivity.showMessage is set, so
 * alarms do not pile up screens.
 */
package com.baidu.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorvania.bean.AlarmMessage;

/**
 * Receives the push message of a camera alarm (extras "uid" and "alarmTime") and opens the alarm
 * screen, unless that screen is already showing.
 */
public class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String uid = intent.getStringExtra("uid");
        String alarmTime = intent.getStringExtra("alarmTime");
        if (!ACTION_MESSAGE.equals(intent.getAction()) || uid == null || alarmTime == null
                || AlarmMessageActivity.showMessage) {
            return;
        }
        AlarmMessage alarmMessage = new AlarmMessage(uid, alarmTime);
        Intent show = new Intent(context, AlarmMessageActivity.class);
        show.putExtra("alarmMessage", alarmMessage);
        // A receiver's context is not an activity, so starting an activity from it needs a new
        // task.
        show.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(show);
    }
}
