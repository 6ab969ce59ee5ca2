package com.dorvania.base;

import android.content.Context;

import com.dorvania.http.K3HttpClient;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Image downloader of the app. Besides the usual schemes (http, file://, drawable:// ...) it loads
 * "k3uid://UID": the newest picture that camera stored in K3, whose address K3HttpClient gives.
 */
public class AntsImageDownloader extends BaseImageDownloader {

	/** Scheme of a camera's newest K3 picture: SCHEME_K3UID + UID. */
	public static final String SCHEME_K3UID = "k3uid://";

	public AntsImageDownloader(Context context) {
		super(context);
	}

	@Override
	protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
		if (imageUri != null && imageUri.startsWith(SCHEME_K3UID)) {
			String uid = imageUri.substring(SCHEME_K3UID.length());
			// a network call: UIL runs downloaders on its own threads
			String url = K3HttpClient.getInstance().getPictrueUrl(uid);
			// A missing address becomes an IOException, so the image loader reports a failed load
			// instead of requesting an empty URL.
			if (url == null || url.length() == 0) {
				throw new IOException("No K3 picture for " + uid);
			}
			return getStreamFromNetwork(url, extra);
		}
		// A URI with an unknown scheme keeps the base class's behaviour.
		return super.getStreamFromOtherSource(imageUri, extra);
	}
}
