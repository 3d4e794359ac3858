/*
 * Shows an animated loading indicator whose image background is a frame animation; startAnim and
 * stopAnim run and halt it.
 */
package com.ixvalio.gamecenter.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixvalio.gamecenter.R;

public class LoadMoreView extends RelativeLayout {
	private final ImageView loadMore;
	private final AnimationDrawable animation;

	public LoadMoreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.view_load_more, this);

		loadMore = (ImageView) findViewById(R.id.load_more);
		// The layout must give load_more an AnimationDrawable background, otherwise this cast
		// throws during construction.
		animation = (AnimationDrawable) loadMore.getBackground();
	}

	public LoadMoreView(Context context) {
		super(context);
		inflate(context, R.layout.view_load_more, this);

		loadMore = (ImageView) findViewById(R.id.load_more);
		animation = (AnimationDrawable) loadMore.getBackground();
	}

	public void startAnim() {
		animation.start();
	}

	public void stopAnim() {
		animation.stop();
	}
}
