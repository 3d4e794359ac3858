package com.ixvalio.gamecenter.main;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.challenge.PkFragment;
import com.ixvalio.gamecenter.classify.ClassifyFragment;
import com.ixvalio.gamecenter.discover.discoverFragment;
import com.ixvalio.gamecenter.homepage.HomePageFragment;
import com.ixvalio.gamecenter.service.BadoService;
import com.ixvalio.gamecenter.userinfo.UserinfoFragment;
import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.ixvalio.gamecenter.util.Util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 主界面：底部五个标签（首页、分类、PK、发现、个人中心）切换页面。
 * 页面都在启动时加入，切换时显示/隐藏，并通知其可见性、第一次显示时加载数据
 */
public class HomeActivity extends BadoBaseFragmentActivity {

	public static HomeActivity instance;

	private BaseFragment[] mFragments;
	private View[] mTabs;
	private int mCurrent = 0;
	private boolean isExit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		instance = this;

		// 启动时的工作：后台服务、设备信息上报、已下载游戏列表
		if (!Util.isServiceRunning(this, BadoService.class.getName())) {
			startService(new Intent(this, BadoService.class));
		}
		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		PreferencesUtil.getInstance().setDeviceId(deviceId);
		Util.requestUserInfo(deviceId);
		Util.initDownLoadList();

		mFragments = new BaseFragment[] { new HomePageFragment(), new ClassifyFragment(), new PkFragment(),
				new discoverFragment(), new UserinfoFragment() };
		mTabs = new View[] { findViewById(R.id.ibtn_main_homepage), findViewById(R.id.ibtn_main_classify),
				findViewById(R.id.ibtn_main_pk), findViewById(R.id.ibtn_main_challenge),
				findViewById(R.id.ibtn_main_userinfo) };

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < mFragments.length; i++) {
			ft.add(R.id.vp_main_content, mFragments[i]);
			if (i != mCurrent) {
				mFragments[i].setUserVisibleHint(false);
				ft.hide(mFragments[i]);
			}
			final int index = i;
			mTabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectTab(index);
				}
			});
		}
		ft.commit();
		mTabs[mCurrent].setSelected(true);
		mFragments[mCurrent].lazyLoad();
	}

	/**
	 * 未显示的页面先以不可见（而非GONE）布局一次，如同在ViewPager中预加载：页面按真实尺寸完成第一次布局
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		for (BaseFragment fragment : mFragments) {
			if (fragment.isHidden() && fragment.getView() != null) {
				fragment.getView().setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * 切换标签：显示页面，通知两个页面的可见性，第一次显示时加载数据
	 */
	private void selectTab(int position) {
		if (position == mCurrent) {
			return;
		}
		getSupportFragmentManager().beginTransaction().hide(mFragments[mCurrent]).show(mFragments[position])
				.commit();
		mTabs[mCurrent].setSelected(false);
		mTabs[position].setSelected(true);
		mFragments[mCurrent].setUserVisibleHint(false);
		mFragments[position].setUserVisibleHint(true);
		mCurrent = position;
		mFragments[position].lazyLoad();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mFragments[mCurrent].getView() != null) {
			mFragments[mCurrent].mockResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mFragments[mCurrent].getView() != null) {
			mFragments[mCurrent].mockPause();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitByDoubleClick();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 两秒内再按一次返回键，关闭所有界面
	 */
	private void exitByDoubleClick() {
		if (!isExit) {
			isExit = true;
			Toast.makeText(this, getString(R.string.moreClickTip), Toast.LENGTH_SHORT).show();
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false;
				}
			}, 2000);
		} else {
			sendBroadcast(new Intent("closeApp"));
		}
	}
}
