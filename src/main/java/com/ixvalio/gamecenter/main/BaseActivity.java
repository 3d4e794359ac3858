/*
 * Template activity that wraps each subclass screen in the shared fragment_base layout: a title
 * bar with left and right slots, a title text and a search box above a content area. onCreate
 * inflates the template, asks the subclass for its view through setActivityContentView and places
 * it in the content area. Only after it sets the template as the window content does it call
 * onCreateAfter, so the title helpers and findContentViewById work from there on. Through
 * BadoBaseActivity it also gets the close broadcast and foreground tracking.
 */
package com.ixvalio.gamecenter.main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;

public abstract class BaseActivity extends BadoBaseActivity {
	protected RelativeLayout mLayoutLeft, mLayoutRight, mLayoutRoot,
			mLayoutContent, mLayoutTitle;
	protected ImageView mImageLeft, mImageRight;
	protected EditText mEditSearch;
	protected TextView mTvTitle;
	protected View mContentView;
	protected Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context is kept, so getContext and inflaterViewByResId use it rather
		// than this activity.
		mContext = getApplicationContext();

		View v = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.fragment_base, null);
		mLayoutRoot = (RelativeLayout) v.findViewById(R.id.layout_background);
		mEditSearch = (EditText) v.findViewById(R.id.et_search_content);
		mLayoutContent = (RelativeLayout) v.findViewById(R.id.layout_content);
		mLayoutLeft = (RelativeLayout) v.findViewById(R.id.layout_title_left);
		mLayoutRight = (RelativeLayout) v.findViewById(R.id.layout_title_right);
		mImageLeft = (ImageView) v.findViewById(R.id.img_left);
		mImageRight = (ImageView) v.findViewById(R.id.img_right);
		mLayoutTitle = (RelativeLayout) v.findViewById(R.id.layout_title);
		mTvTitle = (TextView) v.findViewById(R.id.tv_title);

		// Called after the template views are looked up but before setContentView; a null result
		// leaves the content area empty and makes findContentViewById return null.
		mContentView = setActivityContentView();
		if (mContentView != null) {
			mLayoutContent.addView(mContentView, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
		}
		setContentView(v);
		// Runs last, once the template is attached, so subclasses can call the title setters and
		// findContentViewById here.
		onCreateAfter();
	}

	protected abstract View setActivityContentView();

	protected abstract void onCreateAfter();

	public void setTitleLayoutBackgroundColor(int color) {
		mLayoutTitle.setBackgroundColor(color);
	}

	/**
	 * A String argument picks this overload over Activity.setTitle(CharSequence), so it changes
	 * the template's title text rather than the window title.
	 */
	public void setTitle(String title) {
		mTvTitle.setText(title);
	}

	public EditText getSearch() {
		return mEditSearch;
	}

	public void hideLeftImage() {
		if (mImageLeft != null) {
			mImageLeft.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Same as hideLeftImage; the left slot's click listener stays in place.
	 */
	public void hideBackButton() {
		hideLeftImage();
	}

	public void setTitleLeftOnClickListener(View.OnClickListener listener) {
		mLayoutLeft.setOnClickListener(listener);
	}

	public void setTitleRightOnClickListener(View.OnClickListener listener) {
		mLayoutRight.setOnClickListener(listener);
	}

	public void setLeftImage(int resId) {
		if (mImageLeft != null) {
			mImageLeft.setImageResource(resId);
		}
	}

	public void setRightImage(int resId) {
		if (mImageRight != null) {
			mImageRight.setImageResource(resId);
		}
	}
	
	public RelativeLayout getTitleLeftLayout() {
		return mLayoutLeft;
	}
	
	public RelativeLayout getTitleRightLayout() {
		return mLayoutRight;
	}
	
	public Context getContext() {
		return mContext;
	}
	
	public View findContentViewById(int resId) {
		return mContentView == null ? null : mContentView.findViewById(resId);
	}
	
	public View inflaterViewByResId(int resId) {
		return LayoutInflater.from(mContext).inflate(resId, null);
	}
	
}
