/*
 * Titles the screen with the camera's nickname or UID from the "deviceInfo" extra and places a
 * PhotoGridFragment in the content frame on first creation only.
 */
package com.dorvania;

import android.os.Bundle;

import com.dorvania.base.BaseActionBarActivity;
import com.dorvania.bean.DeviceInfo;
import com.dorvania.camera.R;
import com.dorvania.fragment.PhotoGridFragment;

/**
 * One camera's snapshots. Extra "deviceInfo", which the hosted PhotoGridFragment reads.
 */
public class PhotoDeviceActivity extends BaseActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_device);
		// A missing extra leaves the default title; the grid is added all the same.
		DeviceInfo deviceInfo = (DeviceInfo) getIntent().getSerializableExtra("deviceInfo");
		if (deviceInfo != null) {
			setTitle(deviceInfo.nickName != null ? deviceInfo.nickName : deviceInfo.UID);
		}
		// After re-creation the fragment manager brings the grid back by itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.photoDeviceContent, new PhotoGridFragment()).commit();
		}
	}
}
