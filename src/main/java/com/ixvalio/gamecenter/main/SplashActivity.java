package com.ixvalio.gamecenter.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.DataManager;
import com.ixvalio.gamecenter.login.GuideActivity;
import com.ixvalio.gamecenter.login.LoginActivity;
import com.ixvalio.gamecenter.util.PreferencesUtil;

/**
 * 启动页：第一次运行进入引导页，未登录进入登录页，否则恢复登录信息后进入主界面
 */
public class SplashActivity extends Activity {

	private static final int SPLASH_TIME = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				startNext();
			}
		}, SPLASH_TIME);
	}

	private void startNext() {
		PreferencesUtil preferences = PreferencesUtil.getInstance();
		DataManager.firstLogin = preferences.getFirstLogin();
		Intent intent = new Intent();
		if (DataManager.firstLogin) {
			preferences.setFirstLogin(false);
			intent.setClass(this, GuideActivity.class);
		} else if (preferences.getUID() == -1) {
			intent.setClass(this, LoginActivity.class);
		} else {
			// 登录信息保存在"userInfo"中，冷启动后恢复到DataManager
			DataManager.UID = preferences.getUID();
			DataManager.token = preferences.getToken();
			DataManager.userName = preferences.getUserName();
			DataManager.avatar = preferences.getAvatar();
			DataManager.sex = preferences.getSex();
			DataManager.userType = preferences.getUserType();
			intent.setClass(this, HomeActivity.class);
		}
		startActivity(intent);
		finish();
	}
}
