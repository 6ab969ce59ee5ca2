/*
 * Holds the bound video account's access token, its user name and the time it runs out.
 * setExpiresIn turns a reply's lifetime into an absolute time, isValid checks both the token and
 * that time, and clear unbinds the account.
 */
package com.dorvania.oauth;

import java.io.Serializable;

/**
 * The video-sharing account bound in SnsBindActivity: its access token and when it runs out.
 * UserManager keeps one.
 */
public class YoukuToken implements Serializable {

	private static final long serialVersionUID = 1L;

	private String accessToken;
	private String userName;
	/** Epoch ms when the access token runs out; 0 = not known (taken as not running out). */
	private long expiresAt;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * @param expiresIn seconds from now, as token replies give it; 0 = not known
	 */
	public void setExpiresIn(long expiresIn) {
		// Seconds become an epoch time, e.g. 3600 gives now plus 3,600,000 ms. Zero or a negative
		// value stores 0, which isValid treats as never running out.
		this.expiresAt = expiresIn > 0 ? System.currentTimeMillis() + expiresIn * 1000 : 0;
	}

	/**
	 * @return whether an access token is held and has not run out
	 */
	public boolean isValid() {
		return accessToken != null && accessToken.length() > 0
				&& (expiresAt == 0 || System.currentTimeMillis() < expiresAt);
	}

	/** Unbinds the account. */
	public void clear() {
		accessToken = null;
		userName = null;
		expiresAt = 0;
	}
}
