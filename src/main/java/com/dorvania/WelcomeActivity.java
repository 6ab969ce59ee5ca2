/*
 * Decides the first screen from the stored login state that UserManager's user reads. A logged-in
 * user goes straight to MainActivity; anyone else gets three choices: log in, try the app as a
 * guest, or open the guide. Login opens on top of this screen. When a login succeeds and the user
 * comes back here, onRestart closes this screen.
 */
package com.dorvania;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dorvania.camera.R;
import com.dorvania.manager.UserManager;

/**
 * Launcher screen: log in, or try the app as a guest. A user already logged in goes straight to
 * MainActivity.
 */
public class WelcomeActivity extends SherlockFragmentActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (UserManager.getInstance().getUser().isLogin()) {
			startActivity(new Intent(this, MainActivity.class));
			// Finishing and returning before setContentView means no layout is inflated, and this
			// screen does not stay in the back stack under MainActivity.
			finish();
			return;
		}
		setContentView(R.layout.welcome);
		setTitle(R.string.app_name);
		findViewById(R.id.btnWelcomeLogin).setOnClickListener(this);
		findViewById(R.id.tvWelcomeGuide).setOnClickListener(this);
		View btnTry = findViewById(R.id.btnWelcomeTry);
		btnTry.setOnClickListener(this);
		// Opened from the menu by a guest who needs an account: trying again makes no sense there.
		if (getIntent().getBooleanExtra("hideTryButton", false)) {
			// GONE, not INVISIBLE, so the layout closes up the space the button took.
			btnTry.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Back here from the main screen after logging in: that screen owned the session, so close.
		if (UserManager.getInstance().getUser().isLogin()) {
			// If the user is still logged out, for example after backing out of LoginActivity, the
			// screen stays and shows its buttons again.
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnWelcomeLogin:
			startActivity(new Intent(this, LoginActivity.class));
			break;
		case R.id.btnWelcomeTry:
			startActivity(new Intent(this, MainActivity.class));
			// The guest path replaces this screen, while LoginActivity opens on top of it so Back
			// returns here.
			finish();
			break;
		case R.id.tvWelcomeGuide: {
			Intent intent = new Intent(this, WelcomeGuideActivity.class);
			intent.putExtra("is_introduce", true);
			startActivity(intent);
		}
			break;
		default:
			break;
		}
	}
}
