/*
 * Stand-in for the push library's tag service and push channel. The tags are kept in the app's
 * SharedPreferences file "push_tags", so they survive a restart. A run delivers a push with
 * deliver(), which broadcasts the message action only when the UID is a tag.
 */
package com.baidu.frontia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class FrontiaPush {

    /** The action the app's push receiver listens for. */
    public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";

    private static final String PREFS = "push_tags";
    private static final String KEY_TAGS = "tags";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The tags set so far (a copy). */
    public static synchronized Set<String> listTags(Context context) {
        return new HashSet<String>(prefs(context).getStringSet(KEY_TAGS, new HashSet<String>()));
    }

    /**
     * Tags are only merged into local preferences and nothing reaches a push server, unlike the
     * real service, which registers tags remotely.
     */
    public static synchronized void setTags(Context context, Collection<String> tags) {
        Set<String> set = listTags(context);
        set.addAll(tags);
        prefs(context).edit().putStringSet(KEY_TAGS, set).commit();
    }

    public static synchronized void delTags(Context context, Collection<String> tags) {
        Set<String> set = listTags(context);
        set.removeAll(tags);
        prefs(context).edit().putStringSet(KEY_TAGS, set).commit();
    }

    /**
     * Pushes an alarm for a camera: broadcasts ACTION_MESSAGE with extras "uid" and "alarmTime"
     * ("yyyy-MM-dd HH:mm:ss", UTC) to this app when uid is a tag. Returns whether it was sent.
     */
    public static boolean deliver(Context context, String uid, String alarmTime) {
        if (uid == null || !listTags(context).contains(uid)) {
            return false;
        }
        Intent intent = new Intent(ACTION_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra("uid", uid);
        intent.putExtra("alarmTime", alarmTime);
        context.sendBroadcast(intent);
        return true;
    }
}
