/*
 * Builds a vertical, centered, clickable item in code: a 48dp square icon with a selector
 * background, and below it, 6dp lower, a text fixed at two lines. The text ends in an ellipsis
 * when it is too long, so items in a row stay the same height. update sets the text and replaces
 * the launcher-icon placeholder with the image loaded from the given address.
 */
package com.ixvalio.gamecenter.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.util.DensityUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 水平横向组件中的每一项，有一图片，图片下方一文本描述。
 * 
 *
 */
public class BDHorizontalViewItem extends LinearLayout
{
	
	ImageView imageView;
	TextView textView;
	
	public BDHorizontalViewItem(Context context)
	{
		this(context, null, 0);
	}

	public BDHorizontalViewItem(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public BDHorizontalViewItem(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}
	
	private void init(Context context, AttributeSet attrs, int defStyle)
	{
		imageView = new ImageView(context);
		textView = new TextView(context);
		
		imageView.setImageResource(R.drawable.ic_launcher);
		imageView.setLayoutParams(new LayoutParams(
				DensityUtil.dip2px(context, 48),DensityUtil.dip2px(context, 48)));
		LayoutParams lp = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, DensityUtil.dip2px(context, 6), 0, 0);
		
		textView.setLayoutParams(lp);
		
		// Setting both the minimum and the maximum to 2 lines keeps one-line names as tall as
		// two-line ones.
		textView.setMaxLines(2);
		textView.setMinLines(2);
		textView.setEllipsize(TextUtils.TruncateAt.END);
		 
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		
		addView(imageView);
		addView(textView);
		
		setClickable(true);
		
		// 设置选择器
		imageView.setBackgroundResource(R.drawable.base_item_selector);

	} 
	
	/**
	 * 更新组件内容
	 * @param name 文本描述
	 * @param url 图片地址
	 */
	public void update(String name, String url)
	{
		textView.setText(name);
		// The loader fills imageView asynchronously, so the placeholder or the previous image
		// stays visible until loading finishes.
		ImageLoader.getInstance().displayImage(url, imageView);
		
	}
 }
