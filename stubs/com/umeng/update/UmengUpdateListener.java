/* Stand-in for the app-update library's result listener. Status 1 means no update. */
package com.umeng.update;

public interface UmengUpdateListener {
    void onUpdateReturned(int updateStatus, UpdateResponse response);
}
