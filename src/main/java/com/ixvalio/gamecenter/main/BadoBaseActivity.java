/*
 * Base activity that detects when the whole app moves between foreground and background, and that
 * finishes itself on any "closeApp" broadcast. Each instance registers its receiver in onCreate
 * and removes it in onDestroy. The static isActive flag is shared with BadoBaseFragmentActivity.
 * onStop clears it when no app process is in the foreground, and the next onResume that finds it
 * cleared fires onEnterForeground and sets it again, so each transition fires once across all
 * screens. By default the listener broadcasts the stop and download crosswalk actions;
 * setOnAppListener replaces it.
 */
package com.ixvalio.gamecenter.main;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.ixvalio.gamecenter.util.LogUtils;

import java.util.List;

public abstract class BadoBaseActivity extends Activity {

	private CloseActivityReceiver mCloseReceiver;
	private OnAppListener mOnAppListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 注册广播接收器用于关闭当前Activity
		IntentFilter filter = new IntentFilter("closeApp");
		mCloseReceiver = new CloseActivityReceiver();
		registerReceiver(mCloseReceiver, filter);
		// Default listener; a subclass can swap it through setOnAppListener, and null turns both
		// callbacks off.
		mOnAppListener = new OnAppListener() {

			@Override
			public void onEnterForeground() {
				Intent intentStop = new Intent(
						"com.ixvalio.gamecenter.stop.crosswalk");
				sendBroadcast(intentStop);
			}

			@Override
			public void onEnterBackground() {
				Intent intentDownload = new Intent(
						"com.ixvalio.gamecenter.download.crosswalk");
				sendBroadcast(intentDownload);
			}

		};
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Only when no process of this app reports IMPORTANCE_FOREGROUND is the app treated as
		// backgrounded.
		if (!isAppOnForeground()) {
			LogUtils.d("demo", getClass().getName() + "---" + "onEnterBackground");
			if (mOnAppListener != null) {
				mOnAppListener.onEnterBackground();
			}
			BadoBaseActivity.isActive = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!isActive) {
			LogUtils.d("demo", getClass().getName() + "---" + "onEnterForeground");
			if (mOnAppListener != null) {
				mOnAppListener.onEnterForeground();
			}
			BadoBaseActivity.isActive = true;
		}
	}

	/**
	 * Starts true, so the first resume after launch does not fire onEnterForeground.
	 */
	public static boolean isActive = true;

	public void setOnAppListener(OnAppListener listener) {
		mOnAppListener = listener;
	}

	/**
	 * 监听当前APP在前台还是后台的接口
	 */
	public interface OnAppListener {
		public void onEnterForeground();

		public void onEnterBackground();
	}

	/**
	 * 判断当前app的进程是否处于前台
	 */
	public boolean isAppOnForeground() {
		ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();

		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		boolean result = false;
		if (appProcesses != null) {
			for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
				// The main process and a ":game" process of the same package both count, so either
				// one in the foreground keeps the app foregrounded; a null process list yields
				// false.
				if (appProcess.processName.equals(packageName) || appProcess.processName.equals(packageName + ":game")) {
					if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * 接收关闭广播，关闭当前Activity
	 */
	class CloseActivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mCloseReceiver != null) {
			unregisterReceiver(mCloseReceiver);
		}
	}
}
