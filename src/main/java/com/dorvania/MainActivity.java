/*
 * Hosts a content frame and a side menu frame whose visibility is the menu's open or closed state.
 * MenuFragment is added once, or found again by tag after re-creation. At the first onStart it
 * picks the page to show, which it does through switchContent. The activity stays registered on
 * the application's event bus from onCreate to onDestroy, so a later login can close it.
 */
package com.dorvania;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dorvania.base.Constants;
import com.dorvania.camera.R;
import com.dorvania.fragment.MenuFragment;
import com.squareup.otto.Subscribe;

/**
 * Main screen: a content frame with the side menu (MenuFragment) drawn over its left part. The
 * home button and BaseContentFragment.toggleSlidingMenu() open and close the menu.
 */
public class MainActivity extends SherlockFragmentActivity {
	private static final String TAG_MENU = "menu";
	private View mMenuFrame;
	private MenuFragment mMenuFragment;
	private boolean mContentShown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		mMenuFrame = findViewById(R.id.menu_frame);

		FragmentManager fm = getSupportFragmentManager();
		// After re-creation the fragment manager has already restored the menu, so it is found by
		// tag instead of being added twice.
		mMenuFragment = (MenuFragment) fm.findFragmentByTag(TAG_MENU);
		if (mMenuFragment == null) {
			mMenuFragment = new MenuFragment();
			fm.beginTransaction().add(R.id.menu_frame, mMenuFragment, TAG_MENU).commit();
			// Runs the add at once, so the fragment is attached before onStart calls into it.
			fm.executePendingTransactions();
		}
		AntsApplication.bus.register(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The menu fragment's onActivityCreated has run by now, so its menus are set up.
		if (!mContentShown) {
			// Only the first onStart of this instance shows a page; coming back from another
			// screen keeps the current one.
			mContentShown = true;
			mMenuFragment.switchToLastFragment();
		}
	}

	/**
	 * Shows the given page in the content frame and closes the menu.
	 */
	public void switchContent(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
		mMenuFrame.setVisibility(View.GONE);
	}

	/**
	 * Opens the side menu when it is closed, closes it when it is open.
	 */
	public void toggle() {
		mMenuFrame.setVisibility(mMenuFrame.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			toggle();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back closes an open menu first and leaves the activity only when the menu is already
		// closed.
		if (mMenuFrame.getVisibility() == View.VISIBLE) {
			mMenuFrame.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * LoginActivity posts the login message before it opens a new main screen, so a guest main
	 * screen left below closes here.
	 */
	@Subscribe
	public void onUserLogin(String message) {
		if (Constants.MESSAGE_USER_LOGIN.equals(message)) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs the register call in onCreate, so the bus keeps no reference to a destroyed
		// activity.
		AntsApplication.bus.unregister(this);
	}
}
