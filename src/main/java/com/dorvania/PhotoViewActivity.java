/*
 * Decodes the file named by the "uri" extra and shows it full screen without an action bar. A
 * missing extra or an undecodable file shows a message and closes the screen at once.
 */
package com.dorvania;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dorvania.base.BaseActionBarActivity;
import com.dorvania.camera.R;

/**
 * One snapshot over the whole screen. Extra "uri": a file:// URI. A tap closes it.
 */
public class PhotoViewActivity extends BaseActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window flag and the hidden action bar are set before the content view is created.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getSupportActionBar().hide();
		setContentView(R.layout.photo_view);
		ImageView imageView = (ImageView) findViewById(R.id.ivPhoto);
		String uri = getIntent().getStringExtra("uri");
		Bitmap bitmap = uri == null ? null : BitmapFactory.decodeFile(Uri.parse(uri).getPath());
		if (bitmap == null) {
			getHelper().showMessage(R.string.no_photo);
			finish();
			return;
		}
		imageView.setImageBitmap(bitmap);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
