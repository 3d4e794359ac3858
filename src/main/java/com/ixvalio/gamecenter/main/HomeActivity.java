package com.ixvalio.gamecenter.main;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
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
 * 主界面：底部五个标签（首页、分类、PK、发现、个人中心）切换ViewPager中的页面
 */
public class HomeActivity extends BadoBaseFragmentActivity {

	public static HomeActivity instance;

	private ViewPager mViewPager;
	private BaseFragment[] mFragments;
	private View[] mTabs;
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

		mViewPager = (ViewPager) findViewById(R.id.vp_main_content);
		// 所有标签页常驻，PK页中的子Fragment依赖其视图
		mViewPager.setOffscreenPageLimit(mFragments.length - 1);
		mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return mFragments[position];
			}

			@Override
			public int getCount() {
				return mFragments.length;
			}
		});
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
		for (int i = 0; i < mTabs.length; i++) {
			final int index = i;
			mTabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem(index, false);
				}
			});
		}
		selectTab(0);
	}

	/**
	 * 标签选中状态，并在页面第一次显示时加载数据
	 */
	private void selectTab(int position) {
		for (int i = 0; i < mTabs.length; i++) {
			mTabs[i].setSelected(i == position);
		}
		mFragments[position].lazyLoad();
	}

	@Override
	protected void onResume() {
		super.onResume();
		BaseFragment current = mFragments[mViewPager.getCurrentItem()];
		if (current.getView() != null) {
			current.mockResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		BaseFragment current = mFragments[mViewPager.getCurrentItem()];
		if (current.getView() != null) {
			current.mockPause();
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
