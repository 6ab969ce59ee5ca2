package com.dorvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** Public cameras: the list (online first, K3 thumbnails) and the newest recording. */
public class PublicCamerasTest extends AppTest {

	@Test
	public void listShowsOnlineFirstWithThumbnailsFromK3() throws Exception {
		String beach = "PUBBEACH000000000001", harbour = "PUBHARBOUR0000000001";
		server.addUser("ann@example.com", "pw1");
		server.addUser("bob@example.com", "pw2");
		server.addCamera("bob@example.com", beach, "Beach", "Coast", false, true);
		server.addCamera("bob@example.com", harbour, "Harbour", "Port", true, true);
		server.addCamera("bob@example.com", "PRIVATE0000000000001", "Kitchen", "Home", true, false);
		server.addK3File(harbour, "picture", 1000000L, png(7, 5));

		MainActivity main = logIn("ann@example.com", "pw1");
		main.toggle();
		((ListView) main.findViewById(android.R.id.list)).performItemClick(null, 4, 4);
		Screens.waitFor(() -> Screens.texts(main).contains("Beach"));
		List<String> texts = Screens.texts(main);
		// Online first; the private camera is not listed.
		assertEquals(Arrays.asList("Harbour", "Online", "Beach", "Offline", "Public cameras"),
				texts.subList(texts.indexOf("Harbour"), texts.size()));

		// Harbour's thumbnail is its newest picture in K3 (7 x 5 pixels).

		ListView list = (ListView) main.findViewById(R.id.list);
		Screens.waitFor(() -> {
			Drawable d = ((ImageView) list.getChildAt(1).findViewById(R.id.cameraListItemThumbnail)).getDrawable();
			return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 7;
		});
	}

	@Test
	public void tapPlaysTheNewestRecording() throws Exception {
		String beach = "PUBBEACH000000000002", harbour = "PUBHARBOUR0000000002";
		server.addUser("bob@example.com", "pw2");
		server.addCamera("bob@example.com", beach, "Beach", "Coast", false, true);
		server.addCamera("bob@example.com", harbour, "Harbour", "Port", true, true);
		server.addK3File(harbour, "video", 1000000L, new byte[] { 1 });
		String newest = server.addK3File(harbour, "video", 2000000L, new byte[] { 2 });
		server.addK3File(harbour, "picture", 3000000L, png(7, 5));

		// A guest: Try on the welcome screen opens Public cameras.
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		welcome.findViewById(R.id.btnWelcomeTry).performClick();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
		Screens.waitFor(() -> Screens.texts(main).contains("Beach"));

		K3PlayBackPlayerActivity player = tap(main, 1);
		assertEquals("Harbour", player.getTitle().toString());
		VideoView video = (VideoView) player.findViewById(R.id.videoView);
		Screens.waitFor(() -> shadowOf(video).getVideoURIString() != null);
		assertTrue(shadowOf(video).getVideoURIString().contains(java.net.URLEncoder.encode(newest, "UTF-8")));

		// A camera with no recording says so.
		K3PlayBackPlayerActivity none = tap(main, 2);
		Screens.waitFor(() -> none.findViewById(R.id.tvPlayMessage).getVisibility() == View.VISIBLE);
		assertTrue(Screens.texts(none).contains(none.getString(R.string.no_recording)));
	}

	/** Taps a row of the list, answers OK to the not-on-Wi-Fi prompt and opens the player it starts. */
	static K3PlayBackPlayerActivity tap(MainActivity main, int row) {
		ListView list = (ListView) main.findViewById(R.id.list);
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.not_in_wifi), shadowOf(prompt).getMessage().toString());
		CameraSharingTest.confirm();
		Intent play = shadowOf(main).getNextStartedActivity();
		assertTrue(play.getBooleanExtra("onlyShowPublic", false));
		return Robolectric.buildActivity(K3PlayBackPlayerActivity.class, play).setup().get();
	}

	static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}
}
