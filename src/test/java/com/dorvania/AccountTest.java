package com.dorvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvania.bean.User;
import com.dorvania.camera.R;
import com.dorvania.db.DatabaseManager;
import com.dorvania.fragment.MyCameraFragment;
import com.dorvania.manager.UserManager;
import com.dorvania.util.PreferenceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Account: register, log in (and its refusals), log out. */
public class AccountTest extends AppTest {

	@Test
	public void registerReturnsToLoginWithTheNameFilledIn() throws Exception {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		welcome.findViewById(R.id.btnWelcomeLogin).performClick();
		LoginActivity login = Robolectric
				.buildActivity(LoginActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
		login.findViewById(R.id.registerButton).performClick();
		Intent toRegister = shadowOf(login).getNextStartedActivity();
		RegsiterActivity register = Robolectric.buildActivity(RegsiterActivity.class, toRegister).setup().get();

		// A mistyped confirmation is caught before anything is sent.
		type(register, R.id.edtRegisterAccount, "bea@example.com");
		type(register, R.id.edtRegisterPassword, "secret");
		type(register, R.id.edtRegisterConfirm, "secrt");
		register.findViewById(R.id.btnRegister).performClick();
		assertEquals(register.getString(R.string.register_password_not_match), ShadowToast.getTextOfLatestToast());
		assertFalse(register.isFinishing());

		type(register, R.id.edtRegisterConfirm, "secret");
		register.findViewById(R.id.btnRegister).performClick();
		Screens.waitFor(register::isFinishing);
		assertEquals(register.getString(R.string.register_success), ShadowToast.getTextOfLatestToast());
		shadowOf(login).receiveResult(toRegister, shadowOf(register).getResultCode(), null);
		assertEquals("bea@example.com", ((TextView) login.findViewById(R.id.login_username)).getText().toString());

		// The new account logs in.
		type(login, R.id.login_password, "secret");
		login.findViewById(R.id.loginButton).performClick();
		Screens.waitFor(login::isFinishing);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loginOpensMyCamerasAndStoresTheSession() throws Exception {
		server.addUser("ann@example.com", "pw1");
		MainActivity main = logIn("ann@example.com", "pw1");

		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MyCameraFragment);
		assertEquals(main.getString(R.string.menu_my_camera), main.getTitle().toString());
		// What the later screens read from the settings.
		PreferenceUtil prefs = PreferenceUtil.getInstance();
		assertEquals("ann@example.com", prefs.getString("USER_NAME"));
		assertEquals("pw1", prefs.getString("USER_PASSWORD"));
		assertEquals(32, prefs.getString("TOKEN").length());
		assertEquals(32, prefs.getString("TOKEN_SECRET").length());
		assertTrue(prefs.getString("K3_URL").endsWith("/camera_service/"));
		assertEquals("ann@example.com", prefs.getString("LAST_USER_NAME"));
	}

	@Test
	public void loginRefusesEmptyFieldsWrongPasswordUnknownAccountAndServerDown() throws Exception {
		server.addUser("ann@example.com", "pw1");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		String[][] tries = { { "ann@example.com", "  ", "please_input_username_and_password" },
				{ "ann@example.com", "pw2", "password_is_invaild" },
				{ "nobody@example.com", "pw1", "webaccount_is_invaild" },
				{ "ann@example.com", "pw1", "fail_to_login" } };
		for (String[] attempt : tries) {
			if (attempt[2].equals("fail_to_login")) {
				server.stop();
			}
			ShadowToast.reset();
			type(login, R.id.login_username, attempt[0]);
			type(login, R.id.login_password, attempt[1]);
			login.findViewById(R.id.loginButton).performClick();
			String expected = login.getString(login.getResources().getIdentifier(attempt[2], "string", login.getPackageName()));
			Screens.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(login.isFinishing());
		}
		assertFalse(new User().isLogin());
	}

	@Test
	public void logoutClearsUserCamerasAndDatabaseThenShowsWelcome() throws Exception {
		server.addUser("ann@example.com", "pw1");
		server.addCamera("ann@example.com", "AAAAAAAAAAAAAAAAAAA1", "Hall", "Home", true, false);
		MainActivity main = logIn("ann@example.com", "pw1");
		ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
		Screens.waitFor(() -> AntsApplication.myDeviceList.size() == 1);

		main.toggle();
		ListView menu = (ListView) main.findViewById(android.R.id.list);
		menu.performItemClick(null, 6, 6);
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.btnLogout).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(main.getString(R.string.sure_to_logout), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertFalse(UserManager.getInstance().getUser().isLogin());
		assertEquals(null, PreferenceUtil.getInstance().getString("USER_PASSWORD"));
		assertTrue(AntsApplication.myDeviceList.isEmpty());
		assertEquals(0, new DatabaseManager(main).getReadableDatabase().query("device", null, null, null, null, null, null).getCount());
		assertTrue(main.isFinishing());
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
		assertTrue(Screens.texts(welcome).contains(welcome.getString(R.string.welcome_try)));
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}
}
