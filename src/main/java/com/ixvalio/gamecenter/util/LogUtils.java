/*
 * Passes debug messages straight to the Android log under the caller's tag.
 */
package com.ixvalio.gamecenter.util;

import android.util.Log;

/**
 * Debug logging through android.util.Log.
 */
public class LogUtils {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
