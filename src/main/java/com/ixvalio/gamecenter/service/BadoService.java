/*
 * Runs in the background for the app and reacts to broadcasts. onCreate registers two receivers.
 * GameReceiver is limited to senders holding BROADCAST_PERMISSION and dispatches game download,
 * challenge send and close, crosswalk download and stop, and "toast" actions. InstallReceiver
 * watches package additions and removals. Network work goes to ServerData.executorService or to an
 * AsyncTask, and results come back as toasts, a token-failure handler, or the
 * BROADCAST_FINISH_CHALLENGE broadcast. When a package is installed, checkApp looks it up in the
 * cached "moreApp" list and reports its appId to the server. Both receivers are unregistered in
 * onDestroy.
 */
package com.ixvalio.gamecenter.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.app.BadoApplication;
import com.ixvalio.gamecenter.challenge.ChallengeMSGGetter;
import com.ixvalio.gamecenter.data.ServerData;
import com.ixvalio.gamecenter.download.DownLoadUtil;
import com.ixvalio.gamecenter.download.Download;
import com.ixvalio.gamecenter.util.ACache;
import com.ixvalio.gamecenter.util.GameAssist;
import com.ixvalio.gamecenter.util.LogUtils;
import com.ixvalio.gamecenter.util.NetWorkTypeUtils;
import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.ixvalio.gamecenter.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BadoService extends Service {

	public static final String BROADCAST_UPDATE_USERINFO = "com.ixvalio.gamecenter.updateuserinfo";
	public static final String BROADCAST_INSTALL_APP = "android.intent.action.PACKAGE_ADDED";
	public static final String BROADCAST_UNINSTALL_APP = "android.intent.action.PACKAGE_REMOVED";
	public static final String BROADCAST_GAMEDOWNLOAD = "com.ixvalio.gamecenter.gameload";
	public static final String BROADCAST_FINISH_CHALLENGE = "com.ixvalio.gamecenter.finishchallenge";
	public static final String BROADCAST_SEND_CHALLENGE = "com.ixvalio.gamecenter.gamesendchallenge";
	public static final String BROADCAST_CLOSE_CHALLENGE = "com.ixvalio.gamecenter.gameclosechallenge";

	/** 下载 */
	public static final String BROADCAST_DOWNLOAD_CROSSWALK = "com.ixvalio.gamecenter.download.crosswalk";
	public static final String BROADCAST_STOP_CROSSWALK = "com.ixvalio.gamecenter.stop.crosswalk";
	/** 只收本应用（及同签名应用）发出的广播：游戏界面在":game"进程中，也持有此权限 */
	public static final String BROADCAST_PERMISSION = "com.ixvalio.gamecenter.permission.BROADCAST";

	private GameReceiver mGameReceiver;
	private InstallReceiver mInstallReceiver;
	/**
	 * Assigned in onCreate after the receivers are registered. This still works because both
	 * onCreate and onReceive run on the main thread, so no broadcast is handled before the
	 * assignment.
	 */
	private static ToastHandler handler;
	/**
	 * Created on the first crosswalk download request and then reused, so a stop broadcast pauses
	 * the same instance that a later download broadcast calls start() on again.
	 */
	private DownLoadUtil mDownloadUtil;

	@Override
	public void onCreate() {
		super.onCreate();

		IntentFilter gameFilter = new IntentFilter(BROADCAST_GAMEDOWNLOAD);
		gameFilter.addAction(BROADCAST_SEND_CHALLENGE);
		gameFilter.addAction(BROADCAST_CLOSE_CHALLENGE);
		gameFilter.addAction(BROADCAST_DOWNLOAD_CROSSWALK);
		gameFilter.addAction(BROADCAST_STOP_CROSSWALK);
		gameFilter.addAction("toast");
		IntentFilter installFilter = new IntentFilter();
		installFilter.addAction(BROADCAST_INSTALL_APP);
		installFilter.addAction(BROADCAST_UNINSTALL_APP);
		// Package add and remove broadcasts carry a "package:" data URI; without this scheme the
		// filter matches none of them.
		installFilter.addDataScheme("package");
		mGameReceiver = new GameReceiver();
		mInstallReceiver = new InstallReceiver();
		// The permission argument lets the system deliver only broadcasts from senders holding
		// BROADCAST_PERMISSION. The null scheduler makes onReceive run on the main thread.
		registerReceiver(mGameReceiver, gameFilter, BROADCAST_PERMISSION, null);
		registerReceiver(mInstallReceiver, installFilter);

		handler = new ToastHandler();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mGameReceiver != null) {
			unregisterReceiver(mGameReceiver);
		}
		if (mInstallReceiver != null) {
			unregisterReceiver(mInstallReceiver);
		}
	}

	private class GameReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			switch (action) {
			case "toast":
				String errorMsg = intent.getStringExtra("errorMsg");
				handler.sendMessage(handler.obtainMessage(1, errorMsg));
				break;
			case BROADCAST_GAMEDOWNLOAD:
				// A gid of 0 is treated as missing and nothing is requested; a missing version
				// defaults to 1.
				int gid = intent.getIntExtra("gid", 0);
				int ver = intent.getIntExtra("version", 1);
				if (gid != 0) {
					gameload(gid, ver);
				}
				break;
			case BROADCAST_SEND_CHALLENGE:
				gid = intent.getIntExtra("gid", 0);
				// A missing score is passed on as -1.
				int score = intent.getIntExtra("gameScore", -1);
				String words = intent.getStringExtra("challengeWords");
				String coins = intent.getStringExtra("challengeCoins");
				ChallengeMSGGetter.generateChallenge(
						PreferencesUtil.getInstance().getUID(), gid, score, 0,
						0, 0, words, coins, null);
				break;
			case BROADCAST_CLOSE_CHALLENGE:
				String uid = String.valueOf(PreferencesUtil.getInstance()
						.getUID());
				// A missing tid becomes "0"; both values are converted to strings because
				// CloseChallengeTask takes String parameters.
				String tid = String.valueOf(intent.getIntExtra("tid", 0));
				CloseChallengeTask task = new CloseChallengeTask();
				task.execute(uid, tid);
				break;
			case BROADCAST_STOP_CROSSWALK:
				if (mDownloadUtil != null) {
					mDownloadUtil.pause();
				}
				break;

			case BROADCAST_DOWNLOAD_CROSSWALK:
				String url = PreferencesUtil.getInstance().getCrosswalkUrl();
				// The download starts only on Wi-Fi, with crosswalk enabled, and when the zip has
				// not already downloaded successfully; otherwise the broadcast is ignored.
				if (NetWorkTypeUtils.isWifi(getApplicationContext())
						&& PreferencesUtil.getInstance().getCrosswalkEnable()
						&& !PreferencesUtil.getInstance()
								.getCrosswalkZipDownloadSuccess()) {
					if (mDownloadUtil == null) {
						mDownloadUtil = new DownLoadUtil(2, Util.getBaseDirPath(),
								"libxwalkcore.zip", url,
								getApplicationContext());
						mDownloadUtil
								.setOnDownloadListener(new DownLoadUtil.OnDownloadListener() {

									@Override
									public void downloadStart(int length) {
										LogUtils.d("demo", "开始下载..");
									}

									@Override
									public void downloadProgress(int current) {
										LogUtils.d("demo", "current:" + current);
									}

									// Only the end of the download triggers work, unzipping
									// through GameAssist; the other callbacks just log.
									@Override
									public void downloadEnd() {

										LogUtils.d("demo", "onSuccess:");
										GameAssist.getInstance().unzip();
									}

									@Override
									public void downloadPause() {
										LogUtils.d("demo", "暂停下载..");
									}
								});
					}
					mDownloadUtil.start();
				}
				break;

			}
		}
	}

	/**
	 * Walks data.appList in the cached "moreApp" JSON. For the first entry that has both keys and
	 * whose packageName equals pkg, it calls activateApp and returns. A missing cache, missing
	 * keys or no match do nothing, and JSON errors are only printed.
	 */
	private void checkApp(String pkg) {
		JSONObject responseObject = ACache.getMoreAppCache(
				getApplicationContext()).getAsJSONObject("moreApp");
		if (responseObject != null && responseObject.has("data")) {
			try {
				JSONObject dataObject = responseObject.getJSONObject("data");
				if (dataObject.has("appList")) {
					JSONArray appListArr = dataObject.getJSONArray("appList");
					for (int i = 0; i < appListArr.length(); i++) {
						JSONObject appObject = (JSONObject) appListArr.get(i);
						if (appObject.has("packageName")
								&& appObject.has("appId")) {
							String packageName = appObject
									.getString("packageName");
							String appId = appObject.getString("appId");
							if (pkg.equals(packageName)) {
								activateApp(appId);
								return;
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Posts appId, uid and token on the executor. A null handler is passed and a non-null response
	 * is only logged, so nothing reaches the UI.
	 */
	private void activateApp(final String appId) {
		ServerData.executorService.submit(new Runnable() {
			@Override
			public void run() {
				// 网络请求
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				// 应用ID 都转成String类型 方便存取
				BasicNameValuePair param1 = new BasicNameValuePair("appId",
						appId);
				// 用户ID
				BasicNameValuePair param3 = new BasicNameValuePair("uid",
						String.valueOf(PreferencesUtil.getInstance().getUID()));
				// 用户登录凭证
				BasicNameValuePair param4 = new BasicNameValuePair("token",
						PreferencesUtil.getInstance().getToken());
				paramList.add(param1);
				paramList.add(param3);
				paramList.add(param4);

				JSONObject jsonObject = Util.HttpRequest(
						"https://www.playhub.example/app/store/activateapp",
						paramList, null);
				if (jsonObject != null) {
					LogUtils.d("demo", jsonObject.toString());
				}
			}
		});
	}

	private class InstallReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			if (intentAction.equals(BROADCAST_INSTALL_APP)) {
				// 取得已安装应用程序的包名
				String packageName = intent.getDataString();

				// The data string looks like "package:com.example.game"; splitting on ':' and
				// keeping the last part gives "com.example.game".
				String spiltName[] = packageName.split(":");
				if (spiltName.length >= 1) {
					packageName = spiltName[spiltName.length - 1];
				}
				checkApp(packageName);
				LogUtils.d("demo", "installed name :" + packageName);
			} else if (intentAction.equals(BROADCAST_UNINSTALL_APP)) {
				// 取得已卸载应用程序的包名
				String packageName = intent.getDataString();
				LogUtils.d("demo", "removed name :" + packageName);
			}
		}
	}

	/**
	 * Requests a download URL for gid on the executor. A null response ends silently, and an
	 * ILLEGAL_TOKEN code goes to Util.handlerTokenFailed. Otherwise a Download is built from
	 * data.url and ver and is not kept.
	 */
	private void gameload(final int gid, final int ver) {
		ServerData.executorService.submit(new Runnable() {
			@Override
			public void run() {

				// 网络请求
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				BasicNameValuePair param1 = new BasicNameValuePair("gid",
						String.valueOf(gid));
				BasicNameValuePair param2 = new BasicNameValuePair("uid",
						String.valueOf(PreferencesUtil.getInstance().getUID()));
				BasicNameValuePair param3 = new BasicNameValuePair("token",
						PreferencesUtil.getInstance().getToken());
				paramList.add(param1);
				paramList.add(param2);
				paramList.add(param3);
				// 结果请求
				JSONObject json = Util
						.HttpRequest(
								"https://www.playhub.example/app/game/addfavourite/getgamelistbytab",
								paramList, null);
				if (json == null) {
					return;
				}
				try {
					if (json.getInt("code") == ServerData.ILLEGAL_TOKEN) {
						Util.handlerTokenFailed(getApplicationContext());
					} else {
						JSONObject dataObject = json.getJSONObject("data");
						String url = dataObject.getString("url");
						new Download(url, ver);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * doInBackground posts uid, tid and token and returns the response text, or "" when there is
	 * none. onPostExecute then parses it on the main thread.
	 */
	class CloseChallengeTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String url = "https://www.playhub.example/app/challenge/closepkv2";
			String uid = "0";
			String tid = "0";
			// With fewer than two parameters, both uid and tid stay "0".
			if (params.length >= 2) {
				uid = params[0];
				tid = params[1];
			}
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			NameValuePair param1 = new BasicNameValuePair("uid", uid);
			NameValuePair param2 = new BasicNameValuePair("tid", tid);
			NameValuePair param3 = new BasicNameValuePair("token",
					PreferencesUtil.getInstance().getToken());
			paramList.add(param1);
			paramList.add(param2);
			paramList.add(param3);

			JSONObject jsonObject = Util.HttpRequest(url, paramList, null);
			return jsonObject == null ? "" : jsonObject.toString();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// The "" result from a failed request makes this constructor throw; the exception
				// is caught and printed, so nothing is shown.
				JSONObject json = new JSONObject(result);
				String errMsg = getString(R.string.api_error_default);
				// When the response has no "code", errCode stays 20000. That value matches neither
				// the success branch nor the above-20000 branch, so the result is silent.
				int errCode = 20000; // 定义一个默认没有意义的错误代码
				if (json.has("code")) {
					errCode = json.getInt("code");
				}
				// On success, isNull is true for absent or null keys, so each change defaults to
				// 0. Note that the expert change is sent under the "talentChange" extra.
				if (errCode == 0) {
					// Successfully resulted
					JSONObject jr = json.getJSONObject("data");
					int tChange = 0;
					int cChange = 0;
					if (!jr.isNull("expertChange")) {
						tChange = jr.getInt("expertChange");
					}
					if (!jr.isNull("coinChange")) {
						cChange = jr.getInt("coinChange");
					}
					Intent broadcastIntent = new Intent(
							BROADCAST_FINISH_CHALLENGE);
					broadcastIntent.putExtra("talentChange", tChange);
					broadcastIntent.putExtra("coinChange", cChange);
					sendBroadcast(broadcastIntent);
					LogUtils.d("demo", result);
				} else {
					switch (errCode) {
					// An invalid token produces no toast here.
					case ServerData.ILLEGAL_TOKEN:
						break;
					default:
						// Only codes above 20000 that include data.errmsg show a toast; for
						// example, 20001 with errmsg "x" shows "x". Codes such as 5 or 20000 stay
						// silent.
						if (errCode > 20000) {
							if (json.has("data")) {
								JSONObject jr = json.getJSONObject("data");
								if (jr.has("errmsg")) {
									errMsg = jr.getString("errmsg");
									Toast.makeText(BadoApplication.getInstance()
											.getApplicationContext(), errMsg,
											Toast.LENGTH_SHORT).show();
								}
							}
						}
						break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows msg.obj as a long toast when it is a String, and the default API error text otherwise.
	 * As a static class it keeps no reference to the service.
	 */
	static class ToastHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String errorMsg = BadoApplication.getInstance().getString(
					R.string.api_error_default);
			if (msg.obj != null && msg.obj instanceof String) {
				errorMsg = (String) msg.obj;
			}
			Toast.makeText(BadoApplication.getInstance(), errorMsg,
					Toast.LENGTH_LONG).show();
		}

	}
}
