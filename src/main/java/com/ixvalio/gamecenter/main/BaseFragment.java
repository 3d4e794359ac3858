/*
 * Template fragment that puts each subclass view inside the shared fragment_base layout and adds
 * deferred loading and page analytics. onCreate stores the context and asks setName for the page
 * name. onCreateView builds the template and inserts setContentView's view, and onActivityCreated
 * runs onActivityCreatedAfter, then marks the fragment initialized. lazyLoad and updateUI may be
 * called before that point: they only set flags, and onActivityCreated replays them once the views
 * exist. setUserVisibleHint turns visibility changes into MobclickAgent page start and end events
 * plus the enterFragment and exitFragment hooks.
 */
package com.ixvalio.gamecenter.main;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseFragment extends Fragment {
    /**
     * Page name sent to MobclickAgent; subclasses set it in setName, which onCreate calls.
     */
    protected String name = "baseFragment";
    /**
     * Set in onCreate and never cleared here.
     */
    protected boolean isCreated = false;
    protected View mContentView;
    RelativeLayout mLayoutLeft, mLayoutRight, mLayoutContent, mLayoutMiddle;
    ImageView mImageLeft, mImageRight;
    EditText mEditSearch;
    protected RelativeLayout mLayoutTitle;
    protected TextView mTvTitle;
    private Context mContext;

    /**
     * Set once handleLazyLoad has run; nothing here resets it, so handleLazyLoad runs at most once
     * per instance.
     */
    private boolean isLazyLoaded = false;// 是否加载过数据
    /**
     * True from onActivityCreated on; lazyLoad and updateUI defer their work while it is false.
     */
    private boolean isInit = false;
    /**
     * Pending updateUI request made before init, replayed by onActivityCreated.
     */
    private boolean needUpdateUI = false;
    /**
     * Pending lazyLoad request made before init, replayed by onActivityCreated.
     */
    private boolean allowForceLazyLoad = false;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context is stored here, so getContext returns null before onCreate.
		mContext = getActivity().getApplicationContext();
		isCreated = true;
		setName();
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_base, null);
		mEditSearch = (EditText) v.findViewById(R.id.et_search_content);
		mLayoutContent = (RelativeLayout) v.findViewById(R.id.layout_content);
		mLayoutLeft = (RelativeLayout) v.findViewById(R.id.layout_title_left);
		mLayoutRight = (RelativeLayout) v.findViewById(R.id.layout_title_right);
        mLayoutMiddle = (RelativeLayout) v.findViewById(R.id.layout_title_middle);
		mImageLeft = (ImageView) v.findViewById(R.id.img_left);
		mImageRight = (ImageView) v.findViewById(R.id.img_right);
		mLayoutTitle = (RelativeLayout) v.findViewById(R.id.layout_title);
		mTvTitle = (TextView) v.findViewById(R.id.tv_title);

		// The subclass view goes in with default layout params; a null result leaves the content
		// area empty.
		mContentView = setContentView();
		if (mContentView != null) {
			mLayoutContent.addView(mContentView);
		}

		return v;
	}
    
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);  
        // Subclass setup runs before isInit is set, so an updateUI call made inside it sets
        // needUpdateUI and is then run just below through handleUpdateUI.
        onActivityCreatedAfter();
        isInit = true;
        // For example, a lazyLoad call made before creation set allowForceLazyLoad, so
        // handleLazyLoad runs here; without such an early call nothing loads until lazyLoad is
        // called again.
        if (isInit && !isLazyLoaded && allowForceLazyLoad) {
        	lazyLoad();
        }
        if (needUpdateUI) {
        	needUpdateUI = false;
        	updateUI();
        }
	}

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
    	super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
    
    /**
     * 设置用户是否可以看见 只管调用此方法
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hints that arrive before onCreate reach super but produce no page events or hooks.
        if (isCreated) {
            if (isVisibleToUser) {
                invokePageStart();
                enterFragment();
            } else {
                invokePageEnd();
                exitFragment();
            }
        }
    }

    protected void invokePageStart() {
        MobclickAgent.onPageStart(name);
    }

    protected void invokePageEnd() {
        MobclickAgent.onPageEnd(name);
    }

    /**
     * Let a subclass send page start and end events itself, outside setUserVisibleHint.
     */
    protected void mockResume() {
        invokePageStart();
    }

    protected void mockPause() {
        invokePageEnd();
    }

    protected void enterFragment() {
    };

    protected void exitFragment() {
    };

    /**
     * 获取模板标题下的搜索框对象
     */
    public EditText getSearch() {
        return mEditSearch;
    }

    /**
     * 隐藏模板标题栏左图标
     */
    public void hideLeftImage() {
        if (mImageLeft != null) {
            mImageLeft.setVisibility(View.GONE);
        }
    }

    /**
     * 隐藏模板标题栏返回按钮
     */
    public void hideBackButton() {
        hideLeftImage();
    }

    /**
     * 设置模板标题栏左图标的点击事件
     */
    public void setTitleLeftOnClickListener(View.OnClickListener listener) {
        mLayoutLeft.setOnClickListener(listener);
    }

    /**
     * 设置模板标题栏右图标的点击事件
     */
    public void setTitleRightOnClickListener(View.OnClickListener listener) {
        mLayoutRight.setOnClickListener(listener);
    }

    /**
     * 设置模板标题一级界面中模板的左ImageView的值（图片资源Id）
     */
    public void setLeftImage(int resId) {
        if (mImageLeft != null) {
            mImageLeft.setImageResource(resId);
        }
    }

    /**
     * 设置模板标题一级界面中模板的右ImageView的值（图片资源Id）
     */
    public void setRightImage(int resId) {
        if (mImageRight != null) {
            mImageRight.setImageResource(resId);
        }
    }

    /**
     * 获取模板标题中的左布局对象
     */
    public RelativeLayout getTitleLeftLayout() {
        return mLayoutLeft;
    }

    /**
     * 获取模板标题中的右布局对象
     */
    public RelativeLayout getTitleRightLayout() {
        return mLayoutRight;
    }
    
    /**
     * 获取模板标题中的中间布局对象
     */
    public RelativeLayout getTitleMiddleLayout() {
        return mLayoutMiddle;
    }

    protected abstract View setContentView();
    

    public Context getContext() {
        return mContext;
    }
    
	public View findContentViewById(int resId) {
		return mContentView == null ? null : mContentView.findViewById(resId);
	}
	
	public View inflaterViewByResId(int resId) {
		return LayoutInflater.from(mContext).inflate(resId, null);
	}

    protected abstract void onActivityCreatedAfter();
    
    protected abstract void setName();

    /**
     * 设置模板标题的文本信息
     */
    public void setTitle(String title) {
        mTvTitle.setText(title);
    }

    /**
     * 设置模板标题栏背景颜色
     */
    public void setTitleLayoutBackgroundColor(int color) {
        mLayoutTitle.setBackgroundColor(color);
    }

    protected void handleLazyLoad() {}
    
    /** 第一次加载,切换加载 */
    public void lazyLoad() {
    	// Before init only the request is remembered; after init the first call runs
    	// handleLazyLoad, and every later call does nothing.
    	if (!isInit) {
    		allowForceLazyLoad = true;
    	}
    	if (!isLazyLoaded && isInit) {
    		handleLazyLoad();
            isLazyLoaded = true;
    	}
    }
    
    protected void updateUI() {
    	// For example, updateUI called from setContentView sets needUpdateUI; onActivityCreated
    	// then calls updateUI again, which now runs handleUpdateUI and clears the flag.
    	if (isInit) { // 已经初始化
        	handleUpdateUI();
        	needUpdateUI = false;
    	} else {
    		needUpdateUI = true;
    	}
    }
    
    protected void handleUpdateUI() {};
}
