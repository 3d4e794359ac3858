/*
 * Overlays a list area with either a loading spinner or an image-plus-text tip for empty, error,
 * no-internet or no-data states, with an optional refresh button. Each show method first calls
 * setImgTextVisibility, which makes the view visible and picks spinner or tip, then sets text and
 * image. The empty and error texts can be replaced and are remembered for later shows.
 */
package com.ixvalio.gamecenter.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.util.ImageUtil;

public class TipView extends RelativeLayout{

	private final TextView mRefresh;
	private final Context mContext;

	private ProgressBar mPbEmpty;
	private TextView mTvTip;
	private ImageView mImgTip;
	private View mRoot;

	private String emptyText;
	private int backgroundColor;
	private int textColor;
	private String errorText;
	private int mImgResId;


	public TipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.view_loading, this);
		mContext = context;

		mPbEmpty = (ProgressBar) findViewById(R.id.progress_empty);
		mTvTip   = (TextView) findViewById(R.id.tv_tip);
		mImgTip  = (ImageView) findViewById(R.id.img_tip);
		mRoot    = findViewById(R.id.layout_tip_root);
		mRefresh = (TextView) findViewById(R.id.refresh_tip);

		emptyText = context.getString(R.string.tip_empty);
		errorText = context.getString(R.string.tip_error_common);
		backgroundColor = context.getResources().getColor(R.color.white);
		// Goes through the override below, which colours mRoot, so mRoot must already be found at
		// this point.
		setBackgroundColor(backgroundColor);

		// Sets the default empty icon and records it in mImgResId for showEmptyTextView.
		setTipImage(R.drawable.ic_tip_empty);
	}

	public void setWhiteProgress() {
		mPbEmpty.setIndeterminateDrawable(getResources().getDrawable(R.drawable.loading_list_white));
	}

	/**
	 * Calling this getter also makes the button visible.
	 */
	public TextView getRefreshButton() {
		mRefresh.setVisibility(View.VISIBLE);
		return mRefresh;
	}
	
	//刷新按钮显示
	public void setRefreshButtonVisibility(int visibility) {
		mRefresh.setVisibility(visibility);
	}

	public void showEmptyTextView() {	
		setImgTextVisibility(true);
		mTvTip.setText(emptyText);
		// Reuses the image set most recently through setTipImage (the empty icon, unless a caller
		// set another); the error and no-data tips do not change it.
		setTipImage(mImgResId);
	}


	public void showErrorTextView() {
		setImgTextVisibility(true);
		setTipText(errorText);
		ImageUtil.loadSyncImage(R.drawable.ic_tip_error, mImgTip);
	}

	public void showErrorTextView(boolean isShowRefreshButton) {
		showErrorTextView();
		// Shows the error tip, then shows the button or removes it from layout.
		setRefreshButtonVisibility(isShowRefreshButton ? View.VISIBLE : View.GONE);
	}

	public void showNoInternet() {
		
		setImgTextVisibility(true);
		mTvTip.setText(getContext().getString(R.string.empty_tip_oninternet));
		ImageUtil.loadSyncImage(R.drawable.ic_tip_error, mImgTip);
	}

	/**
	 * Always uses the fixed empty string and icon, ignoring setEmptyText and setTipImage, and
	 * leaves mImgResId unchanged.
	 */
	public void showNoData() {
		
		setImgTextVisibility(true);
		mTvTip.setText(getContext().getString(R.string.tip_empty));
		ImageUtil.loadSyncImage(R.drawable.ic_tip_empty, mImgTip);
	}

	//设置背景颜色
	@Override
	public void setBackgroundColor(int color) {
		backgroundColor = color;
		mRoot.setBackgroundColor(color);
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
		mTvTip.setTextColor(textColor);
		mRefresh.setTextColor(textColor);
	}

	/**
	 * Also updates the visible text at once, whatever tip is showing.
	 */
	public void setEmptyText(String text) {
		this.emptyText = text;
		mTvTip.setText(text);
	}

	public void showLoading() {
		setImgTextVisibility(false);
	}

	public void hide() {
		// INVISIBLE keeps the view's layout space, unlike GONE.
		setVisibility(View.INVISIBLE);
	}

	/**
	 * true shows image and text and hides the spinner; false is the reverse, used for loading.
	 */
	private void setImgTextVisibility(boolean isShowImageText) {
		int imgTextVisibility = isShowImageText ? View.VISIBLE : View.GONE;
		int progressVisibility = isShowImageText ? View.GONE : View.VISIBLE;

		setVisibility(View.VISIBLE);
		mPbEmpty.setVisibility(progressVisibility);
		mTvTip.setVisibility(imgTextVisibility);
		mImgTip.setVisibility(imgTextVisibility);
	}

	/**
	 * Remembered so showEmptyTextView can reload this image later.
	 */
	public void setTipImage(int resId) {
		mImgResId = resId;
		ImageUtil.loadSyncImage(resId, mImgTip);
	}


	/**
	 * Also overwrites errorText, so a later showErrorTextView shows the text set here, not the
	 * default error string.
	 */
	public void setTipText(String errorText) {
		this.errorText = errorText;
		this.mTvTip.setText(errorText);
	}

}
