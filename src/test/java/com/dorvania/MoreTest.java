/*
 * Covers the More screen, reached through menu entry 6. Recommending the app writes the launcher
 * icon to external storage, then offers a share dialog whose first item succeeds. Checking for an
 * update shows a toast that there is none.
 */
package com.dorvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;

import com.dorvania.camera.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** More: recommend the app to a friend, check for an app update. */
public class MoreTest extends AppTest {

	@Test
	public void recommendToAFriendSharesTheAppWithItsIcon() throws Exception {
		// The icon is written under external storage, so storage must be mounted first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity main = openFromMenu(6);
		main.findViewById(R.id.rlAppRecommendToUser).performClick();
		// the share dialog follows the progress dialog (an AlertDialog too) once the icon is written
		Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		File icon = new File(Environment.getExternalStorageDirectory(), ".ants/home/temp/logo.jpg");
		// The shared icon must be a decodable image under `.ants/home/temp`.
		assertNotNull(BitmapFactory.decodeFile(icon.getPath()));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		assertEquals(main.getString(R.string.op_success), ShadowToast.getTextOfLatestToast());
		// The launcher icon, written out for the share, can still be drawn.
		assertFalse(((BitmapDrawable) main.getResources().getDrawable(R.drawable.ic_launcher)).getBitmap().isRecycled());
	}

	@Test
	public void updateCheckSaysThereIsNone() {
		MainActivity main = openFromMenu(6);
		main.findViewById(R.id.rlAppUpgrade).performClick();
		// The toast text is compared as a literal rather than a string resource.
		assertEquals("没有更新", ShadowToast.getTextOfLatestToast());
	}
}
