/*
 * Provides an abstract fragment that inflates a shared frame (back button, title text, bottom
 * button) and places a subclass-built view into its content area. Subclasses supply setName,
 * setContentView and onActivityCreatedAfter, which are called in that order from onCreate,
 * onCreateView and onActivityCreated. A lazy-load gate runs handleLazyLoad at most once. A
 * lazyLoad request made before onActivityCreated is held until that callback has finished. The
 * page name set in setName is reported to MobclickAgent on resume and pause.
 */
package com.ixvalio.gamecenter.userinfo;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 程序的基类，含title
 */
public abstract class UserSetBaseFragment extends Fragment {

	private Context mContext;
	private TextView mTitleName; // 标题
	private TextView mBottomName;
	private View mBack; // title左边返回的按钮
	private View mBottom; // 底部按钮
	private View mContentView;
	private RelativeLayout mLayoutContent;
	protected String name = "UserSetBaseFragment";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the application context rather than the activity, and inflaterViewByResId inflates
		// with it later.
		mContext = getActivity().getApplicationContext();
		// Runs before any view exists, so overrides can only set fields such as name, which
		// onResume and onPause report.
		setName();
	}

	protected abstract void setName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so the root's XML layout parameters are not resolved
		// against container.
		View v = inflater.inflate(R.layout.fragment_user_set_base, null);
		mBack = v.findViewById(R.id.set_back);
		mTitleName = (TextView) v.findViewById(R.id.set_title_name);
		mBottom = v.findViewById(R.id.set_bottom);
		mBottomName = (TextView) v.findViewById(R.id.set_bottom_title);
		mLayoutContent = (RelativeLayout) v.findViewById(R.id.key_content);
		// A null result leaves the content area empty, and findContentViewById then returns null
		// for every id.
		mContentView = setContentView();
		if (mContentView != null) {
			mLayoutContent.addView(mContentView);   // setContentView()里面首先通过LayoutInflater形成一个View,然后通过这个方法将这个view添加到mLayoutContent里面
		}
		return v;
	}

	protected abstract View setContentView();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Subclass setup runs before isInit is set, so handleLazyLoad always sees its views. A
		// lazyLoad call made earlier, which only set allowForceLazyLoad, is carried out here.
		onActivityCreatedAfter();
		isInit = true;
		if (isInit && !isLazyLoaded && allowForceLazyLoad) {
			lazyLoad();
		}
	}

	protected abstract void onActivityCreatedAfter();

	private boolean isInit = false;
	private boolean isLazyLoaded = false;
	private boolean allowForceLazyLoad = false;

	protected void handleLazyLoad() {
	}

	/**
	 * Before onActivityCreated this only records the request. After it, the first call runs
	 * handleLazyLoad and later calls do nothing, because isLazyLoaded is never reset.
	 */
	public void lazyLoad() {
		if (!isInit) {
			allowForceLazyLoad = true;
		}
		if (!isLazyLoaded && isInit) {
			handleLazyLoad();
			isLazyLoaded = true;
		}
	}

	public Context getContext() {
		return mContext;
	}

	public View findContentViewById(int resId) {
		if (mContentView == null) {
			return null;
		}
		return mContentView.findViewById(resId);
	}

	public View inflaterViewByResId(int resId) {
		return LayoutInflater.from(mContext).inflate(resId, null);
	}

	/**
	 * 设置标题
	 * 
	 * @param title
	 */
	public void setTitle(String title) {
		// Like the other frame setters below, this needs onCreateView to have run, since the frame
		// view fields are assigned there.
		mTitleName.setText(title);
	}

	/**
	 * 设置底层按钮文字
	 * 
	 * @param title
	 */
	public void setBottom(String title) {
		mBottomName.setText(title);
	}

	public void setBottomVision(int vision) {
		mBottom.setVisibility(vision);
	}

	/**
	 * 设置返回按键监听事件
	 * 
	 * @param listener
	 */
	public void setBackOnClickListener(View.OnClickListener listener) {
		mBack.setOnClickListener(listener);
	}

	public void setBottomOnClickListener(View.OnClickListener listener) {
		mBottom.setOnClickListener(listener);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(name);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(name);
	}	
}
