/*
 * Steps through the strings of the guide_pages array one page at a time, keeping the current index
 * in mPage. showPage draws the page text, a counter and the button label from that index. Each
 * click moves to the next page until the last one, where the click closes the screen. The index is
 * saved in the instance state, so a rotation keeps the page.
 */
package com.dorvania;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dorvania.camera.R;

/**
 * Guide pages shown one after another with a Next button. After the last page it closes.
 */
public class WelcomeGuideActivity extends SherlockFragmentActivity implements View.OnClickListener {
	private String[] mPages;
	/**
	 * Index into mPages, from 0 to mPages.length - 1; it starts at 0, the first page.
	 */
	private int mPage;
	private TextView mTvPage;
	private TextView mTvPageNo;
	private Button mBtnNext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_guide);
		setTitle(R.string.guide_title);
		mPages = getResources().getStringArray(R.array.guide_pages);
		mTvPage = (TextView) findViewById(R.id.tvGuidePage);
		mTvPageNo = (TextView) findViewById(R.id.tvGuidePageNo);
		mBtnNext = (Button) findViewById(R.id.btnGuideNext);
		mBtnNext.setOnClickListener(this);
		if (savedInstanceState != null) {
			mPage = savedInstanceState.getInt("page");
		}
		showPage();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("page", mPage);
	}

	private void showPage() {
		// mPage must be a valid index into mPages, and guide_pages must hold at least one string
		// for the first page to draw.
		mTvPage.setText(mPages[mPage]);
		mTvPageNo.setText((mPage + 1) + " / " + mPages.length);
		// With 3 pages, index 2 shows "3 / 3" and the guide_start label; indexes 0 and 1 show
		// guide_next.
		mBtnNext.setText(mPage == mPages.length - 1 ? R.string.guide_start : R.string.guide_next);
	}

	@Override
	public void onClick(View v) {
		// With 3 pages, clicks at indexes 0 and 1 advance the page; the click at index 2 finishes
		// the screen.
		if (mPage < mPages.length - 1) {
			mPage++;
			showPage();
			return;
		}
		finish();
	}
}
