/*
 * Full-screen popup that shows the result of a score challenge between the opponent (side A) and
 * the local player (side B). showShade first fills names, scores and avatars through loadData,
 * which picks the win or fail panel along with its reward or remaining-tries text. It then shows
 * the popup centred over the activity content and tilts the bar towards the result. Both steps
 * apply the same rule: normally the higher score wins, and in mode 2 the lower. Callers supply
 * exit behaviour with setCloseListener and route the back key through handleBack, while "continue"
 * only dismisses the popup.
 */
package com.ixvalio.gamecenter.challenge;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.ChallengeData;
import com.ixvalio.gamecenter.data.GameData;
import com.ixvalio.gamecenter.util.DensityUtil;
import com.ixvalio.gamecenter.util.ImageUtil;
import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.ixvalio.gamecenter.view.BadoTextView;
import com.ixvalio.gamecenter.view.TipView;

public class ChallengeAcceptShade extends PopupWindow {
	private TipView loading;

	private ImageView mImgCircleA;
	private ImageView mImgCircleB;
	private RelativeLayout mLayoutChallengeDetailRight;
	private RelativeLayout mLayoutChallengeDetailLeft;
	private ImageView mImgChallengePartLinear;
	private ImageView mImgChallengePartBg;
	private ImageView mImageBg;

	private ImageView mImgIconA;
	private ImageView mImgIconB;
	private TextView mTvNameA;
	private TextView mTvNameB;
	private TextView mTvScoreA;
	private TextView mTvScoreB;
	private TextView mResult;
	private LinearLayout mLayoutWin;
	private LinearLayout mLayoutFail;
	private LinearLayout mLayoutFailContinue;
	private TextView mTvWinTalent;
	private TextView mTvRemainCount;
	private TextView mTvCountOver;
	private BadoTextView mBTvGiveup;
	private BadoTextView mBTvContinue;
	private BadoTextView mBTvExitFail;
	private TextView mTvReward;
	private BadoTextView mBtvExitWin;

	private ChallengeData mCurrentChallengeData;

	private BroadcastReceiver finishPk = null;

	private Context mContext;

	private GameData currentGameData;
	private ChallengeData currentChallengeData;

	/**
	 * Read by refreshResult to decide whether talent is added or subtracted. showWin sets it true,
	 * and only showFail with no tries left sets it false; a fail with tries remaining keeps the
	 * earlier value.
	 */
	private boolean mWin = false;

	public ChallengeAcceptShade(Context context) {
		super(context);
		mContext = context;
		init(context);
	}

