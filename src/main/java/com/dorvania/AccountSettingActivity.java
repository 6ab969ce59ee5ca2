/*
 * Sets up a bare action-bar screen titled with the account setting string and adds no other
 * behaviour.
 */
package com.dorvania;

import android.os.Bundle;

import com.dorvania.base.BaseActionBarActivity;
import com.dorvania.camera.R;

public class AccountSettingActivity extends BaseActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.account_settting);
	}
}
