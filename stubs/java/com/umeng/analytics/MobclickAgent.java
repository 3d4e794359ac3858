// Stand-in for the umeng analytics SDK (not served by any registry here): the app reports
// screen and page visits through it; with no analytics service to report to, each call does nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onPageStart(String pageName) {
    }

    public static void onPageEnd(String pageName) {
    }
}
