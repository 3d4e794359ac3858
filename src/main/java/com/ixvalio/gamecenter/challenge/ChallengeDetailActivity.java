/*
 * Shows the result of a two-player challenge: player A on the left, player B on the right, a
 * verdict line and an animation that tilts a bar and shifts the two player panels. onCreate reads
 * the intent extras. When "hasScore" is set, it compares the opponent's score with the local best
 * and decides the outcome itself. Otherwise requestList fetches the result on
 * ServerData.executorService and hands the JSON string to a Handler created in onCreate, so
 * parsing and view updates run on the main thread. In both paths the outcome goes to
 * rotateAnimation for the motion and to setResult for the text.
 */
package com.ixvalio.gamecenter.challenge;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.ChallengeData;
import com.ixvalio.gamecenter.data.DataManager;
import com.ixvalio.gamecenter.data.GameData;
import com.ixvalio.gamecenter.data.ServerData;
import com.ixvalio.gamecenter.util.ImageUtil;
import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.ixvalio.gamecenter.util.Util;
import com.ixvalio.gamecenter.view.BadoTextView;
import com.ixvalio.gamecenter.view.TipView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 挑战详情
 * 
 */
public class ChallengeDetailActivity extends Activity {

	/**
	 * Application context, used only for ImageUtil.load calls.
	 */
	private Context mContext;

	private TextView mResult;
	private TextView mResultDesc;

	// head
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

	// 顶部bar
	private RelativeLayout mHeader;
	private TextView mTvTitle;
	private ImageView mImgBack;

	// 挑战胜利
	private LinearLayout mLayoutWin;

	// 挑战失败
	private LinearLayout mLayoutFail;
	private LinearLayout mLayoutFailContinue;
	private TextView mTvRemainCount;
	private TextView mTvCountOver;
	private BadoTextView mBTvGiveup;
	private BadoTextView mBTvContinue;

	private BadoTextView mBtvExitWin;
	private TextView mTvReward;
	private BadoTextView mBTvFriend;
	private BadoTextView mBTvCircle;

	// 挑战失败
	private BadoTextView mBTvExitFail;

	/**
	 * Both objects are deserialized from intent extras and read only in the hasScore branch, where
	 * a missing extra would cause a NullPointerException.
	 */
	private GameData currentGameData;// 游戏数据
	private ChallengeData currentChallengeData;

