/*
 * ScrollView subclass that can be switched to ignore touches and that forwards every scroll change
 * to one optional listener. While mScrollable is false, both onInterceptTouchEvent and
 * onTouchEvent return false, so drags neither scroll this view nor are taken from its children.
 */
package com.ixvalio.gamecenter.view.scrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class BDScrollView extends ScrollView {

	public interface OnScrollChangedListener {
		public void onScrollChanged(int l, int t, int oldl, int oldt);
	}

	private OnScrollChangedListener mOnScrollChangedListener;

	/**
	 * Defaults to true, so the view scrolls normally until setScrollable(false) is called.
	 */
	private boolean mScrollable = true;

	public boolean isScrollable() {
		return mScrollable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!mScrollable)
			return false;
		return super.onInterceptTouchEvent(event);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Runs after the superclass update with the new (l, t) and previous (oldl, oldt) offsets;
		// a null listener is skipped.
		if (mOnScrollChangedListener != null) {
			mOnScrollChangedListener.onScrollChanged(l, t, oldl, oldt);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mScrollable)
			return false;
		return super.onTouchEvent(event);
	}

	public BDScrollView(Context context) {
		super(context);
	}

	public BDScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BDScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScrollable(boolean scrollable) {
		this.mScrollable = scrollable;
	}

	public void setOnScrollChangedListener(
			OnScrollChangedListener listener) {
		this.mOnScrollChangedListener = listener;
	}
}
