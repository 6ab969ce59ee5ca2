package com.dorvania.oauth;

import java.io.Serializable;

/**
 * The video-sharing account bound in SnsBindActivity: its access token and when it runs out.
 * UserManager keeps one.
 */
public class YoukuToken implements Serializable {

	private static final long serialVersionUID = 1L;

	private String accessToken;
	private String refreshToken;
	private String userName;
	/** Epoch ms when the access token runs out; 0 = not known (taken as not running out). */
	private long expiresAt;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public long getExpiresAt() {
		return expiresAt;
	}

	public void setExpiresAt(long expiresAt) {
		this.expiresAt = expiresAt;
	}

	/**
	 * @param expiresIn seconds from now, as token replies give it
	 */
	public void setExpiresIn(long expiresIn) {
		this.expiresAt = System.currentTimeMillis() + expiresIn * 1000;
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
		refreshToken = null;
		userName = null;
		expiresAt = 0;
	}
}
