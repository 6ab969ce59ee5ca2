/*
 * Shows the buy page, and its button opens the shop address from the buy_url string in whatever
 * app handles web links.
 */
package com.dorvania.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvania.base.BaseContentFragment;
import com.dorvania.camera.R;

/**
 * Buy: a note about buying cameras and a button that opens the vendor's shop in the browser.
 */
public class BuyFragment extends BaseContentFragment implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.menu_buy);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.buy_page, container, false);
		v.findViewById(R.id.btnBuy).setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		try {
			// When no app can handle the link, the address is shown as a message instead.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.buy_url))));
		} catch (ActivityNotFoundException e) {
			getHelper().showMessage(R.string.buy_url);
		}
	}
}
