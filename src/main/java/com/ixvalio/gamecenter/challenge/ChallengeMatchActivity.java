/*
 * Shows the matchmaking screen before a challenge game: the player's own avatar and name, a
 * spinning radar, then the opponent and a VS badge, and after a fixed delay it starts the game and
 * closes itself. If the Intent carries an opponent (hasOpponent), that opponent is shown at once,
 * and either talent values (invite) or fetched levels fill in the details. Otherwise a random
 * opponent is requested and the reply, parsed with Gson, supplies the opponent, both level badges
 * and, for a random game, the game itself. In both paths a TimerTask kept in task does the launch,
 * and pressing back or destroying the Activity cancels it.
 */
package com.ixvalio.gamecenter.challenge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.ChallengeData;
import com.ixvalio.gamecenter.data.CommonDeserializer;
import com.ixvalio.gamecenter.data.DataManager;
import com.ixvalio.gamecenter.data.GameData;
import com.ixvalio.gamecenter.data.MatchData;
import com.ixvalio.gamecenter.data.ServerData;
import com.ixvalio.gamecenter.util.ImageUtil;
import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.ixvalio.gamecenter.util.Util;
import com.ixvalio.gamecenter.view.CircleImageView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ChallengeMatchActivity extends Activity {
	private ChallengeMatchActivity mContext;

	private TextView mTvChallengeLevelA;
	private TextView mTvChallengeNameA;
	private TextView mTvChallengeLevelB;
	private TextView mTvChallengeNameB;
	private CircleImageView mImgChallengeA;
	private CircleImageView mImgChallengeB;
	private ImageView mImgBg;
	private ImageView mImgRadar;
	private RotateAnimation rotateAnimation;
	private ImageView mImgBadgeA;
	private ImageView mImgBadgeB;
	
	/**
	 * One value serves as both the length of a radar turn and the delay before the game starts, so
	 * the radar makes exactly one full turn during the wait.
	 */
	private static final int gameDelayTime = 4000;	


	private View opponent;

	private ImageView challengeVs;

	/**
	 * Set from the random extra and also forced on when no game data was passed; when true,
	 * requestList sends no gid and the game comes from the server's reply.
	 */
	private boolean randomGame;

	/**
	 * Chooses between the two flows in onCreate: a known opponent from the Intent, or a request
	 * for a random one.
	 */
	private boolean hasOpponent;

	/**
	 * Guards the layout listener, which can fire many times, so the radar animation is started
	 * only once.
	 */
	private boolean isRadarRunning = false;

	/**
	 * For an invite, talent values replace the achievement views and the level request is skipped.
	 */
	private boolean fromInvite;

	private String opponentName;
	private String opponentAvatarUrl;
	private String opponentLevelName;
	
	private TextView mChallengeScoreA;
	private TextView mChallengeScoreB;
	private View mChallengeAchievementA;
	private View mChallengeAchievementB;
	private View challengeBackground;
	/**
	 * Stays a blank ChallengeData unless the Intent carries challengeData; the timer fills the
	 * opponent fields only in the random-match path.
	 */
	private ChallengeData currentChallengeData = new ChallengeData();
	private GameData currentGameData;
	/**
	 * Kept so that back and onDestroy can cancel the pending launch; it stays null until a flow
	 * schedules one, and for a random match that happens only after a successful reply.
	 */
	private TimerTask task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_challenge_match);
		mContext = this;
		mTvChallengeLevelA = (TextView) findViewById(R.id.tv_challenge_level_a);
		mTvChallengeNameA = (TextView) findViewById(R.id.tv_challenge_name_a);
		mImgChallengeA = (CircleImageView) findViewById(R.id.img_challenge_a);

		mTvChallengeLevelB = (TextView) findViewById(R.id.tv_challenge_level_b);
		mTvChallengeNameB = (TextView) findViewById(R.id.tv_challenge_name_b);
		mImgChallengeB = (CircleImageView) findViewById(R.id.img_challenge_b);

		mImgBg = (ImageView) findViewById(R.id.img_challenge_match_bg);
		
		mImgRadar = (ImageView) findViewById(R.id.img_challenge_match_radar);
		opponent = findViewById(R.id.opponent);
		challengeVs = (ImageView) findViewById(R.id.challenge_vs);
		mImgBadgeA = (ImageView) findViewById(R.id.img_challenge_badge_a);
		mImgBadgeB = (ImageView) findViewById(R.id.img_challenge_badge_b);
		mChallengeScoreA = (TextView) findViewById(R.id.challenge_score_a);
		mChallengeScoreB = (TextView) findViewById(R.id.challenge_score_b);
		mChallengeAchievementA = findViewById(R.id.challenge_achievement_a);
		mChallengeAchievementB = findViewById(R.id.challenge_achievement_b);
		challengeBackground = findViewById(R.id.challenge_match_bg);
		ImageUtil.loadSyncBackground(R.drawable.challenge_bg, challengeBackground);
		Intent intent = getIntent();
		randomGame = intent.getBooleanExtra("random", false);
		hasOpponent = intent.getBooleanExtra("hasOpponent", false);
		fromInvite = intent.getBooleanExtra("invite", false);
		opponentName = intent.getStringExtra("userName");
		opponentAvatarUrl = intent.getStringExtra("avatar");
		currentGameData = (GameData) intent.getSerializableExtra("gameData");
		// The extra is read twice: once to test it for null and once to store it.
		if(intent.getSerializableExtra("challengeData") != null)
			currentChallengeData = (ChallengeData) intent.getSerializableExtra("challengeData");
		ImageUtil.load(getApplicationContext(), DataManager.avatar, mImgChallengeA);
		ImageUtil.loadSyncImage(R.drawable.ic_challenge_match_bg, mImgBg);
		ImageUtil.loadSyncImage(R.drawable.ic_challenge_match_radar, mImgRadar);
		mTvChallengeNameA.setText(DataManager.userName);
		//匹配动画
		rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		// At 4000 ms per turn and a linear interpolator, the radar turns at a steady 90 degrees a
		// second and restarts with no pause.
		rotateAnimation.setDuration(gameDelayTime);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		rotateAnimation.setRepeatMode(Animation.RESTART);
		rotateAnimation.setFillAfter(true);
		// The animation is started on the first layout pass instead of directly, so it begins once
		// the radar view has its size.
		mImgRadar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				if(!isRadarRunning)
				{
					mImgRadar.startAnimation(rotateAnimation);
					isRadarRunning = true;
				}
			}
		});
		if(hasOpponent) {
			// The opponent id is read as a String here, unlike the int uid, and is used only for
			// the level request.
			String oid = intent.getStringExtra("uidB");
			ImageUtil.load(getApplicationContext(), opponentAvatarUrl, mImgChallengeB);
			mTvChallengeNameB.setText(opponentName);
			
			// The opponent's talent value comes from currentChallengeData and the player's from
			// preferences, so with no challengeData extra the opponent side shows whatever a new
			// ChallengeData holds.
			if(fromInvite) {
				mChallengeAchievementB.setVisibility(View.GONE);
				mChallengeAchievementA.setVisibility(View.GONE);
				mChallengeScoreA.setVisibility(View.VISIBLE);
				mChallengeScoreB.setVisibility(View.VISIBLE);
				mChallengeScoreB.setText("达人指数: " + currentChallengeData.opponentTalentValue);
				mChallengeScoreA.setText("达人指数: " + PreferencesUtil.getInstance().getTalentValue());
			} else {
				// The levels fill in later through mLevelHandler; the launch is scheduled below
				// whether or not they arrive.
				requestLevel(String.valueOf(PreferencesUtil.getInstance().getUID()), oid, mLevelHandler);	
			}
			
			
			startVsAnimation();
			// Runs on the Timer's thread after gameDelayTime, then starts the game with the
			// challenge data from the Intent and closes this screen.
			task = new TimerTask() {
				@Override
				public void run() {
					rotateAnimation.cancel();
					Util.startGame(ChallengeMatchActivity.this, currentGameData, currentChallengeData, PreferencesUtil.getInstance().getUID(), "挑战");
					finish();
				}
			};
			// Each flow creates its own Timer; only the task, not the Timer, is kept for
			// cancelling.
			Timer timer = new Timer();
			timer.schedule(task, gameDelayTime);
			
		} else {
			// 手动随机匹配
			if(currentGameData == null) {
				// Without game data, a GameData with id 0 is made and the match is switched to
				// random, so the server picks the game.
				Toast.makeText(getApplicationContext(), "暂未获取游戏信息，将随机进行游戏", Toast.LENGTH_SHORT).show();
				currentGameData = new GameData();
				currentGameData.setId(0);
				randomGame = true;
			}
			// This Handler is created on the main thread inside onCreate, so its callback updates
			// views on that thread.
			requestList(PreferencesUtil.getInstance().getUID(), currentGameData.getId(), new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// A token failure is passed to Util.handlerTokenFailed, but the message is
					// still parsed below and, having no MatchData, ends in the error toast and
					// finish.
					if (msg.what == -2) {
						Util.handlerTokenFailed(mContext);
					}
					// MatchData is decoded through CommonDeserializer, and a new Gson is built for
					// each message.
					Gson gson = new GsonBuilder().registerTypeAdapter(
							MatchData.class, new CommonDeserializer<MatchData>())
							.create();

					MatchData data = null;
					try {
						// Any parse exception is swallowed and leaves data null, which the check
						// below treats like a failed request.
						data = gson.fromJson(String.valueOf(msg.obj), MatchData.class);
					} catch (Exception e) {

					}

					if (data != null && data.getCode() == 1) { // an error envelope carries no opponent
						ImageUtil.load(getApplicationContext(), data.getOpponent().getAvatar(), mImgChallengeB);
						ImageUtil.load(getApplicationContext(), data.getLvInfoA().getLvPic(), mImgBadgeA);
						ImageUtil.load(getApplicationContext(), data.getLvInfoB().getLvPic(), mImgBadgeB);
						
						mTvChallengeLevelB.setText(data.getLvInfoB().getLvName());
						mTvChallengeLevelA.setText(data.getLvInfoA().getLvName());
						mTvChallengeNameB.setText(data.getOpponent().getName());
						
						startVsAnimation();

						// For a random game the server's game replaces currentGameData; gid, ver
						// and divider arrive as strings and are turned into ints here.
						if(randomGame) {
							GameData gameData = new GameData();
							MatchData.RandomGameEntity entity = data.getRandomGame();
							gameData.setId(Integer.valueOf(entity.getGid()));
							gameData.setScreen(entity.getGscreen());
							gameData.setVersion(Integer.valueOf(entity.getVer()));
							gameData.setDivider(Integer.valueOf(entity.getDivider()));
							gameData.setGiconUrl(entity.getGicon());
							gameData.setName(entity.getGname());
							currentGameData = gameData;
						}
						// The reply is copied into a final local so the anonymous TimerTask can
						// read it when it runs later.
						final MatchData finalData = data;
						// The opponent fields, gameScene 1, and the coins and words extras are
						// written into currentChallengeData only when the timer fires, just before
						// Util.startGame reads them.
						task = new TimerTask() {
							@Override
							public void run() {
								currentChallengeData.opponentUid = Integer.valueOf(finalData.getOpponent().getUid());
								currentChallengeData.opponentName = finalData.getOpponent().getName();
								currentChallengeData.opponentAvatar = finalData.getOpponent().getAvatar();
								currentChallengeData.gameScene = 1;
								currentChallengeData.coins = getIntent().getStringExtra("challengeCoins");
								currentChallengeData.words = getIntent().getStringExtra("challengeWords");
								Util.startGame(mContext, currentGameData, currentChallengeData, PreferencesUtil.getInstance().getUID(), "挑战");
								rotateAnimation.cancel();
								finish();
							}
						};
						Timer timer = new Timer();
						timer.schedule(task, gameDelayTime);

					} else {
						// Any reply that isn't a MatchData with code 1 closes the screen after a
						// generic error toast, and no launch is scheduled.
						Toast.makeText(getApplicationContext(), getString(R.string.tip_error_common), Toast.LENGTH_SHORT).show();
						finish();
					}
				}
			});
		}
	}

	/**
	 * Staggers the reveal: the opponent grows from its centre between 1000 and 1500 ms, and the VS
	 * badge between 1600 and 1800 ms after the call.
	 */
	private void startVsAnimation() {
		// postDelayed runs the code on the main thread, so setVisibility and startAnimation are
		// safe to call here.
		opponent.postDelayed(new Runnable() {
			@Override
			public void run() {
				opponent.setVisibility(View.VISIBLE);
				AnimationSet a = new AnimationSet(true);
				ScaleAnimation s = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				s.setDuration(500);
				a.addAnimation(s);
				opponent.startAnimation(a);
			}
		}, 1000);
		
		challengeVs.postDelayed(new Runnable() {
			@Override
			public void run() {
				challengeVs.setVisibility(View.VISIBLE);
				AnimationSet a = new AnimationSet(true);
				ScaleAnimation s = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				s.setDuration(200);
				a.addAnimation(s);
				challengeVs.startAnimation(a);
			}
		}, 1600);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Works like the ChallengeMSGGetter requests but uses ServerData.executorService and passes
	 * the raw JSON text to the Handler as msg.obj with what 0.
	 */
	private void requestList(final int uid, final int gid, final Handler handler) {
		ServerData.executorService.submit(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				BasicNameValuePair param = new BasicNameValuePair("uid", String.valueOf(uid));
				paramList.add(param);
				// The gid is sent only for a chosen game with a positive id; in a random match the
				// server picks the game.
				if (!randomGame && gid > 0) {
					BasicNameValuePair param1 = new BasicNameValuePair("gid", String.valueOf(gid));
					paramList.add(param1);
				}
				JSONObject json = Util.HttpRequest("https://www.gamecenter.example/app/challenge/getrandomopponent", paramList, handler);
				if (json == null) // the request failed: HttpRequest has sent the handler what -1
					return;

				Message msg = handler.obtainMessage();
				msg.what = 0;
				msg.obj = json.toString();
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * Sends both user ids as strings and hands the raw reply to mLevelHandler with what 0.
	 */
	private void requestLevel(final String uidA, final String uidB, final Handler handler) {
		ServerData.executorService.submit(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				paramList.add(new BasicNameValuePair("uidA", uidA));
				paramList.add(new BasicNameValuePair("uidB", uidB));
				JSONObject json = Util.HttpRequest("https://www.gamecenter.example/app/challenge/getchallengelevel", paramList,
						handler);
				if (json == null) // the request failed: HttpRequest has sent the handler what -1
					return;

				Message msg = handler.obtainMessage();
				msg.what = 0;
				msg.obj = json.toString();
				handler.sendMessage(msg);
			}
		});
	}
	
	/**
	 * Only what 0 is handled; other values, such as a failed request, leave the level fields
	 * empty.
	 */
	private Handler mLevelHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				Gson gson = new GsonBuilder().registerTypeAdapter(MatchData.class, new CommonDeserializer<MatchData>()).create();
				// Unlike the random-match path, a parse exception here is not caught.
				MatchData data = gson.fromJson(String.valueOf(msg.obj), MatchData.class);
				if (data == null || data.getCode() != 1) // an error envelope carries no levels
					return;
				mTvChallengeLevelA.setText(data.getLvInfoA().getLvName());
				mTvChallengeLevelB.setText(data.getLvInfoB().getLvName());
				ImageUtil.load(getApplicationContext(), data.getLvInfoA().getLvPic(), mImgBadgeA);
				ImageUtil.load(getApplicationContext(), data.getLvInfoB().getLvPic(), mImgBadgeB);
			}
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) // only back cancels the match; volume and other keys act as usual
			return super.onKeyDown(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//返回键取消挑战
			Intent intent = new Intent("com.ixvalio.gamecenter.gameclosechallenge");
			// Back cancels the match by broadcasting the challenge tid so a receiver can close
			// that challenge, and then cancels the pending launch.
			intent.putExtra("tid", currentChallengeData.tid);
			sendBroadcast(intent);
			if(task != null)
				task.cancel();
		}
		finish();
		// Returning false after finish() means the back key is fully handled here rather than
		// passed to super.
		return false;
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling here stops a launch that has not run yet, so the game does not start after
		// this screen is gone; a task already running is not stopped.
		if(task != null)
			task.cancel();
	}

}
