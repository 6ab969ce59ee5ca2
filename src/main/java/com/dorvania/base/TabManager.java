/*
 * Lets a TabHost switch fragments inside a separate container. addTab gives each tab an empty
 * placeholder view and records its fragment class and arguments under the tab's tag. onTabChanged,
 * which the TabHost calls and addTab also calls itself, detaches the fragment that was showing. It
 * then attaches the chosen tab's fragment, or creates and adds it on first use. Fragments are only
 * detached, never removed, so a fragment keeps its state between switches and is found again by
 * tag after a restore.
 */
package com.dorvania.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TabHost;

import java.util.HashMap;

/**
 * Joins a TabHost to fragments: each tab has a fragment class, made on first selection and put
 * in the container; switching tabs detaches the old fragment and attaches the new one.
 */
public class TabManager implements TabHost.OnTabChangeListener {
    private final FragmentActivity mActivity;
    private final FragmentManager mFragmentManager;
    private final TabHost mTabHost;
    private final int mContainerId;
    /**
     * Maps each tab tag to its TabInfo; adding a tab with a tag that is already present replaces
     * the earlier entry.
     */
    private final HashMap<String, TabInfo> mTabs = new HashMap<String, TabInfo>();
    /**
     * The tab whose fragment is in the container now; it is null until the first tab change.
     */
    private TabInfo mLastTab;

    private static final class TabInfo {
        final String tag;
        final Class<?> clss;
        final Bundle args;
        /**
         * Null until the tab is first selected, unless addTab found a restored fragment with the
         * same tag.
         */
        Fragment fragment;

        TabInfo(String tag, Class<?> clss, Bundle args) {
            this.tag = tag;
            this.clss = clss;
            this.args = args;
        }
    }

    /** Gives the TabHost an empty view per tab; the fragments live in the container instead. */
    private static class DummyTabFactory implements TabHost.TabContentFactory {
        private final Context mContext;

        DummyTabFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            // A zero-size view, so the TabHost's own content area takes no room on screen.
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    public TabManager(FragmentActivity activity, FragmentManager fragmentManager, TabHost tabHost, int containerId) {
        mActivity = activity;
        mFragmentManager = fragmentManager;
        mTabHost = tabHost;
        mContainerId = containerId;
        // Set here, before any addTab, so the TabHost's first tab change already reaches
        // onTabChanged.
        mTabHost.setOnTabChangedListener(this);
    }

    public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
        tabSpec.setContent(new DummyTabFactory(mActivity));
        String tag = tabSpec.getTag();
        TabInfo info = new TabInfo(tag, clss, args);

        // A fragment restored from saved state starts detached: no tab is shown yet.
        info.fragment = mFragmentManager.findFragmentByTag(tag);
        if (info.fragment != null && !info.fragment.isDetached()) {
            // Without this detach, every restored tab's fragment would be drawn in the container
            // on top of the others.
            mFragmentManager.beginTransaction().detach(info.fragment).commit();
        }

        mTabs.put(tag, info);
        mTabHost.addTab(tabSpec);
        // Shows the current tab's fragment if the TabHost did not report the first tab
        // (a repeated call for the same tab does nothing).
        onTabChanged(mTabHost.getCurrentTabTag());
    }

    @Override
    public void onTabChanged(String tabId) {
        TabInfo newTab = mTabs.get(tabId);
        // This also returns when the tag is unknown and nothing has been shown yet (both values
        // are null), so no empty transaction is committed.
        if (mLastTab == newTab) {
            return;
        }
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        if (mLastTab != null && mLastTab.fragment != null) {
            ft.detach(mLastTab.fragment);
        }
        if (newTab != null) {
            if (newTab.fragment == null) {
                // Adding the fragment with the tab's tag lets findFragmentByTag in addTab find it
                // again after the activity is recreated.
                newTab.fragment = Fragment.instantiate(mActivity, newTab.clss.getName(), newTab.args);
                ft.add(mContainerId, newTab.fragment, newTab.tag);
            } else {
                ft.attach(newTab.fragment);
            }
        }
        // This is set before the commit, so a nested onTabChanged call for the same tab returns at
        // once.
        mLastTab = newTab;
        ft.commit();
        // Runs the transaction now instead of later, so the new fragment's view is in place before
        // the tab change call returns.
        mFragmentManager.executePendingTransactions();
    }
}
