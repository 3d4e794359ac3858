/*
 * Draws a TextView on a rounded, bordered shape whose stroke, radius and fill start from defaults,
 * can be overridden by XML attributes, and can later change through setters. init reads the
 * attributes, takes a private copy of the layer-drawable resource, and keeps its shape layer in
 * gradientDrawable so later calls edit that layer in place. Every path that touches the background
 * first saves the current padding and then applies it again afterwards, because installing a
 * background drawable can replace the view's padding with the drawable's own.
 */
package com.ixvalio.gamecenter.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;

public class BadoTextView extends TextView{

	/**
	 * Fully transparent, since the alpha byte is zero, so by default only the border shows.
	 */
	private static final int BACKGROUND_COLOR_DEFAULT 	= 0x00000000;
	private static final int BORDER_COLOR_DEFAULT 		= 0xff2dfaff;
	/**
	 * Both defaults are raw pixels used only when the attribute is absent; a value given in XML in
	 * dp is converted to pixels by getDimensionPixelSize.
	 */
	private static final int BORDER_RADIUS_DEFAULT 		= 20;
	private static final int BORDER_WIDTH_DEFAULT 		= 4; // 默认值

	/**
	 * Padding cache written by savePadding and pushed back by the no-argument setPadding around
	 * each background change.
	 */
	protected int mPaddingLeft = 0;
	protected int mPaddingRight = 0;
	protected int mPaddingTop = 0;
	protected int mPaddingBottom  = 0;
	protected int mBorderWidth = BORDER_WIDTH_DEFAULT;
	protected int mBorderColor = BORDER_COLOR_DEFAULT;
	protected int mBorderRadius = BORDER_RADIUS_DEFAULT;
	protected int mBackgroundColor = BACKGROUND_COLOR_DEFAULT;

	private GradientDrawable gradientDrawable;

	public BadoTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	public BadoTextView(Context context) {
		this(context, null);
	}

	public BadoTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * 初始化参数
	 */
	@TargetApi(16)
	private void init(Context context, AttributeSet attrs, int defStyle) {
		// 保存设置的Padding值
		savePadding();

		// 从xml中获取属性
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BadoTextView);
		// Only attributes actually present in XML are visited, so any attribute left out keeps its
		// field default.
		int count = typedArray.getIndexCount();    
		for(int i = 0; i < count; i++) {
			int attr = typedArray.getIndex(i);
			switch (attr) {
			case R.styleable.BadoTextView_bordColor:
				mBorderColor = typedArray.getColor(attr, BORDER_COLOR_DEFAULT);
				break;
			case R.styleable.BadoTextView_bordWidth:
				int sizeInDp = typedArray.getDimensionPixelSize(attr, BORDER_WIDTH_DEFAULT);   

				// 兼容所有设备的以dp为单位的dimen单位
				mBorderWidth = sizeInDp;
				break;
			case R.styleable.BadoTextView_bordRadius:
				int radius = typedArray.getDimensionPixelSize(attr, BORDER_RADIUS_DEFAULT);   
				// 兼容所有设备的以dp为单位的dimen单位
				mBorderRadius = radius;
				break;
			case R.styleable.BadoTextView_textColor:
				// The shape's fill colour comes from the textColor attribute of this styleable.
				mBackgroundColor = typedArray.getColor(attr, BACKGROUND_COLOR_DEFAULT);
				break;
			default:
				break;
			}
		}
		// Must come after the loop; the TypedArray cannot be read once recycled.
		typedArray.recycle();

		/*
		 * 1、获取LayerDrawable， gradientDrawable用于更新属性
		 * 2、设置边框的颜色与宽度
		 * 3、设置背景颜色
		 */
		LayerDrawable layerDrawable = (LayerDrawable) getResources().getDrawable(R.drawable.bado_textview_background);
		// Its own state: the drawables of one resource share theirs, so one view's border and
		// colours would show on the others.
		layerDrawable.mutate();
		// The layer with this id must be a GradientDrawable (a shape), otherwise the cast throws
		// while the view is being constructed.
		gradientDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.bado_textview_backgroud_item);
		gradientDrawable.setStroke(mBorderWidth, mBorderColor); // 设置边框
		gradientDrawable.setCornerRadius(mBorderRadius);
		gradientDrawable.setColor(mBackgroundColor);

		// setBackground exists from API 16; older versions fall back to setBackgroundDrawable, and
		// @TargetApi keeps lint quiet about the newer call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			this.setBackground(layerDrawable);
		} else {
			this.setBackgroundDrawable(layerDrawable);
		}

		// 设置Padding，用于修复Padding值被抹掉
		setPadding();
	}

	/**
	 * 保存Padding值
	 */
	private void savePadding(int l, int t, int r, int b) {
		this.mPaddingLeft = l;
		this.mPaddingTop = t;
		this.mPaddingRight = r;
		this.mPaddingBottom = b;         
	}

	/**
	 * 修复Padding
	 */
	private void setPadding() {
		setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
	}

	/**
	 * Text and border get the same colour in one call.
	 */
	public void setTextBorderColor(int color) {
		setTextColor(color);
		setBorderColor(color);
	}

	/**
	 * 设置边框颜色
	 */
	public void setBorderColor(int borderColor) {
		// 保存设置的Padding值
		savePadding();

		mBorderColor = borderColor;
		gradientDrawable.setStroke(mBorderWidth, mBorderColor);

		// 设置Padding，用于修复Padding值被抹掉
		setPadding();
	}

	/**
	 * Overridden so a colour changes only the shape's fill and keeps border and radius, instead of
	 * View replacing the whole background with a plain colour.
	 */
	@Override
	public void setBackgroundColor(int color) {
		// 保存设置的Padding值
		savePadding();

		mBackgroundColor = color;
		gradientDrawable.setColor(mBackgroundColor);

		// 设置Padding，用于修复Padding值被抹掉
		setPadding();
	}

	/**
	 * 保存Padding值
	 */
	private void savePadding() {
		// Reads the padding currently in effect, including any set from XML by the super
		// constructor before init ran.
		savePadding(this.getPaddingLeft(), this.getPaddingTop(),
				this.getPaddingRight(), this.getPaddingBottom());
	}

}