	private void init(Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.view_challenge_accept_shade, null);
		initViews(view);
		loadImage();
		initListeners();
		// Matching the parent in both directions lets the popup and its translucent background
		// cover the whole window.
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.MATCH_PARENT);
		setAnimationStyle(R.style.PopupAnimation);

		// ARGB black with alpha 0xe5 (229 of 255, about 90% opaque), so the screen behind stays
		// faintly visible.
		setBackgroundDrawable(new ColorDrawable(0xe5000000));
		setOutsideTouchable(true);
		setContentView(view);

	}

	private void initListeners() {
		// Continue only closes the popup; whatever follows is left to the caller.
		mBTvContinue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	private void updateViews() {
	}

	private void loadImage() {
		// These decorations are set once at construction, not on each showShade call.
		ImageUtil.loadSyncImage(R.drawable.ic_challenge_detail_part_bg, mImgChallengePartBg);
		ImageUtil.loadSyncImage(R.drawable.ic_challenge_detail_part_circle, mImgCircleA);

		ImageUtil.loadSyncImage(R.drawable.ic_challenge_detail_part_circle, mImgCircleB);
	}

	private void initViews(View container) {
		loading = (TipView) container.findViewById(R.id.loading);
		mImgCircleA = (ImageView) container.findViewById(R.id.img_challenge_detail_circle_left);
		mImgCircleB = (ImageView) container.findViewById(R.id.img_challenge_detail_circle_right);
		mLayoutChallengeDetailRight = (RelativeLayout) container.findViewById(R.id.layout_challenge_detail_right);
		mLayoutChallengeDetailLeft = (RelativeLayout) container.findViewById(R.id.layout_challenge_detail_left);
		mImgChallengePartLinear = (ImageView) container.findViewById(R.id.img_challenge_part_linear);
		mImgChallengePartBg = (ImageView) container.findViewById(R.id.img_challenge_part_bg);
		mImageBg = (ImageView) container.findViewById(R.id.img_bg);

		mImgIconA = (ImageView) container.findViewById(R.id.img_challenge_a);
		mImgIconB = (ImageView) container.findViewById(R.id.img_challenge_b);
		mTvNameA = (TextView) container.findViewById(R.id.tv_challenge_name_a);
		mTvNameB = (TextView) container.findViewById(R.id.tv_challenge_name_b);
		mTvScoreA = (TextView) container.findViewById(R.id.tv_challenge_score_a);
		mTvScoreB = (TextView) container.findViewById(R.id.tv_challenge_score_b);
		mResult = (TextView) container.findViewById(R.id.tv_challenge_result);
		mLayoutWin = (LinearLayout) container.findViewById(R.id.layout_challenge_detail_win);
		mLayoutFail = (LinearLayout) container.findViewById(R.id.layout_challenge_detail_fail);
		mLayoutFailContinue = (LinearLayout) container.findViewById(R.id.layout_challenge_detail_continue);
		mTvWinTalent = (TextView) container.findViewById(R.id.tv_challenge_detail_talent);
		mTvRemainCount = (TextView) container.findViewById(R.id.tv_challenge_detail_remain_count);
		mTvCountOver = (TextView) container.findViewById(R.id.tv_challenge_detail_over);
		mBTvGiveup = (BadoTextView) container.findViewById(R.id.tv_challenge_detail_giveup);
		mBTvContinue = (BadoTextView) container.findViewById(R.id.tv_challenge_detail_continue);
		mBtvExitWin = (BadoTextView) container.findViewById(R.id.tv_challenge_detail_exit_win);
		mTvReward = (TextView) container.findViewById(R.id.tv_challenge_detail_reward);
		mBTvExitFail = (BadoTextView) container.findViewById(R.id.tv_challenge_detail_exit_fail);
	}

	// Tilts the bar towards the loser and moves both sides along the circle accordingly
	private void rotateAnimation(boolean isAWins) {
		// Direction 0 means A won and 1 means B won. A win for A turns the bar -30 degrees
		// (counter-clockwise), and a win for B turns it +30 degrees.
		int direction = isAWins ? 0 : 1;

		int angle = direction != 0 ? 30 : -30;

		RotateAnimation rotateAnimation = new RotateAnimation(0f, angle, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(1000);
		rotateAnimation.setFillAfter(true);

		mImgChallengePartLinear.startAnimation(rotateAnimation);

		// Half of 200dp in pixels serves as the circle's radius r. Then y = r·sin30° and x = r −
		// r·cos30° (0.866), so both sides follow the bar's 30° tilt. Example: if dip2px yields 400
		// px, r = 200, y = 100 and x = (int)(200 − 173.2) = 26.
		int paddingTopWidth = DensityUtil.dip2px(mContext, 200) / 2;

		int y = (int) (paddingTopWidth * 0.5);
		int x = (direction != 0 ? 1 : -1) * (int) (paddingTopWidth - paddingTopWidth * 0.866);
		TranslateAnimation translateAnimationUp = new TranslateAnimation(0, x, 0, -y);
		translateAnimationUp.setDuration(1000);
		translateAnimationUp.setFillAfter(true);
		TranslateAnimation translateAnimationDown = new TranslateAnimation(0, -x, 0, y);
		translateAnimationDown.setDuration(1000);
		translateAnimationDown.setFillAfter(true);
		// When B wins, the left side rises and the right side drops; when A wins, the reverse
		// happens. fillAfter keeps both sides in their final positions.
		if (direction != 0) {
			mLayoutChallengeDetailLeft.startAnimation(translateAnimationUp);
			mLayoutChallengeDetailRight.startAnimation(translateAnimationDown);
		} else {
			mLayoutChallengeDetailLeft.startAnimation(translateAnimationDown);
			mLayoutChallengeDetailRight.startAnimation(translateAnimationUp);
		}
	}

	public void showShade(Activity context, int mode, int count, ChallengeData mChallenge, String myName, float myScore, String myUrl) {
		// Filled before showing, so the popup never appears with empty fields.
		loadData(mode, count, mChallenge, myName, myScore, myUrl);

		// Anchored to the activity's content view and centred with no offset. The activity's
		// window must already be attached, so call this only once the activity is displayed.
		showAtLocation((View) context.getWindow().getDecorView().findViewById(android.R.id.content), Gravity.CENTER, 0, 0);

		// In mode 2 the lower score wins
		boolean scoreResult = mode == 2 ? myScore > Float.valueOf(mChallenge.opponentScore)
				: myScore < Float.valueOf(mChallenge.opponentScore);

		// Here true means the opponent (side A) won. Example in normal mode: opponent 120 against
		// my 90 gives true.
		rotateAnimation(scoreResult);
	}

	private void loadData(int mode, int count, ChallengeData mChallenge, String myName, float myScore, String myUrl) {
		mTvNameA.setText(mChallenge.opponentName);
		mTvNameB.setText(myName);
		mTvScoreA.setText(mChallenge.opponentScore + "");
		// The float is shown as Java formats it, so a score of 90 appears as "90.0".
		mTvScoreB.setText(myScore + "");

		ImageUtil.load(mContext, mChallenge.opponentAvatar, mImgIconA);
		ImageUtil.load(mContext, myUrl, mImgIconB);

		// Example: opponent 120 against my 150 is a win in normal mode and a fail in mode 2. An
		// exact tie is false in both modes, so a tie shows the fail panel.
		boolean scoreResult = Float.valueOf(mChallenge.opponentScore) < myScore;
		if (mode == 2) {
			scoreResult = Float.valueOf(mChallenge.opponentScore) > myScore;
		}
		String winResult = "";
		if (scoreResult) {
			winResult = mContext.getString(R.string.challenge_result_win);
		} else {
			winResult = mContext.getString(R.string.challenge_result_fail);
		}
		mResult.setText(winResult);

		// Kept for closePk, which reads its tid.
		mCurrentChallengeData = mChallenge;

		if (scoreResult) {
			showWin(Integer.valueOf(mCurrentChallengeData.winCoins), mCurrentChallengeData.winTalent);
		} else {
			showFail(count, Integer.valueOf(mChallenge.loseCoins), mChallenge.loseTalent);
		}
	}

	/**
	 * The talent shown is the stored value plus the gain, e.g. stored 300 with talent 20 shows
	 * "320（+20）". The stored value itself is not changed here.
	 */
	private void showWin(int coins, int talent) {
		mWin = true;
		mLayoutFail.setVisibility(View.GONE);
		mLayoutWin.setVisibility(View.VISIBLE);
		mTvReward.setText(Html.fromHtml("奖励: <font color=\"#fff660\">" + coins + "巴朵币</font>"));
		mTvWinTalent.setText(Html.fromHtml("达人指数: <font color=\"#f420fc\">" + (PreferencesUtil.getInstance().getTalentValue() + talent) + "（+" + talent + "）</font>"));
	}

	/**
	 * A remainCount of 0 means no tries are left: the panel shows the coins lost and the reduced
	 * talent, hides the continue row and shows the exit button. Any other count shows the tries
	 * remaining and keeps the continue row.
	 */
	private void showFail(int remainCount, int coins, int talent) {
		mLayoutFail.setVisibility(View.VISIBLE);
		mLayoutWin.setVisibility(View.GONE);

		if (remainCount == 0) {
			mWin = false;
			mTvRemainCount.setText(Html.fromHtml("失去金币: <font color=\"#fff660\">" + coins + "巴朵币</font>"));
			mTvCountOver.setText(Html.fromHtml("达人指数: <font color=\"#f420fc\">" + (PreferencesUtil.getInstance().getTalentValue() - talent) + "（-" + talent + "）</font>"));
			mTvCountOver.setVisibility(View.VISIBLE);
		
			mLayoutFailContinue.setVisibility(View.GONE);
			mBTvExitFail.setVisibility(View.VISIBLE);
		} else {
			mTvRemainCount.setText(Html.fromHtml("剩余挑战次数: <font color=\"#00f6ff\">" + remainCount + "</font>"));
			mTvCountOver.setVisibility(View.INVISIBLE);
			mLayoutFailContinue.setVisibility(View.VISIBLE);
			mBTvExitFail.setVisibility(View.GONE);
		}

	}

	/**
	 * The same listener serves give-up and both exit buttons, so it must handle closing from
	 * either the win panel or the fail panel.
	 */
	public void setCloseListener(View.OnClickListener mOnCloseListener) {
		mBTvGiveup.setOnClickListener(mOnCloseListener);
		mBTvExitFail.setOnClickListener(mOnCloseListener);
		mBtvExitWin.setOnClickListener(mOnCloseListener);
	}

	/**
	 * Maps the back key to the button the current panel shows: WIN presses exit-win, FAIL with no
	 * tries left presses exit-fail, and FAIL otherwise presses continue. Any other state does
	 * nothing. performClick runs the same listener as a tap, so the exits act only after
	 * setCloseListener.
	 */
	public void handleBack(int count, PkStatus mCurrentState) {
		if (mCurrentState == PkStatus.WIN) {
			mBtvExitWin.performClick();
		} else if (mCurrentState == PkStatus.FAIL) {
			if (count <= 0) {
				mBTvExitFail.performClick();
			} else {
				mBTvContinue.performClick();
			}
		}
	}

	/**
	 * Redraws only the talent line with a new delta, e.g. stored 300 and delta 15 shows "315（+15）"
	 * after a win or "285（-15）" otherwise. In the fail case it also makes that line visible.
	 */
	public void refreshResult(int costTalentValue) {
	
		if (mWin) {
			mTvWinTalent.setText(Html.fromHtml("达人指数: <font color=\"#f420fc\">" + (PreferencesUtil.getInstance().getTalentValue() + costTalentValue) + "（+" + costTalentValue + "）</font>"));
		} else {
			mTvCountOver.setText(Html.fromHtml("达人指数: <font color=\"#f420fc\">" + (PreferencesUtil.getInstance().getTalentValue() - costTalentValue) + "（-" + costTalentValue + "）</font>"));
			mTvCountOver.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sends the current challenge's tid under this action, so a receiver registered for it can
	 * close that challenge. loadData must have run first, or mCurrentChallengeData is null.
	 */
	private void closePk() {
		Intent intent2 = new Intent("com.ixvalio.gamecenter.gameclosechallenge");
		intent2.putExtra("tid", mCurrentChallengeData.tid);
		mContext.sendBroadcast(intent2);
	}
}
