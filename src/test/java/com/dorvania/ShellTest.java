/*
 * Covers the app shell: the welcome screen's Try path into the main screen as a guest, hiding Try
 * on request, switching pages from the side menu, and the guide. No test logs in, so menu pages
 * that need an account send the user to Welcome instead of showing a fragment. content reads
 * whichever fragment currently fills the content frame, which is how each page switch is checked.
 */
package com.dorvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.dorvania.camera.R;
import com.dorvania.fragment.BuyFragment;
import com.dorvania.fragment.MoreFragment;
import com.dorvania.fragment.PhotoManageFragment;
import com.dorvania.fragment.PublicCameraFragment;
import com.dorvania.fragment.VideoFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Start and shell: welcome, try as a guest, the side menu, the guide. */
public class ShellTest extends AppTest {

	@Test
	public void tryOpensPublicCamerasAsGuest() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertTrue(Screens.texts(welcome).contains(welcome.getString(R.string.welcome_try)));
		welcome.findViewById(R.id.btnWelcomeTry).performClick();
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// Welcome closes itself as it hands over to the main screen.
		assertTrue(welcome.isFinishing());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// A guest lands on Public cameras.
		assertTrue(content(main) instanceof PublicCameraFragment);
		assertEquals(main.getString(R.string.menu_public_camera), main.getTitle().toString());
	}

	@Test
	public void tryButtonHidesWhenAsked() {
		Intent intent = new Intent().putExtra("hideTryButton", true);
		WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
		// The hideTryButton extra removes Try from the visible texts.
		assertFalse(Screens.texts(activity).contains(activity.getString(R.string.welcome_try)));
	}

	@Test
	public void menuSwitchesContentAndSendsGuestToWelcome() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.toggle();
		ListView menu = (ListView) main.findViewById(android.R.id.list);
		// Rows in display order: My cameras, Photos, Videos, Events, Public cameras, Buy, More.
		Class<?>[] pages = { null, PhotoManageFragment.class, VideoFragment.class, null,
				PublicCameraFragment.class, BuyFragment.class, MoreFragment.class };
		// A null entry marks a row that must send the user to Welcome instead of replacing the
		// content.
		for (int row = 0; row < pages.length; row++) {
			menu.performItemClick(null, row, row);
			// Runs the fragment transaction before the frame is read.
			ShadowLooper.idleMainLooper();
			if (pages[row] == null) {
				// A guest who opens My cameras or Events is asked to log in, without Try.
				Intent intent = shadowOf(main).getNextStartedActivity();
				assertEquals(WelcomeActivity.class.getName(), intent.getComponent().getClassName());
				// That Welcome screen hides Try.
				assertTrue(intent.getBooleanExtra("hideTryButton", false));
			} else {
				assertEquals(pages[row], content(main).getClass());
			}
		}
	}

	@Test
	public void guideWalksItsPagesThenCloses() {
		Intent intent = new Intent().putExtra("is_introduce", true);
		WelcomeGuideActivity guide = Robolectric.buildActivity(WelcomeGuideActivity.class, intent).setup().get();
		// One text per guide page; each Next tap moves on one page.
		String[] pages = guide.getResources().getStringArray(R.array.guide_pages);
		for (int i = 0; i < pages.length; i++) {
			assertTrue(Screens.texts(guide).contains(pages[i]));
			guide.findViewById(R.id.btnGuideNext).performClick();
		}
		// Next on the last page finishes the guide.
		assertTrue(guide.isFinishing());
		// It just closes, without going on to the welcome screen.
		assertEquals(null, shadowOf(guide).getNextStartedActivity());
	}

	private static Fragment content(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}
}
