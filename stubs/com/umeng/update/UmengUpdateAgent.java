/* Stand-in for the app-update library's agent: there is no update service here, so a check reports "no update". */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

    /** Status reported when there is no newer version. */
    public static final int STATUS_NO_UPDATE = 1;

    private static UmengUpdateListener listener;

    public static void setUpdateListener(UmengUpdateListener updateListener) {
        listener = updateListener;
    }

    /** Checks for a newer version now and reports the result to the listener. */
    public static void forceUpdate(Context context) {
        if (listener != null) {
            // Reports no update at once; the real agent queries its server.
            listener.onUpdateReturned(STATUS_NO_UPDATE, null);
        }
    }
}
