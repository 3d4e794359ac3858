/*
 * Footer shown under a list while more items load. A container drives it through the
 * LoadMoreUIHandler callbacks: a spinning image while loading, and a fixed message once nothing is
 * left. The image's background must be an AnimationDrawable, since the constructor casts it, and
 * the layout has to be inflated before the views are looked up.
 */
package com.ixvalio.gamecenter.view.loadmore;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;

public class LoadMoreBadoFooterView extends RelativeLayout implements LoadMoreUIHandler {
	private TextView mTextView;
	private final ImageView loadMore;
	private AnimationDrawable animation;
	public LoadMoreBadoFooterView(Context context) {
		this(context, null);
	}

	public LoadMoreBadoFooterView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * setupViews must come first, because the findViewById calls and the cast of the background
	 * need the inflated layout.
	 */
	public LoadMoreBadoFooterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupViews();
		loadMore = (ImageView)findViewById(R.id.load_more);
		mTextView = (TextView)findViewById(R.id.load_more_tip);
		animation = (AnimationDrawable) loadMore.getBackground();
	}

	private void setupViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_load_more, this);
	}

	public void setTextViewColor(int color) {
		if (mTextView != null) {
			mTextView.setTextColor(color);
		}
	}

	public void startAnim(){
		animation.start();
	}
	public void stopAnim(){
		animation.stop();
	}
	public boolean isAnimRunning(){
		return animation.isRunning();
	}

	@Override
	public void onLoading(LoadMoreContainer container) {

		setVisibility(View.VISIBLE);
		loadMore.setVisibility(View.VISIBLE);
		startAnim();
	}

	@Override
	public void onLoadFinish(LoadMoreContainer container, boolean empty, boolean  hasMore) {
		// With no more items, the spinner is stopped and hidden and the message stays. Otherwise
		// the footer turns invisible but keeps its space, ready for the next onLoading.
		if (!hasMore) {
			setVisibility(View.VISIBLE);
			mTextView.setVisibility(View.VISIBLE);
			mTextView.setText("没有更多了");
			stopAnim();
			loadMore.setVisibility(View.GONE);
		} else {
			mTextView.setVisibility(View.GONE);
			setVisibility(View.INVISIBLE);
		}

	}

	@Override
	public void onWaitToLoadMore(LoadMoreContainer container) {
		setVisibility(View.VISIBLE);
	}

	@Override
	public void onLoadError(LoadMoreContainer container, int errorCode, String errorMessage) {

	}
}
