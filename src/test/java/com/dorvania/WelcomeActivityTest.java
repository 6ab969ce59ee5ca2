package com.dorvania;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.dorvania.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
	@Test
	public void tryButtonHidesWhenAsked() {
		Intent intent = new Intent().putExtra("hideTryButton", true);
		WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
		assertEquals(View.GONE, activity.findViewById(R.id.btnWelcomeTry).getVisibility());
	}
}