	private TipView loading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_challenge_detail);
		mContext = getApplicationContext();
		// Must run first, because loadImage, loading and every listener below use the view fields,
		// which stay null until initViews binds them.
		initViews();

		loadImage();

		loading.setWhiteProgress();
		loading.setBackgroundColor(0xFF030642);

		String tid = getIntent().getStringExtra("tid");
		String ko = getIntent().getStringExtra("ko");
		String uid1 = getIntent().getStringExtra("uidA");
		String uid2 = getIntent().getStringExtra("uidB");
		boolean hasScore = getIntent().getBooleanExtra("hasScore", false);
		// The key is read as spelled here, so the sender must use the same key; when the extra is
		// absent, highest is 0.
		int highest = getIntent().getIntExtra("higest", 0);
		// A value of 2 reverses the comparison below, so the lower score wins; any other value,
		// including the default 1, means the higher score wins.
		int scoreType = getIntent().getIntExtra("scoreType", 1);
		// Scale passed to Util.getRealScore together with the raw highest score.
		int divider = getIntent().getIntExtra("divider", 1);

		currentGameData = (GameData) getIntent().getSerializableExtra(
				"gameData");
		currentChallengeData = (ChallengeData) getIntent().getSerializableExtra(
				"challengeData");
		boolean isClose = getIntent().getBooleanExtra("isClose", false);

		// Only restyles the header; the back listener set next still calls finish() whatever icon
		// is shown.
		if (isClose) {
			setCloseMode();

		}

		mImgBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Local path: the opponent is A and the current user is B, so no request is made.
		if (hasScore) {
			loading.setVisibility(View.GONE);
			mTvNameA.setText(currentChallengeData.opponentName);
			mTvScoreA.setText(currentChallengeData.opponentScore);
			mTvNameB.setText(DataManager.userName);
			String realScoreB = Util.getRealScore(highest, divider);
			mTvScoreB.setText(realScoreB);

			ImageUtil.load(mContext, currentChallengeData.opponentAvatar,
					mImgIconA);
			ImageUtil.load(mContext, DataManager.avatar, mImgIconB);

			boolean isWin = false;
			// Example: opponent "12.5" and mine "15" with scoreType 1 gives A < B, so isWin is
			// true; with scoreType 2 it is false. A tie counts as a loss unless scoreType is 2. A
			// non-numeric score makes Float.parseFloat throw NumberFormatException.
			if (Float.parseFloat(currentChallengeData.opponentScore) < Float
					.parseFloat(realScoreB)) {
				// A分数 < B分数
				if (scoreType != 2) {
					isWin = true;
				} else {
					isWin = false;
				}
			} else {
				// A分数 >= B分数
				if (scoreType != 2) {
					isWin = false;
				} else {
					isWin = true;
				}
			}
			mResult.setVisibility(View.VISIBLE);

			// The anonymous Runnable can only capture a final local, so isWin is copied here.
			final boolean finalIsWin = isWin;
			// Posting defers the animation until the view has been laid out, so getWidth() in
			// rotateAnimation is no longer 0. Because the user is B, A has won exactly when the
			// user has not.
			mLayoutChallengeDetailLeft.post(new Runnable() {

				@Override
				public void run() {
					rotateAnimation(!finalIsWin);
				}
			});
			setResult(isWin, currentGameData.getName(),
					currentChallengeData.opponentName);

		} else {
			// Server path: the loading view stays visible until the handler receives a message.
			requestList(tid, uid1, uid2, ko, new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					loading.setVisibility(View.GONE);
					if (msg.obj == null) // the request failed (HttpRequest's what -1): no result to read
						return;
					try {
						// Expects data.resultInfo in the reply. A missing key or wrong type throws
						// JSONException, which is only printed, so the screen keeps the loading
						// view hidden and shows no result.
						JSONObject resultInfo = new JSONObject((String) msg.obj)
								.getJSONObject("data").getJSONObject(
										"resultInfo");

						String userNameA = resultInfo.getString("userNameA");
						String avatarA = resultInfo.getString("avatarA");
						int scoreA = resultInfo.getInt("scoreA");

						String userNameB = resultInfo.getString("userNameB");
						String avatarB = resultInfo.getString("avatarB");
						int scoreB = resultInfo.getInt("scoreB");

						// This divider comes from the server and shadows the intent's divider for
						// this branch.
						int divider = resultInfo.getInt("divider");

						String gname = resultInfo.getString("gname");
						
						// Only the exact string "1" counts as a win for A; any other value is
						// treated as a win for B.
						String aWins = resultInfo.getString("Awins");
						
						String uidA = resultInfo.getString("uidA");

						ImageUtil
								.load(mContext, avatarA, mImgIconA);
						ImageUtil
								.load(mContext, avatarB, mImgIconB);
						mTvNameA.setText(userNameA);
						mTvNameB.setText(userNameB);
						
						mTvScoreA.setText(Util.getRealScore(scoreA, divider));
						mTvScoreB.setText(Util.getRealScore(scoreB, divider));
						
						if (aWins.equals("1")) {
							rotateAnimation(true);
						} else {
							rotateAnimation(false);
						}
						
						mResult.setVisibility(View.VISIBLE);
						
						// Works out which side the stored user is on. Example: uidA "42" with
						// stored UID 42 and Awins "1" gives setResult(true, gname, userNameB). If
						// the stored user is B, the same reply gives setResult(false, gname,
						// userNameA).
						if(uidA.equals(String.valueOf(PreferencesUtil.getInstance().getUID()))) {
							String opponentName = userNameB;
							if(aWins.equals("1")) {
								setResult(true, gname, opponentName);
							} else {
								setResult(false, gname, opponentName);
							}
						} else {
							String opponentName = userNameA;
							if(aWins.equals("1")) {
								setResult(false, gname, opponentName);
								
							} else {
								setResult(true, gname, opponentName);
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				};
			});

		}

	}

	/**
	 * Chooses the win or fail string pair; both format strings take the game name first and the
	 * opponent name second.
	 */
	private void setResult(boolean isWins, String gameName, String opponentName) {
		String result = null;
		String resultDesc = null;
		if(isWins) {
			result = getString(R.string.challenge_result_win);
		} else {
			result = getString(R.string.challenge_result_fail);
		}
		
		if(isWins) {
			resultDesc = String.format(getString(R.string.challenge_result_desc_win), gameName, opponentName);
		} else {
			resultDesc = String.format(getString(R.string.challenge_result_desc_fail), gameName, opponentName);
		}
		
		mResult.setText(result);
		mResultDesc.setText(resultDesc);
		
	}

	/**
	 * Loads fixed drawables; both side circles share one drawable.
	 */
	private void loadImage() {
		ImageUtil.loadSyncImage(R.drawable.challenge_bg, mImageBg);
		ImageUtil.loadSyncImage(R.drawable.ic_challenge_detail_part_bg,
				mImgChallengePartBg);

		ImageUtil.loadSyncImage(R.drawable.ic_challenge_detail_part_circle,
				mImgCircleA);
		ImageUtil.loadSyncImage(R.drawable.ic_challenge_detail_part_circle,
				mImgCircleB);

	}

	/**
	 * Each cast must match the view type in activity_challenge_detail, or findViewById's result
	 * throws ClassCastException here.
	 */
	private void initViews() {
		loading = (TipView) findViewById(R.id.loading);
		
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mHeader = (RelativeLayout) findViewById(R.id.header);
		mImgBack = (ImageView) findViewById(R.id.img_back);

		mImgCircleA = (ImageView) findViewById(R.id.img_challenge_detail_circle_left);
		mImgCircleB = (ImageView) findViewById(R.id.img_challenge_detail_circle_right);
		mLayoutChallengeDetailRight = (RelativeLayout) findViewById(R.id.layout_challenge_detail_right);
		mLayoutChallengeDetailLeft = (RelativeLayout) findViewById(R.id.layout_challenge_detail_left);
		mImgChallengePartLinear = (ImageView) findViewById(R.id.img_challenge_part_linear);
		mImgChallengePartBg = (ImageView) findViewById(R.id.img_challenge_part_bg);
		mImageBg = (ImageView) findViewById(R.id.img_bg);

		mImgIconA = (ImageView) findViewById(R.id.img_challenge_a);
		mImgIconB = (ImageView) findViewById(R.id.img_challenge_b);
		mTvNameA = (TextView) findViewById(R.id.tv_challenge_name_a);
		mTvNameB = (TextView) findViewById(R.id.tv_challenge_name_b);
		mTvScoreA = (TextView) findViewById(R.id.tv_challenge_score_a);
		mTvScoreB = (TextView) findViewById(R.id.tv_challenge_score_b);

		mResult = (TextView) findViewById(R.id.tv_challenge_result);
		mResultDesc = (TextView) findViewById(R.id.tv_challenge_result_desc);

		mLayoutWin = (LinearLayout) findViewById(R.id.layout_challenge_detail_win);

		mLayoutFail = (LinearLayout) findViewById(R.id.layout_challenge_detail_fail);
		mLayoutFailContinue = (LinearLayout) findViewById(R.id.layout_challenge_detail_continue);
		mTvRemainCount = (TextView) findViewById(R.id.tv_challenge_detail_remain_count);
		mTvCountOver = (TextView) findViewById(R.id.tv_challenge_detail_over);
		mBTvGiveup = (BadoTextView) findViewById(R.id.tv_challenge_detail_giveup);
		mBTvContinue = (BadoTextView) findViewById(R.id.tv_challenge_detail_continue);

		mBtvExitWin = (BadoTextView) findViewById(R.id.tv_challenge_detail_exit_win);
		mTvReward = (TextView) findViewById(R.id.tv_challenge_detail_reward);
		mBTvFriend = (BadoTextView) findViewById(R.id.tv_challenge_detail_friend);
		mBTvCircle = (BadoTextView) findViewById(R.id.tv_challenge_detail_circle);

		mBTvExitFail = (BadoTextView) findViewById(R.id.tv_challenge_detail_exit_fail);

	}

	/**
	 * 修改View为顶部带有关闭图标的模式
	 */
	private void setCloseMode() {

		// Makes the header background transparent and hides the title, leaving only the icon,
		// which is switched to a close mark.
		mHeader.setBackgroundColor(getResources().getColor(
				R.color.transparence_00));

		mTvTitle.setVisibility(View.GONE);

		// 关闭X
		mImgBack.setImageResource(R.drawable.ic_close);
	}

	private void showWin() {
		// The win and fail panels exclude each other: each method shows one panel and hides the
		// other.
		mLayoutFail.setVisibility(View.GONE);

		mLayoutWin.setVisibility(View.VISIBLE);

		mTvReward.setText(Html.fromHtml("奖励：<font color=\"#fff660\">200巴朵币</font>"));
	}

	private void showFail() {
		mLayoutFail.setVisibility(View.VISIBLE);

		mLayoutWin.setVisibility(View.GONE);

		int remainCount = 4;

		// With no attempts left, the continue row is removed and the exit button is shown.
		// Otherwise the "over" notice is made INVISIBLE rather than GONE, so it still keeps its
		// space in the layout.
		if (remainCount == 0) {
			mTvRemainCount.setText(Html
					.fromHtml("剩余挑战次数：<font color=\"#00f6ff\">" + 0 + "</font>"));

			mTvCountOver.setVisibility(View.VISIBLE);
			mLayoutFailContinue.setVisibility(View.GONE);

			mBTvExitFail.setVisibility(View.VISIBLE);

		} else {
			mTvRemainCount
					.setText(Html
							.fromHtml("剩余挑战次数：<font color=\"#00f6ff\">"
									+ remainCount + "</font>"));

			mTvCountOver.setVisibility(View.INVISIBLE);
			mLayoutFailContinue.setVisibility(View.VISIBLE);

			mBTvExitFail.setVisibility(View.GONE);
		}
	}

	/**
	 * 转动动画
	 * 
	 * @param isAWins
	 */
	private void rotateAnimation(boolean isAWins) {
		// Rotation is about the bar's center: -30 degrees (counter-clockwise in Android) when A
		// wins, +30 when B wins.
		int loseFlag = isAWins ? 0 : 1;// a赢 0,b赢 1
		int degree = loseFlag == 0 ? -30 : 30;

		RotateAnimation rotateLeftSelf = new RotateAnimation(0, degree,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
	
		rotateLeftSelf.setDuration(1000);
		// Without fill-after, the bar would snap back to horizontal when the second ends.
		rotateLeftSelf.setFillAfter(true);
		mImgChallengePartLinear.startAnimation(rotateLeftSelf);

		// ------------------------------------------
		// 平移

		int halfWidth = mImgChallengePartLinear.getWidth() / 2;
		// 0.866 approximates √3/2, and 0.5 is the sine of 30 degrees. Example: width 400 gives
		// halfWidth 200, translateXH = (200 − 173.2) → 26 after the int cast, and −26 when A wins;
		// translateYH = 100.
		final double ratio = 0.866;
		// distance H = 1/2d,根号3 /2 D
		int translateXH = (int) ((halfWidth - ratio * halfWidth) * (loseFlag == 0 ? -1
				: 1));
		int translateYH = (int) (0.5 * halfWidth);

		/** 向上平移 */
		TranslateAnimation startTransA = new TranslateAnimation(0, translateXH,
				0, -translateYH);
		startTransA.setDuration(1000);
		startTransA.setFillAfter(true);

		/** 向下平移 */
		TranslateAnimation endTransA = new TranslateAnimation(0, -translateXH,
				0, translateYH);
		endTransA.setDuration(1000);
		endTransA.setFillAfter(true);

		/** 左右两边的圆，设置动画 */
		if (loseFlag == 0) {
			mLayoutChallengeDetailLeft.startAnimation(startTransA);
			mLayoutChallengeDetailRight.startAnimation(endTransA);

		} else {
			mLayoutChallengeDetailLeft.startAnimation(endTransA);
			mLayoutChallengeDetailRight.startAnimation(startTransA);
		}

	}

	/**
	 * Static so it needs no activity state. The request runs on the executor thread, and each
	 * reply reaches the caller only as a Message on the handler's own thread.
	 */
	public static void requestList(final String tid, final String uid1,
			final String uid2, final String ko, final Handler handler) {
		ServerData.executorService.submit(new Runnable() {
			public void run() {
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				paramList.add(new BasicNameValuePair("tid", tid));
				paramList.add(new BasicNameValuePair("uid1", uid1));
				paramList.add(new BasicNameValuePair("uid2", uid2));
				paramList.add(new BasicNameValuePair("ko", ko));
				// The handler is passed in so HttpRequest can report a failure to it directly.
				JSONObject json = Util.HttpRequest("https://www.app-host.example/app/challenge/getuserchallengeresultdetailv2",
						paramList, handler);
				if (json == null) // the request failed: HttpRequest has sent the handler what -1
					return;
				// The message is taken from the pool already targeted at this handler; what 0
				// marks success.
				Message msg = handler.obtainMessage();
				msg.what = 0;
				// Sent as a String because the handler parses it back into a JSONObject.
				msg.obj = json.toString();
				handler.sendMessage(msg);
			}
		});
	}

}
