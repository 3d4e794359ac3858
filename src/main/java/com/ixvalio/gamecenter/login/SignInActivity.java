/*
 * Login screen that offers two ways in: a WeChat authorization request, or an anonymous account
 * created on the server, after which HomeActivity starts and this screen finishes. onCreate wires
 * both buttons, and first copies the channel values from the manifest meta-data into the
 * "configure" preferences, which the anonymous path reads back later. The anonymous request runs
 * on ServerData's executor and reports to a Handler made on the UI thread. That Handler writes
 * preferences and navigates only after the reply has filled DataManager's static uid, token and
 * name. Back must be pressed twice within two seconds to leave.
 */
package com.ixvalio.gamecenter.login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.DataManager;
import com.ixvalio.gamecenter.data.ServerData;
import com.ixvalio.gamecenter.main.HomeActivity;
import com.ixvalio.gamecenter.util.ImageUtil;
import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.ixvalio.gamecenter.util.Util;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SignInActivity extends Activity {

	/**
	 * Frame animation taken from loginGif's background in onCreate; it runs only between onResume
	 * and onPause.
	 */
	private AnimationDrawable animationLogin;

	private final String APP_ID = "YOUR_WECHAT_APP_ID";
	private IWXAPI api;

	private ImageView background;
	private ImageView loginGif;
	private Button mWXEnterBtn;
	public static SignInActivity instance = null;
	// 不登录直接进入
	private TextView noLogin;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_signin);
		mWXEnterBtn = (Button) this.findViewById(R.id.signin_weixin);
		noLogin = (TextView) this.findViewById(R.id.no_login);
		noLogin.setText(Html.fromHtml("<u>进去看看</u>"));
		// 初始化背景
		background = (ImageView) this.findViewById(R.id.login_background);
		ImageUtil.loadSyncBackground(R.drawable.login_background, background);
		loginGif = (ImageView) this.findViewById(R.id.login_gif);
		animationLogin = (AnimationDrawable) loginGif.getBackground();

		// The app is registered here, before any click can reach sendReq.
		api = WXAPIFactory.createWXAPI(this, APP_ID, true);
		api.registerApp(APP_ID);
		// Runs on every creation, so the stored channel values are refreshed from the manifest
		// before the anonymous-login click can read them.
		initChannel();
		mWXEnterBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only sends the authorization request with a fixed scope and state; nothing in
				// this class reads a reply.
				SendAuth.Req req = new SendAuth.Req();
				req.scope = "snsapi_userinfo";
				req.state = "wechat_sdk_demo_test";
				api.sendReq(req);
			}
		});
		noLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When DataManager.reLogin is set, the server call is skipped and HomeActivity
				// opens directly.
				if (DataManager.reLogin) {
					Intent intent = new Intent();
					intent.setClass(SignInActivity.this, HomeActivity.class);
					startActivity(intent);
					finish();
				} else {
					// The channel was written by initChannel; "30001" is used only if that key is
					// missing.
					String channel = getSharedPreferences("configure",
							MODE_PRIVATE).getString("badoChannel", "30001");
					// A Handler created here binds to the UI thread's looper, so handleMessage
					// runs there even though createAnonymousUser posts from a worker thread.
					createAnonymousUser(channel, new Handler() {
						@Override
						public void handleMessage(Message msg) {
							// what 0 means the reply carried both uid and token; -1 shows a toast
							// and keeps the user on this screen.
							if (msg.what == 0) {
								saveAnonymousUserInfo();
								Intent intent = new Intent();
								intent.setClass(SignInActivity.this,
										HomeActivity.class);
								startActivity(intent);
								finish();
							}
							if (msg.what == -1) {
								Toast.makeText(
										SignInActivity.this,
										getString(R.string.createUserFailTip),
										Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
		});
		// Static reference set last, once all listeners exist; nothing in this class clears it.
		instance = this;
	}

	private void initChannel() {
		// 获取渠道
		ApplicationInfo appInfo = null;
		try {
			appInfo = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// BADO_CHANNEL is read as an int and stored as its decimal string, so 30002 becomes
		// "30002", matching the string default the anonymous-login click uses.
		int badoChannel = appInfo.metaData.getInt("BADO_CHANNEL");
		String umengChannel = appInfo.metaData.getString("UMENG_CHANNEL");
		SharedPreferences sharedPreferences = getSharedPreferences("configure",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("badoChannel", String.valueOf(badoChannel));
		editor.putString("umengChannel", umengChannel);
		// commit writes synchronously, so the values are stored before onCreate goes on.
		editor.commit();
	}

	// 保存匿名用户状态
	private void saveAnonymousUserInfo() {
		SharedPreferences sharedPreferences = getSharedPreferences("userInfo",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// clear drops keys left by an earlier user before the anonymous profile is written.
		editor.clear();
		// Values come from DataManager, which createAnonymousUser filled before sending what 0.
		editor.putInt("uid", DataManager.UID);
		// -1 is the userType written for this anonymous path.
		editor.putInt("userType", -1);
		editor.putString("userName", DataManager.userName);
		editor.putString("token", DataManager.token);
		editor.commit();
	}

	// 不登录直接进入
	private void createAnonymousUser(final String channel, final Handler handler) {
		// The request runs on ServerData's executor, off the UI thread; every result goes back
		// through handler.
		ServerData.executorService.submit(new Runnable() {

			@Override
			public void run() {
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				// 匿名用户登录来源为3
				BasicNameValuePair bValuePair = new BasicNameValuePair(
						"regSource", String.valueOf(3));
				paramList.add(bValuePair);
				BasicNameValuePair channelValuePair = new BasicNameValuePair(
						"channel", channel);
				paramList.add(channelValuePair);
				JSONObject json = Util
						.HttpRequest("https://www.server.example/app/user/createanonymoususer",
								paramList, handler);
				try {
					// Success needs both uid and token, while a missing name leaves
					// DataManager.userName as it was. For example, a data object holding uid 7 and
					// a token gives what 0, and one holding only uid 7 still stores the uid but
					// gives what -1.
					boolean requestOK = true;
					JSONObject datas = json.getJSONObject("data");
					if (!datas.isNull("uid")) {
						// The context-taking getInstance call comes before the no-argument one
						// used for the token.
						PreferencesUtil.getInstance(getApplicationContext())
								.setUID(datas.getInt("uid"));
						DataManager.UID = datas.getInt("uid");
					} else {
						requestOK = false;
					}
					if (!datas.isNull("token")) {
						PreferencesUtil.getInstance().setToken(
								datas.optString("token"));
						DataManager.token = datas.optString("token");
					} else {
						requestOK = false;
					}
					if (!datas.isNull("name")) {
						DataManager.userName = datas.optString("name");
					}
					Message msg = Message.obtain();
					if (requestOK) {
						msg.what = 0;
					} else {
						msg.what = -1;
					}
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					if (json != null) { // a reply without its data; HttpRequest has sent -1 when there was none
						handler.sendEmptyMessage(-1);
					}
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		// MobclickAgent.onResume and onPause bracket the visible period and stay paired, like the
		// animation start and stop.
		MobclickAgent.onResume(this);
		animationLogin.start();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		animationLogin.stop();
	}

	private boolean isExit;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key returns false without calling super; Back is first routed through the
		// double-press check.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitByDoubleClick();
		}
		return false;

	}

	private void exitByDoubleClick() {
		// The first press arms isExit and a Timer that clears it after 2000 ms; a second press
		// inside that window exits. For example, presses at 0 s and 1.5 s exit, while presses at 0
		// s and 2.5 s only show the toast twice.
		if (isExit == false) {
			isExit = true; // 准备退出
			Toast.makeText(SignInActivity.this, "再按一次退出程序",
					Toast.LENGTH_SHORT).show();
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false; // 取消退出
				}
			}, 2000);
		} else {
			// CATEGORY_HOME brings up the home screen; finish then closes this activity.
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			finish();
		}
	}
}
