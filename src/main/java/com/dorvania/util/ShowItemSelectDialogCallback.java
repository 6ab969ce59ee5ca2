/*
 * One method, so a lambda can take the chosen item's index.
 */
package com.dorvania.util;

/**
 * Answer of an item list dialog shown by ActivityHelper: the index of the chosen item.
 */
public interface ShowItemSelectDialogCallback {
	void callback(int which);
}
