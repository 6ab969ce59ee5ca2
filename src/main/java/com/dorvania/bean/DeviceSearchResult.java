/*
 * Carries one found camera UID to the add screens and is Serializable so it can travel in an
 * Intent.
 */
package com.dorvania.bean;

import java.io.Serializable;

/**
 * A camera UID found by scanning its code or searching the LAN, handed to the add screens.
 */
public class DeviceSearchResult implements Serializable {

	private static final long serialVersionUID = 1L;

	public String UID;
}
