/*
 * Classifies the device's active network as none, Wi-Fi or mobile through ConnectivityManager. It
 * also maps that class to a readable status line.
 */
package com.torderio.android.core.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	public static final int TYPE_NOT_CONNECTED = 0;
	private static final int TYPE_WIFI = 1;
	private static final int TYPE_MOBILE = 2;

	/**
	 * TYPE_NOT_CONNECTED, or which kind of network the device is connected to.
	 */
	@SuppressWarnings("deprecation")
	public static int getConnectivityStatus(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
		// No active network, or one that is not yet connected, counts as not connected.
		if (activeNetwork == null || !activeNetwork.isConnected())
			return TYPE_NOT_CONNECTED;
		if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
			return TYPE_WIFI;
		// Every connected type other than Wi-Fi, Ethernet included, is reported as TYPE_MOBILE.
		return TYPE_MOBILE;
	}

	/**
	 * Queries the network anew on each call, so the text follows the current state; only
	 * TYPE_NOT_CONNECTED is public for callers to compare with.
	 */
	public static String getConnectivityStatusString(Context context) {
		int status = getConnectivityStatus(context);
		if (status == TYPE_WIFI)
			return "Wifi enabled";
		if (status == TYPE_MOBILE)
			return "Mobile data enabled";
		return "Not connected to Internet";
	}
}
