/*
 * A single shared object that adds and removes push tags through FrontiaPush, one tag per camera
 * UID. init must run first, since every tag call passes the context it stores; the single-tag
 * methods wrap the tag in a one-item list and go through the list methods.
 */
package com.dorvania.manager;

import android.content.Context;

import com.baidu.frontia.FrontiaPush;

import java.util.Collections;
import java.util.List;

/**
 * Keeps the push tags: a camera's UID is a tag while its alarm notifications are on, so pushes
 * for that camera reach the app.
 */
public class NotificationTagManager {
    private static final NotificationTagManager instance = new NotificationTagManager();
    private Context context;

    public static NotificationTagManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        // The application context is kept so that the long-lived instance does not hold on to an
        // activity.
        this.context = context.getApplicationContext();
    }

    public void addTag(String tag) {
        addTags(Collections.singletonList(tag));
    }

    public void removeTag(String tag) {
        removeTags(Collections.singletonList(tag));
    }

    public void addTags(List<String> tags) {
        // An empty list returns without calling the push service.
        if (!tags.isEmpty()) {
            FrontiaPush.setTags(context, tags);
        }
    }

    public void removeTags(List<String> tags) {
        if (!tags.isEmpty()) {
            FrontiaPush.delTags(context, tags);
        }
    }
}
