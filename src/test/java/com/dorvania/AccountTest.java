/*
 * Drives the account screens under Robolectric against the server from AppTest, and checks the
 * toasts, the stored preference keys and the next activity started. Each test adds its users
 * first. The Screens helpers type text, answer dialogs and wait for asynchronous replies, so the
 * assertions after a click wait until the request has finished.
 */
package com.dorvania;

import static com.dorvania.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.dorvania.camera.R;
import com.dorvania.fragment.MyCameraFragment;
import com.dorvania.manager.UserManager;
import com.dorvania.util.PreferenceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Account: register, log in (and its refusals), log out; the settings keys they keep. */
public class AccountTest extends AppTest {

	@Test
	public void registerReturnsToLoginWithTheNameFilledIn() throws Exception {
		// The name is taken in advance, so the first complete registration is refused.
		server.addUser("ann", "pw1");
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		welcome.findViewById(R.id.btnWelcomeLogin).performClick();
		// Each screen is built from the intent the previous one started, following the app's own
		// navigation.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
		login.findViewById(R.id.registerButton).performClick();
		Intent toRegister = shadowOf(login).getNextStartedActivity();
		RegsiterActivity register = Robolectric.buildActivity(RegsiterActivity.class, toRegister).setup().get();

		// A mistyped confirmation is caught here; a taken name is refused with the server's reason.
		type(register, R.id.edtRegisterAccount, "ann");
		type(register, R.id.edtRegisterPassword, "secret");
		type(register, R.id.edtRegisterConfirm, "secrt");
		register.findViewById(R.id.btnRegister).performClick();
		// The mismatch toast is checked right after the click without waiting, so it is raised
		// before any request is made.
		assertEquals(register.getString(R.string.register_password_not_match), ShadowToast.getTextOfLatestToast());
		type(register, R.id.edtRegisterConfirm, "secret");
		register.findViewById(R.id.btnRegister).performClick();
		// The refusal text is the server's reply shown as it is, and the screen stays open for
		// another try.
		Screens.waitFor(() -> "webaccount already exists".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(register.isFinishing());

		type(register, R.id.edtRegisterAccount, "bea@example.com");
		register.findViewById(R.id.btnRegister).performClick();
		Screens.waitFor(register::isFinishing);
		assertEquals(register.getString(R.string.register_success), ShadowToast.getTextOfLatestToast());
		// Activities built separately are not linked, so the register result is delivered by hand;
		// the login screen then fills in the registered name.
		shadowOf(login).receiveResult(toRegister, shadowOf(register).getResultCode(), null);
		assertEquals("bea@example.com", ((TextView) login.findViewById(R.id.login_username)).getText().toString());

		// The new account logs in.
		Screens.logIn("bea@example.com", "secret");
	}

	@Test
	public void loginOpensMyCamerasAndKeepsTheSessionForLaterScreens() throws Exception {
		server.addUser("ann", "pw1 "); // the spaces of a password are kept
		MainActivity main = Screens.logIn("ann", "pw1 ");
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MyCameraFragment);
		assertEquals(main.getString(R.string.menu_my_camera), main.getTitle().toString());

		// The keys the other screens read (getConfig) and K3's address from the reply.
		PreferenceUtil prefs = PreferenceUtil.getInstance();
		assertEquals("ann", prefs.getString("USER_NAME"));
		assertEquals("pw1 ", prefs.getString("USER_PASSWORD"));
		// Only the lengths of the session token and secret are fixed; their values come from the
		// server.
		assertEquals(32, prefs.getString("TOKEN").length());
		assertEquals(32, prefs.getString("TOKEN_SECRET").length());
		// The K3 address must lie under the server address stored at login.
		assertTrue(prefs.getString("K3_URL").startsWith(prefs.getString("SERVER_URL")));
		// Started again, the app goes straight to the main screen.
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// A fresh welcome screen finds the stored session and starts the main screen directly.
		assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loginRefusesEmptyFieldsWrongPasswordUnknownAccountAndServerDown() throws Exception {
		server.addUser("ann", "pw1");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Each row holds a username, a password and the expected toast. A blank password counts as
		// empty, unlike the trailing space that the other test keeps.
		Object[][] tries = { { "ann", "  ", R.string.please_input_username_and_password },
				{ "ann", "pw2", R.string.password_is_invaild },
				{ "nobody", "pw1", R.string.webaccount_is_invaild },
				{ "ann", "pw1", R.string.fail_to_login } };
		for (Object[] attempt : tries) {
			// The server is stopped only before the last attempt, whose details are otherwise
			// correct, so the earlier rows get real refusals.
			if (attempt[2].equals(R.string.fail_to_login)) {
				server.stop();
			}
			// Reset so that waitForToast cannot match a toast left over from the previous attempt.
			ShadowToast.reset();
			type(login, R.id.login_username, (String) attempt[0]);
			type(login, R.id.login_password, (String) attempt[1]);
			login.findViewById(R.id.loginButton).performClick();
			Screens.waitForToast(login, (Integer) attempt[2]);
			assertFalse(login.isFinishing());
		}
		// No failed attempt may leave a session token behind.
		assertEquals(null, PreferenceUtil.getInstance().getString("TOKEN"));
	}

	@Test
	public void logoutClearsUserCamerasAndDatabaseThenShowsWelcome() throws Exception {
		server.addUser("ann", "pw1");
		server.addCamera("ann", "AAAAAAAAAAAAAAAAAAA1", "Hall", "Home", true, false);
		MainActivity main = Screens.logInAndSee("ann", "pw1", "Hall");
		Screens.menu(main, 6);
		// Cancel keeps the session.
		main.findViewById(R.id.btnLogout).performClick();
		Screens.answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(UserManager.getInstance().getUser().isLogin());
		main.findViewById(R.id.btnLogout).performClick();
		// Confirming clears every session key, the device list and the stored camera uids, and
		// finishes the main screen.
		Screens.confirm();

		for (String key : new String[] { "USER_NAME", "USER_PASSWORD", "TOKEN", "TOKEN_SECRET", "K3_URL" }) {
			assertEquals(key, null, PreferenceUtil.getInstance().getString(key));
		}
		assertTrue(AntsApplication.myDeviceList.isEmpty());
		assertTrue(Screens.storedUids().isEmpty());
		assertTrue(main.isFinishing());
		// The welcome screen is built from the intent that the logout started.
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertTrue(Screens.texts(welcome).contains(welcome.getString(R.string.welcome_try)));
		// The login screen still offers the last name.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The last name survives even though USER_NAME was cleared, so it is kept somewhere other
		// than that key.
		assertEquals("ann", ((TextView) login.findViewById(R.id.login_username)).getText().toString());
	}
}
