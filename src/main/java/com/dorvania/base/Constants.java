package com.dorvania.base;

/**
 * App-wide constants.
 */
public class Constants {

	/** Posted on AntsApplication.bus after a successful login. */
	public static final String MESSAGE_USER_LOGIN = "MESSAGE_USER_LOGIN";
}
