/*
 * Gives every screen a helper created on first use, a Back-like action for the home/up item, and
 * empty handlers for each callback of the IOTC camera listener. A screen can therefore register
 * itself with a camera and override only the callbacks it uses.
 */
package com.dorvania.base;

import android.graphics.Bitmap;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dorvania.util.ActivityHelper;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

/**
 * Base of the app's screens. Camera callbacks are empty here, so a screen overrides only those it
 * needs; the home button finishes the screen unless the screen handles it first.
 */
public class BaseActivity extends SherlockFragmentActivity implements IRegisterIOTCListener {

    /**
     * Stays null until getHelper first runs, and then the same instance is returned for the life
     * of this activity.
     */
    private ActivityHelper mHelper;

    /** One helper per screen, made on first use; may be called from any thread. */
    public synchronized ActivityHelper getHelper() {
        if (mHelper == null) {
            mHelper = new ActivityHelper(this);
        }
        return mHelper;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // This finishes the screen and returns to whichever screen started it. It does not go
            // to a fixed parent, so an up tap behaves like Back.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The camera callbacks below are empty, so a screen that does not override one simply ignores
     * that event.
     */
    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp, long timestamp) {
    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
    }

    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
    }

    @Override
    public void receiveErrorState(Camera camera, int avChannel, int resultCode) {
    }
}
