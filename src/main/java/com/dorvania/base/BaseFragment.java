/*
 * Base class for the app's fragments: it caches an ActivityHelper for the host activity and passes
 * titles on to that host.
 */
package com.dorvania.base;

import com.actionbarsherlock.app.SherlockFragment;
import com.dorvania.util.ActivityHelper;

/**
 * Base of the app's fragments: a helper bound to the host activity and the host's title.
 */
public class BaseFragment extends SherlockFragment {

    private ActivityHelper mHelper;

    /** Made from the attached activity on first use (onCreate or later); any thread. */
    public synchronized ActivityHelper getHelper() {
        if (mHelper == null) {
            // The helper is cached, so it keeps the activity the fragment had on the first call,
            // even if the fragment is later attached to a new one.
            mHelper = new ActivityHelper(getActivity());
        }
        return mHelper;
    }

    /** Sets the host activity's title. */
    public void setTitle(int resId) {
        // Needs the fragment to be attached; before attachment or after detachment getActivity()
        // returns null.
        getActivity().setTitle(resId);
    }
}
