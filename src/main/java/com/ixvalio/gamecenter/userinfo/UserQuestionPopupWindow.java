/*
 * Small popup that shows the user's challenge win count centred above a target view. The content
 * is inflated once in the constructor and reused. Each showTop call refreshes the text, measures
 * the content and places the window from the target's screen location.
 */
package com.ixvalio.gamecenter.userinfo;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;

public class UserQuestionPopupWindow extends PopupWindow{

	int popupWidth;
	int popupHeight;
	
	View view;
	TextView mTvChallengeWinCount;
	
	Context mContext;
	
	int[] location = new int[2];

	public UserQuestionPopupWindow(Context context) {
		super(context);
		mContext = context;
		init(context);
	}

	private void init(Context context) {
		view = LayoutInflater.from(context).inflate(R.layout.view_userinfo_question, null);
		mTvChallengeWinCount = (TextView) view.findViewById(R.id.tv_userinfo_challenge_win_count);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setAnimationStyle(R.style.PopupAnimation);
		setTouchable(true);
		setOutsideTouchable(true);
		// A background drawable is set so that touches outside the popup dismiss it.
		setBackgroundDrawable(new BitmapDrawable());
		setContentView(view);
	}

	/**
	 * Show popup window.
	 * And set the popup window's position dynamically based on the position of the target view
	 * @param target
	 * @param challengeWincount
	 * @param offsetX
	 * @param offsetY 
	 */
	public void showTop(View target, String challengeWincount, int offsetX, int offsetY) {

		mTvChallengeWinCount.setText(String.format(mContext.getString(R.string.userinfo_challenge_win_count), challengeWincount));

		// calculate width and height of view
		view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// The content is measured with no limits because the wrap_content window has not been laid
		// out yet. For example, a target at x 100 and y 500 that is 200 wide, with a 120 by 80
		// popup and zero offsets, shows at x 100 + 100 - 60 = 140 and y 500 - 80 = 420.
		popupWidth = view.getMeasuredWidth();
		popupHeight = view.getMeasuredHeight();

		// get the location of target
		target.getLocationOnScreen(location);

		// calculate the position to show
		showAtLocation(target, Gravity.NO_GRAVITY, location[0] + target.getWidth() / 2 - popupWidth / 2 + offsetX, location[1] - popupHeight + offsetY);

	}
}
