/*
 * One method, so a lambda can take the dialog's yes/no answer.
 */
package com.dorvania.util;

/**
 * Answer of a dialog shown by ActivityHelper: true for the positive button, false for the negative one.
 */
public interface ShowDialogCallback {
	void callback(boolean returnValue);
}
