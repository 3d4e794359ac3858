/*
 * Hosts a subclass screen inside a shared frame that holds a title bar, a back image, a TipView
 * and a content container. onCreate inflates that frame and adds whatever view the subclass
 * returns from setMainContentView. It then calls the subclass hooks in a fixed order: initViews,
 * then initAction, then onCreatedAfter. Resume and pause are reported to the Umeng MobclickAgent.
 */
package com.ixvalio.gamecenter.discover;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.view.TipView;
import com.umeng.analytics.MobclickAgent;

abstract class BaseActivity extends Activity {
	protected TextView mTvTitle;
	protected ImageView mBtnBack;		// 回退按钮
	private Context mContext;			// 子Activity的Context
	protected TipView mTipView;			// 提示框架显示
	protected RelativeLayout mLayoutContent;	// Activity实现类 View 的 ContainerLayout
	private View mContentView;			// 子Activity的mainView

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base);
		mContext = this;

		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mBtnBack = (ImageView) findViewById(R.id.img_back);
		mTipView = (TipView) findViewById(R.id.tipview);
		mLayoutContent = (RelativeLayout) findViewById(R.id.layout_content);
		// 子类中，设置该activity的自定义View
		mContentView = setMainContentView();
		// A subclass may return null here. The container then stays empty, and findContentViewById
		// returns null for every id.
		if (mContentView != null) {
			mLayoutContent.addView(mContentView);
		}

		// The content view is already attached at this point, so initViews can look up its
		// children through findContentViewById.
		initViews();
		initAction();

		onCreatedAfter();
	}

	protected abstract void initViews();	// 初始化View，一般是findviewByid

	protected abstract void initAction();	// 初始化事件处理动作 initAction

	protected abstract void onCreatedAfter();	// onCreate()之后的操作

	protected abstract View setMainContentView();	// 提供自定义的 主布局View



	/**
	 * 从contentView中根据id查找子View
	 */
	public View findContentViewById(int id) {
		if (mContentView == null) {
			return null;
		} else {
			return mContentView.findViewById(id);
		}
	}

	/**
	 * 利用inflater加载指定id的View对象
	 */
	public View inflaterViewByResId(int resId) {
		// With no parent given, layout params declared on the resource's root are not applied
		// until the caller adds the view to a container.
		return LayoutInflater.from(mContext).inflate(resId, null);
	}

	/**
	 * 销毁Activity时调用，并再次调用finish()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		this.finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
