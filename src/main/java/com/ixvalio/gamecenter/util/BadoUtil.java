/*
 * Removes a global layout listener from a view's tree observer, choosing the method name that the
 * device's API level provides.
 */
package com.ixvalio.gamecenter.util;

import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

public class BadoUtil {
	
	@SuppressWarnings("deprecation")
	public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
		// SDK_INT above 15 means API 16 or later, where removeOnGlobalLayoutListener exists; older
		// devices only have the deprecated removeGlobalOnLayoutListener.
		if( Build.VERSION.SDK_INT > 15 ) {
			v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
		} else {
			v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
		}
	}
}
