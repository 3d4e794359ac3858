/*
 * Shows the medal guide image as a full-screen popup that closes on a tap anywhere on it.
 * Everything is built in the constructor, and showMedalGuide then anchors the popup at the top of
 * the activity's content view. On the first layout pass, if the screen is taller than the inflated
 * layout, view_holder is shortened by the difference.
 */
package com.ixvalio.gamecenter.userinfo;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.util.ImageUtil;

public class UserinfoGuideTip extends PopupWindow{

	private Activity mContext;
	private ImageView contentView;
	private View viewholder;

	public UserinfoGuideTip(Activity context) {
		super(context);
		mContext = context;
		init(context);
	}

	private void init(Context context) {
		final View view = LayoutInflater.from(context).inflate(
				R.layout.view_userinfo_guide_tip, null);
		contentView = (ImageView) view
				.findViewById(R.id.img_userinfo_guide_tip);
		viewholder = view.findViewById(R.id.view_holder);
		// The image is loaded before the view is set as the popup content.
		ImageUtil.loadSyncImage(R.drawable.medal_guide_tip,contentView);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setAnimationStyle(R.style.PopupAnimation);
		ColorDrawable dw = new ColorDrawable(0x00000000);
		this.setBackgroundDrawable(dw);
		this.setOutsideTouchable(true);
		//设置弹出窗体可点击
		this.setBackgroundDrawable(new BitmapDrawable());
		this.setContentView(view);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}

		});

		contentView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					// isFirst lives in this listener, and the listener is never removed, so the
					// resize runs only on the first layout.
					boolean isFirst = true;
					@Override
					public void onGlobalLayout() {
						if(isFirst){
							isFirst = false;
							DisplayMetrics metric = new DisplayMetrics();
							mContext.getWindowManager().getDefaultDisplay().getMetrics(metric);
							int screenHeight =  metric.heightPixels;
							int viewHeight = view.getMeasuredHeight();
							if (screenHeight > viewHeight) {
								// For example, with a screen of 1920 px, a layout of 1800 px and a
								// holder of 300 px, the holder becomes 300 - 120 = 180 px.
								int realheight = viewholder.getMeasuredHeight() - (screenHeight - viewHeight);
								viewholder.setLayoutParams(new LinearLayout.LayoutParams(viewholder.getMeasuredWidth(),realheight));
							}
						}

					}
				});



	}



	public void showMedalGuide() {

		// Anchored to the activity's content view, so the activity window must already be
		// attached.
		this.showAtLocation(
				(View) mContext.getWindow().getDecorView()
						.findViewById(android.R.id.content),
				Gravity.TOP, 0, 0);

	}

}
