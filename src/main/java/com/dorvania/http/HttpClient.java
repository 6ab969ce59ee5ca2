/*
 * Builds requests to the web service under the base address and sends them through one
 * AsyncHttpClient, with replies going to the caller's handler. Register and login send account and
 * password unsigned. Every other call goes through signed(), which puts the request time and the
 * token first, appends the call's name/value pairs in order, signs that map with getHmac and sends
 * it as GET or POST. The token pair must be given to the constructor before any signed call is
 * made.
 */
package com.dorvania.http;

import android.text.TextUtils;
import android.util.Log;

import com.dorvania.AntsApplication;
import com.dorvania.base.AntsImageDownloader;
import com.dorvania.camera.R;
import com.dorvania.util.DateUtil;
import com.dorvania.util.Encryption;
import com.dorvania.util.PreferenceUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Client of the vendor web service: account, cameras, sharing and public cameras.
 * Calls made with a token are signed: the parameters, "time" and "token" first, are joined in
 * order as "k1=v1&k2=v2" and signed with HMAC-SHA1 under the key token&tokenSecret ("hmac").
 */
public class HttpClient {
	protected AsyncHttpClient client;
	/**
	 * Used both as a signed parameter and as the first half of the HMAC key.
	 */
	protected String token;
	protected String tokenSecret;

	public HttpClient() {
		client = new AsyncHttpClient();
	}

	public HttpClient(String token, String tokenSecret) {
		this();
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	/**
	 * The service address: the setting SERVER_URL, else the resource server_url.
	 */
	public static String getBaseUrl() {
		String url = PreferenceUtil.getInstance().getString("SERVER_URL");
		if (TextUtils.isEmpty(url)) {
			url = AntsApplication.context.getString(R.string.server_url);
		}
		// Only one trailing slash is removed, so that a setting ending in "/" plus a path such as
		// "/v1/user/login" gives a single slash between them.
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	protected String getAbsoluteUrl(String path) {
		return getBaseUrl() + path;
	}

	/**
	 * Signs the parameters in their order. Null values are left out, as RequestParams drops them.
	 */
	protected String getHmac(LinkedHashMap<String, String> params, String key) {
		StringBuilder summary = new StringBuilder();
		// Pairs are joined in insertion order, e.g. time=T&token=K&account=A; changing the order
		// of the pairs in a call changes the signature.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (entry.getValue() == null)
				continue;
			if (summary.length() > 0)
				summary.append('&');
			summary.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return Encryption.EnResult(summary.toString(), key);
	}

	/** Logs the address only: the parameters carry the password and token. */
	protected void showUrl(RequestParams params, String baseUrl) {
		if (AntsApplication.DEBUG) {
			Log.d("url", getAbsoluteUrl(baseUrl));
		}
	}

	/**
	 * Sends a signed request; pairs are name, value, name, value...
	 */
	private void signed(boolean post, String path, AsyncHttpResponseHandler handler, String... pairs) {
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		// time and token go in first so they lead the signed text; a later pair with the same name
		// replaces the value but keeps that first position.
		map.put("time", DateUtil.formatToNormalStyleV2(new Date().getTime()));
		map.put("token", token);
		// Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException on
		// the last name.
		for (int i = 0; i < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1]);
		}
		RequestParams params = new RequestParams(map);
		// hmac goes into the request parameters only, not into the map, so it is never part of the
		// text it signs.
		params.put("hmac", getHmac(map, token + "&" + tokenSecret));
		if (post) {
			client.post(getAbsoluteUrl(path), params, handler);
		} else {
			client.get(getAbsoluteUrl(path), params, handler);
		}
		// Logging happens after the request is handed to the client and only prints the path under
		// the base address.
		showUrl(params, path);
	}

	/** Creates an account; the reply's result says "successful" or why not. */
	public void registerUser(String user, String pwd, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("account", user);
		params.put("password", pwd);
		client.post(getAbsoluteUrl("/v1/user/register"), params, handler);
	}

	public void loginUser(String user, String pwd, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("account", user);
		params.put("password", pwd);
		client.post(getAbsoluteUrl("/v1/user/login"), params, handler);
		showUrl(params, "/v1/user/login");
	}

	public void renewToken(String user, AsyncHttpResponseHandler handler) {
		signed(true, "/v1/user/renew_token", handler, "account", user);
	}

	public void addDevice(String user, String pwd, String uid, String name, String location, AsyncHttpResponseHandler handler) {
		signed(true, "/v1/device/add", handler, "account", user, "password", pwd, "uid", uid, "name", name, "location", location);
	}

	public void updateDevice(String user, String pwd, String uid, String name, String location, AsyncHttpResponseHandler handler) {
		signed(true, "/v1/device/update", handler, "account", user, "password", pwd, "uid", uid, "name", name, "location", location);
	}

	public void removeDevice(String user, String pwd, String uid, AsyncHttpResponseHandler handler) {
		signed(true, "/v1/device/remove", handler, "account", user, "password", pwd, "uid", uid);
	}

	/** The friend drops a camera shared with him; shareUser is its owner. */
	public void removeShareDevice(String user, String pwd, String shareUser, String uid, AsyncHttpResponseHandler handler) {
		signed(true, "/v1/share/remove", handler, "account", user, "password", pwd, "share_account", shareUser, "uid", uid);
	}

	public void shareToDeviceToFriend(String user, String pwd, String uid, String shareUser, String message, AsyncHttpResponseHandler handler) {
		signed(true, "/v1/share/add", handler, "account", user, "password", pwd, "uid", uid, "share_account", shareUser, "message", message);
	}

	public void addPublicDevice(String user, String pwd, String uid, AsyncHttpResponseHandler handler) {
		signed(true, "/v1/device/public/add", handler, "account", user, "password", pwd, "uid", uid);
	}

	public void removePublicDevice(String user, String pwd, String uid, AsyncHttpResponseHandler handler) {
		signed(true, "/v1/device/public/remove", handler, "account", user, "password", pwd, "uid", uid);
	}

	public void getShareUserFromDevice(String user, String pwd, String uid, AsyncHttpResponseHandler handler) {
		signed(false, "/v1/share/users", handler, "account", user, "password", pwd, "uid", uid);
	}

	/** The owner stops sharing his camera with shareUser. */
	public void removeShareDeviceByOwner(String user, String pwd, String shareUser, String uid, AsyncHttpResponseHandler handler) {
		signed(true, "/v1/share/cancel", handler, "account", user, "password", pwd, "share_account", shareUser, "uid", uid);
	}

	public void getMyDeviceList(String user, AsyncHttpResponseHandler handler) {
		signed(false, "/v1/device/list", handler, "account", user);
	}

	public void getSharedDeviceList(String user, String pwd, AsyncHttpResponseHandler handler) {
		signed(false, "/v1/share/list", handler, "account", user, "password", pwd);
	}

	/**
	 * Image URI of the newest picture the camera stored in K3; AntsImageDownloader resolves it.
	 */
	public static String getK3UidImageUrl(String uid) {
		// The scheme prefix followed directly by the UID, with no separator added.
		return AntsImageDownloader.SCHEME_K3UID + uid;
	}
}
