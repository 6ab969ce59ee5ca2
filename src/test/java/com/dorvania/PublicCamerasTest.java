/*
 * Checks the public camera list and the guest player against the test server. seed registers two
 * public cameras of another user, one offline and one online, and gives each a K3 picture; the PNG
 * widths, 9 and 7, let a thumbnail be identified from its bitmap width alone. The suffix n gives
 * each test its own UIDs. tap walks from a list row through the not-on-Wi-Fi prompt to the player
 * activity that the row starts.
 */
package com.dorvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import com.dorvania.camera.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** Public cameras: the list (online first, K3 thumbnails) and the newest recording. */
public class PublicCamerasTest extends AppTest {

	/** Bob's public cameras Beach (offline, a 9 x 5 picture in K3) and Harbour (online, a 7 x 5 picture). */
	private void seed(String n) throws Exception {
		server.addUser("bob", "pw2");
		server.addCamera("bob", "PUBBEACH00000000000" + n, "Beach", "Coast", false, true);
		server.addCamera("bob", "PUBHARBOUR000000000" + n, "Harbour", "Port", true, true);
		// Both pictures carry the same time, 3000000; only their widths differ.
		server.addK3File("PUBBEACH00000000000" + n, "picture", 3000000L, png(9));
		server.addK3File("PUBHARBOUR000000000" + n, "picture", 3000000L, png(7));
	}

	private static byte[] png(int width) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An RGB image 5 pixels high, encoded as PNG in memory.
		ImageIO.write(new BufferedImage(width, 5, BufferedImage.TYPE_INT_RGB), "png", png);
		return png.toByteArray();
	}

	@Test
	public void listShowsOnlineFirstWithThumbnailsFromK3() throws Exception {
		seed("1");
		server.addUser("ann", "pw1");
		// Another user logs in, so these cameras can only appear as public cameras.
		MainActivity main = Screens.logIn("ann", "pw1");
		Screens.menu(main, 4);
		Screens.waitFor(() -> Screens.texts(main).contains("Beach"));
		// The online camera comes first even though it was added second, each followed by its
		// status.
		assertEquals(Arrays.asList("Harbour", "Online", "Beach", "Offline", "Public cameras"), Screens.textsFrom(main, "Harbour"));
		// Each thumbnail is that camera's newest picture in K3; both loads are answered before the test ends.
		ListView list = (ListView) main.findViewById(R.id.list);
		// thumbnailWidth returns 0 until a bitmap arrives, so this keeps polling until both loads
		// have answered.
		Screens.waitFor(() -> thumbnailWidth(list, 1) == 7 && thumbnailWidth(list, 2) == 9);
	}

	private static int thumbnailWidth(ListView list, int row) {
		Drawable d = ((ImageView) list.getChildAt(row).findViewById(R.id.cameraListItemThumbnail)).getDrawable();
		// A placeholder that is not a bitmap counts as no thumbnail.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : 0;
	}

	@Test
	public void tapPlaysTheNewestRecordingForAGuest() throws Exception {
		seed("2");
		// Of two videos, the one at 2000000 is newest; the name the server returns for it must
		// appear URL-encoded in the player's URI.
		server.addK3File("PUBHARBOUR0000000002", "video", 1000000L, new byte[] { 1 });
		String newest = server.addK3File("PUBHARBOUR0000000002", "video", 2000000L, new byte[] { 2 });
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Try opens the main screen as a guest, with no login.
		welcome.findViewById(R.id.btnWelcomeTry).performClick();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
		Screens.waitFor(() -> Screens.texts(main).contains("Beach"));

		K3PlayBackPlayerActivity player = tap(main, 1);
		assertEquals("Harbour", player.getTitle().toString());
		VideoView video = (VideoView) player.findViewById(R.id.videoView);
		Screens.waitFor(() -> shadowOf(video).getVideoURIString() != null);
		assertTrue(shadowOf(video).getVideoURIString().contains(URLEncoder.encode(newest, "UTF-8")));
		// A camera with no recording says so.
		K3PlayBackPlayerActivity none = tap(main, 2);
		// Row 2 is Beach, which has a picture but no video.
		Screens.waitFor(() -> none.findViewById(R.id.tvPlayMessage).getVisibility() == View.VISIBLE);
		assertTrue(Screens.texts(none).contains(none.getString(R.string.no_recording)));
	}

	/** Taps a row, answers OK to the not-on-Wi-Fi prompt and opens the player it starts. */
	private static K3PlayBackPlayerActivity tap(MainActivity main, int row) {
		ListView list = (ListView) main.findViewById(R.id.list);
		// Passes the real row view and its id, as a user's tap would.
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		assertEquals(main.getString(R.string.not_in_wifi), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Screens.confirm();
		Intent play = shadowOf(main).getNextStartedActivity();
		// The player is asked to show only public data.
		assertTrue(play.getBooleanExtra("onlyShowPublic", false));
		return Robolectric.buildActivity(K3PlayBackPlayerActivity.class, play).setup().get();
	}
}
