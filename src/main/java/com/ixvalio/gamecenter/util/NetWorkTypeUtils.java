/*
 * Each call reads the active network from ConnectivityManager afresh. getNetType folds it into 0,
 * 1 or 2, isWifi builds on that code, and isNetAvailable checks the same connected state directly.
 */
package com.ixvalio.gamecenter.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state: whether a connection is up and which kind it is.
 */
public class NetWorkTypeUtils {

	private static NetworkInfo getActiveInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service is treated like no active network, so callers see "not connected".
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isNetAvailable(Context context) {
		NetworkInfo info = getActiveInfo(context);
		return info != null && info.isConnected();
	}

	/**
	 * 1 for wifi, 2 for any other connection, 0 for none.
	 */
	public static int getNetType(Context context) {
		NetworkInfo info = getActiveInfo(context);
		if (info == null || !info.isConnected()) {
			return 0;
		}
		// Mobile, ethernet or any other non-wifi type returns 2.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}

	public static boolean isWifi(Context context) {
		return getNetType(context) == 1;
	}
}
