/*
 * Turns Wi-Fi on or off, scans, and manages stored networks through the system WifiManager. Stored
 * and reported SSIDs carry surrounding quotes, so quote normalises every name before it is
 * compared. Joining a network first removes any stored entry of the same name, then adds it,
 * enables it and reconnects.
 */
package com.dorvania.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps WifiManager for the camera Wi-Fi setup: scan, join the camera's open access point, leave it.
 */
public class WifiAdmin {

	private WifiManager mWifiManager;

	public WifiAdmin(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * @return the SSID of the current connection as WifiInfo gives it (in quotes), or "" when there is none
	 */
	public String getSSID() {
		WifiInfo info = mWifiManager.getConnectionInfo();
		if (info == null || info.getSSID() == null) {
			return "";
		}
		return info.getSSID();
	}

	public void openWifi() {
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
		}
	}

	public void closeWifi() {
		if (mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(false);
		}
	}

	public void startScan() {
		mWifiManager.startScan();
	}

	/**
	 * @return the results of the last scan, never null
	 */
	public List<ScanResult> getWifiList() {
		List<ScanResult> results = mWifiManager.getScanResults();
		// Callers can iterate the result without a null check.
		return results == null ? new ArrayList<ScanResult>() : results;
	}

	/**
	 * @return a configuration for the open (no password) network ssid
	 */
	public WifiConfiguration createWifiInfo(String ssid) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = quote(ssid);
		// KeyMgmt.NONE marks the network as open, so no key is set.
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		return config;
	}

	/**
	 * Adds the network, replacing a stored one with the same SSID, and connects to it.
	 *
	 * @return whether the network was enabled
	 */
	public boolean addAndEnableNetwork(WifiConfiguration config) {
		// Removing first keeps a single stored entry per SSID instead of adding a second one.
		removeConfigured(config.SSID);
		int netId = mWifiManager.addNetwork(config);
		// addNetwork returns a negative id when the system refuses the configuration, and nothing
		// is enabled then.
		if (netId < 0) {
			return false;
		}
		// The true argument asks the system to disable the other networks so that this one is
		// joined.
		boolean enabled = mWifiManager.enableNetwork(netId, true);
		mWifiManager.reconnect();
		return enabled;
	}

	/**
	 * Disconnects from and forgets the network ssid (given with or without quotes).
	 */
	public void disableAndRemoveWifi(String ssid) {
		if (ssid == null) {
			return;
		}
		removeConfigured(quote(ssid));
	}

	private void removeConfigured(String quotedSsid) {
		List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
		if (configs == null) {
			return;
		}
		for (WifiConfiguration existing : configs) {
			// Every stored entry with the name is disabled and removed, so duplicates go too.
			if (quotedSsid.equals(existing.SSID)) {
				mWifiManager.disableNetwork(existing.networkId);
				mWifiManager.removeNetwork(existing.networkId);
			}
		}
		mWifiManager.saveConfiguration();
	}

	private static String quote(String ssid) {
		// The length > 1 test keeps a lone quote character from counting as already quoted. For
		// example, cam becomes "cam", while "cam" is returned as it is.
		if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			return ssid;
		}
		return "\"" + ssid + "\"";
	}
}
