/*
 * Reads the app's own package info and shows its version on the about screen, using the version
 * name or, failing that, the version code.
 */
package com.dorvania;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.dorvania.base.BaseActionBarActivity;
import com.dorvania.camera.R;

/**
 * App name, version and a line about the app.
 */
public class AboutActivity extends BaseActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		setTitle(R.string.about_title);
		String version = "";
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Without a versionName in the manifest the version code stands in.
			version = info.versionName != null ? info.versionName : String.valueOf(info.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			// If the lookup fails, version stays the empty string and the about_version text is
			// filled with nothing.
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.tvAboutVersion)).setText(getString(R.string.about_version, version));
	}
}
