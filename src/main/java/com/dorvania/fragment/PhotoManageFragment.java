/*
 * Hosts two tabs over the photo content: one lists snapshots by time through PhotoGridFragment,
 * the other by device through PhotoDeviceFragment. TabManager builds both as child fragments
 * inside the tab host's content area. The selected tab's tag is written to the saved state and
 * restored after recreation.
 */
package com.dorvania.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.dorvania.base.BaseContentFragment;
import com.dorvania.base.TabManager;
import com.dorvania.camera.R;

public class PhotoManageFragment extends BaseContentFragment {
	private TabHost mTabHost;
	private TabManager mTabManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.menu_photo);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = View.inflate(getActivity(), R.layout.photos_main, null);
		mTabHost = (TabHost) v.findViewById(android.R.id.tabhost);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// setup must run before any tab is added when the TabHost is not inside a TabActivity.
		mTabHost.setup();
		mTabManager = new TabManager(getActivity(), getChildFragmentManager(), mTabHost, android.R.id.tabcontent);

		// Neither tab receives arguments; PhotoGridFragment reads its device filter from the host
		// activity's intent instead.
		mTabManager.addTab(mTabHost.newTabSpec("by_time").setIndicator(prepareTabView(getActivity(), R.string.by_time)), PhotoGridFragment.class, null);
		mTabManager.addTab(mTabHost.newTabSpec("by_device").setIndicator(prepareTabView(getActivity(), R.string.by_device)), PhotoDeviceFragment.class, null);

		if (savedInstanceState != null) {
			// Restores the tab chosen before recreation, using the tag stored in
			// onSaveInstanceState.
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}
	}

	private View prepareTabView(Context context, int resId) {
		View view = LayoutInflater.from(context).inflate(R.layout.nav_item, null);
		TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		tvTitle.setText(resId);
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("tab", mTabHost.getCurrentTabTag());

	}

}
