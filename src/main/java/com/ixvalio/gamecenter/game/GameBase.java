/*
 * Hosts a full-screen game page in a web view that subclasses supply, together with a draggable
 * floating menu, a guide panel, sharing and a challenge (PK) flow. onCreate reads the launching
 * Intent into the fields, builds the dialogs and shades, and then either loads the game URL at
 * once or, for payable games, asks the server about registration, runs a downloaded Lua script to
 * register or log in on the game's site, and passes the resulting cookies on. Worker threads
 * request page loads by posting HANDLER_LOADGAME to MainHandler. The challenge state (gameScene,
 * remainChallengeCount, challengeLimitCount, pkStatus) is shared by the back-key routing, the
 * shades and the exit dialogs.
 */
package com.ixvalio.gamecenter.game;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.challenge.ChallengeAcceptShade;
import com.ixvalio.gamecenter.challenge.ChallengeSendShade;
import com.ixvalio.gamecenter.challenge.PkStatus;
import com.ixvalio.gamecenter.data.ChallengeData;
import com.ixvalio.gamecenter.data.GameData;
import com.ixvalio.gamecenter.data.ServerData;
import com.ixvalio.gamecenter.data.SocialShareData;
import com.ixvalio.gamecenter.download.NanoHTTPD;
import com.ixvalio.gamecenter.interfaces.ImageLoaderListener;
import com.ixvalio.gamecenter.social.SocialShareDialog;
import com.ixvalio.gamecenter.util.FileUtils;
import com.ixvalio.gamecenter.util.ImageUtil;
import com.ixvalio.gamecenter.util.LogUtils;
import com.ixvalio.gamecenter.util.NetWorkTypeUtils;
import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.ixvalio.gamecenter.util.Util;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.keplerproject.luajava.LuaState;
import org.keplerproject.luajava.LuaStateFactory;

public abstract class GameBase extends FragmentActivity {
	/**
	 * What-codes understood by MainHandler; LocalScoreHandler uses its own codes 0 and -1 instead.
	 */
	public static int HANDLER_LOADGAME = 2;
	public static int HANDLER_CHALLENGE_SEND_SHADE_BACK = 3;
	public static int HANDLER_CHALLENGE_ACCEPT_SHADE_BACK = 4;
	public static int HANDLER_CHALLENGE_SOCIAL_SHARE = 5;
	public static int HANDLER_CHALLENGE_GAME_GUIDE = 6;

	/**
	 * Local HTTP server for downloaded game files, created only in checkIsOfflineGame and stopped
	 * in onDestroy.
	 */
	protected NanoHTTPD mServer;

	protected String mToken;
	protected GameData mCurrentGameData;
	protected ChallengeData mCurrentChallengeData;
	/**
	 * Starts as the online page, gains a tid for accepted challenges, is replaced by the localhost
	 * page for offline games, and may be overwritten by the server's gameUrl for payable games.
	 */
	protected String mGameUrl;
	protected String mWhere;
	/**
	 * This class never assigns mHighestRealScore or mRealScore, yet calPkStatus and the shade
	 * calls parse them with Float.valueOf, so they must hold numeric text first.
	 */
	protected String mHighestRealScore;
	protected boolean mOffline;
	protected int mVer;
	protected int mGid;
	protected int mUid;
	protected int mScore;
	protected int mHighestScore;
	protected String mRealScore;
	protected int mDivider;
	protected int mTid;
	protected int mScoreType;

	/**
	 * A value of 1 routes onCreate through the registration check and suppresses the gameload
	 * broadcast; offline serving requires 0.
	 */
	protected int mPayable;

	protected Context mContext;
	/**
	 * One Lua state for the whole activity; both Lua helpers reload the script text into it on
	 * every call.
	 */
	protected LuaState mLuaState;

	protected ImageView mImgNoInternet;
	protected FrameLayout mLayoutRoot;

	protected GameLoadingView mGameLoadingView;

	protected LinearLayout mLayoutFloatBtn;
	protected ImageView mImgFloatBtn;
	protected ImageButton mImgHide;
	protected ImageButton mImgBack;
	protected ImageButton mImgCollection;
	protected ImageButton mImgGuide;
	protected ImageButton mImgShared;

	protected LinearLayout mLayoutGuide;
	protected TextView mTvGuide;

	protected boolean mIsExpandFloatBtn;
	protected boolean mIsExpandGuide;

	protected TextView mTvLoading;

	protected MainHandler mHandler;
	protected LocalScoreHandler mLocalScoreHandler;

	/**
	 * Set from the server's cookieUrl and paired with the Lua-derived cookies in HANDLER_LOADGAME.
	 */
	protected String mCookieDomain;

	protected Timer mDownloadCrossWalkTimer;

	/**
	 * Zero until the window first gains focus; they bound the floating button's drag area.
	 */
	private int containerHeight;
	private int containerWidth;

	protected SocialShareDialog mShareDialog;
	protected SocialShareData mShareData;

	// 挑战相关字段
	protected PkStatus pkStatus = PkStatus.DEFAULT;
	/**
	 * Decremented once per finished round in handleAcceptPk and handleSendPk, so equality with
	 * challengeLimitCount means no round has been played yet, which selects the "no play" dialogs.
	 */
	protected int remainChallengeCount = 5;
	protected int challengeLimitCount = 5;
	protected ChallengeSendShade mChallengeSendShade = null;
	protected ChallengeAcceptShade mChallengeAcceptShade = null;
	protected AlertDialog mNoPlayChallengeDialog = null;
	protected AlertDialog mHadPlayChallengeDialog = null;
	protected AlertDialog mNoPlayAcceptDialog = null;
	protected AlertDialog mHadPlayAcceptDialog = null;
	/**
	 * Per handlePk, 1 means sending a challenge and 2 means accepting one; the default 0 makes the
	 * back key fall through to exitByDoubleClick.
	 */
	protected int gameScene = 0;
	
	/**
	 * True during the two-second window after the first back press.
	 */
	protected boolean isExit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_game_base);
		// initViews must run first because initData sets the collection icon, and initData must
		// precede initListener because the listeners attach to the shades it creates.
		initViews();
		initData();
		initListener();

		if (mOffline) {
			mImgCollection.setImageResource(R.drawable.ic_game_collect_selected);
		}
		// The web view must exist before any load, since HANDLER_LOADGAME ends in loadUrl.
		initWebView(mLayoutRoot);
		if (mPayable == 1) {
			checkPayableGameRegister();
		} else {
			loadGame();
		}
	}

	// 拿到containerheight和containerwidth
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			containerHeight = mLayoutRoot.getHeight();
			containerWidth = mLayoutRoot.getWidth();
		}
	}

	/**
	 * Runs on the executor because it does network I/O; a null reply means the request failed, and
	 * the game then loads without cookies.
	 */
	private void checkPayableGameRegister() {
		ServerData.executorService.submit(new Runnable() {
			@Override
			public void run() {
				final List<NameValuePair> paramList = new ArrayList<>();
				paramList.add(new BasicNameValuePair("gid", String.valueOf(mGid)));
				paramList.add(new BasicNameValuePair("uid", String.valueOf(mUid)));
				paramList.add(new BasicNameValuePair("token", String.valueOf(mToken)));
				JSONObject json = Util.HttpRequest("https://www.gamehub.example/app/game/checkgameregister", paramList, null);
				if (json == null) {
					loadGame();
				} else {
					handlerLoginRegister(json);
				}
			}
		});
	}

	protected abstract void initWebView(FrameLayout layoutRoot);
	
	protected abstract void loadUrl(String url);

	protected abstract void loadCookie(String cookieDomain,List<String> cookies);

	protected void loadGameUrl(String url) {
		loadGameUrl(url,null,null);
	}

	/**
	 * An empty or null URL skips the page load; cookies are applied only when the list is
	 * non-empty and a domain is known, and always after loadUrl has been called.
	 */
	protected void loadGameUrl(String url,String cookieDomain,List<String> cookies) {
		if (url != null && !url.equals("")) {
			loadUrl(url);
		}
		if (cookies != null && cookies.size() != 0 && cookieDomain != null) {
			loadCookie(cookieDomain,cookies);
		}
	}

	private void loadGame() {
		loadGame(null);
	}

	/**
	 * Posting through mHandler moves the load onto the handler's thread even when called from an
	 * executor task; a null list means a plain load.
	 */
	private void loadGame(List<String> cookies) {
		mHandler.sendMessage(mHandler.obtainMessage(HANDLER_LOADGAME, cookies));
	}

	private void initViews() {
		mLayoutRoot = (FrameLayout) findViewById(R.id.frame_container);
		mTvLoading = (TextView) findViewById(R.id.tv_game_loading);
		mImgNoInternet = (ImageView) findViewById(R.id.no_internet);

		mGameLoadingView = (GameLoadingView) findViewById(R.id.game_loading);

		mLayoutFloatBtn = (LinearLayout) findViewById(R.id.layout_float_button);
		mLayoutGuide = (LinearLayout) findViewById(R.id.layout_guide);
		mTvGuide = (TextView) findViewById(R.id.tv_guide);
		mImgFloatBtn = (ImageView) findViewById(R.id.img_float_button);
		mImgHide = (ImageButton) findViewById(R.id.img_hide);
		mImgBack = (ImageButton) findViewById(R.id.img_back);
		mImgCollection = (ImageButton) findViewById(R.id.img_collection);
		mImgGuide = (ImageButton) findViewById(R.id.img_guide);
		mImgShared = (ImageButton) findViewById(R.id.img_shared);
	}

	private void initData() {
		mContext = getApplicationContext();

		// Standard libraries are opened so the downloaded script can use them when it is run.
		mLuaState = LuaStateFactory.newLuaState();
		mLuaState.openLibs();

		Intent intent = getIntent();
		mToken = intent.getStringExtra("token");
		// Missing extras fall back to 0 for ids, 1 for version, divider and score type, and 0 for
		// payable.
		mGid = intent.getIntExtra("gid", 0);
		mVer = intent.getIntExtra("version", 1);
		mDivider = intent.getIntExtra("divider", 1);
		mScoreType = intent.getIntExtra("scoreType", 1);
		mUid = intent.getIntExtra("uid", 0);
		mCurrentGameData = (GameData) intent.getSerializableExtra("gameData");
		mCurrentChallengeData = (ChallengeData) intent.getSerializableExtra("challengeData");
		mPayable = intent.getIntExtra("payable", 0);
		mWhere = intent.getStringExtra("from");
		mOffline = intent.getBooleanExtra("offline", false);
		mGameUrl = "http://www.gamehub.example/game/index.html?uid=" + mUid + "&gid=" + mGid + "&from=" + mWhere;

		mLocalScoreHandler = new LocalScoreHandler(this);
		mHandler = new MainHandler(this);
		mShareDialog = new SocialShareDialog();

		// Starts as not collected; checkIsOfflineGame switches it to selected for offline games.
		mImgCollection.setImageResource(R.drawable.ic_game_collect_normal);
		initChallengeData();
		initShareData();

		checkIsOfflineGame();

		// The uid is appended only when the agent does not already contain it, so relaunching does
		// not keep adding it; the new value is built from the stored agent, not the current one.
		if (!System.getProperty("http.agent").contains("uid="+PreferencesUtil.getInstance().getUID()))
			System.setProperty("http.agent", PreferencesUtil.getInstance().getUserAgentBado()+"uid="+PreferencesUtil.getInstance().getUID());
	}

	private void checkIsOfflineGame() {
		// The local server is used only for offline games that are not payable.
		if (mOffline && mPayable == 0) {
			// The flag becomes 2 when a network is available, in which case the download is also
			// reported to the server; otherwise it stays 1.
			int offline_flag = 1;
			if (NetWorkTypeUtils.isNetAvailable(this)) {
				offline_flag = 2;
				Util.sendDownloadGame(mGid, mUid, mToken);
			}

			mGameUrl = "http://localhost:8008/index.html?uid=" + PreferencesUtil.getInstance().getUID() + "&gid=" + mGid + "&isOffline=" + offline_flag + "&from=" + mWhere + "&divider=" + mDivider;
			// If NanoHTTPD fails to start, the error is only printed and mServer stays null, which
			// onDestroy checks before stopping it.
			try {
				Util.initDownLoadList();
				mServer = new NanoHTTPD(8008, new File(GameData.downloadPath));
			} catch (IOException e) {
				e.printStackTrace();
			}

			mImgCollection.setImageResource(R.drawable.ic_game_collect_selected);
		}
	}

	private void initChallengeData() {
		initChallengeDialog();
		// The remaining count is reset to the stored limit, so every launch starts with a full set
		// of rounds.
		challengeLimitCount = PreferencesUtil.getInstance().getChallengePkCount();
		remainChallengeCount = challengeLimitCount;
		mChallengeSendShade = new ChallengeSendShade(getApplicationContext());
		mChallengeAcceptShade = new ChallengeAcceptShade(this);
		// Challenge mode is entered only when the "from" extra equals "挑战", and
		// mCurrentChallengeData must then be non-null.
		if (mWhere != null && mWhere.equals("挑战")) {
			gameScene = mCurrentChallengeData.gameScene;
			// For an accepted challenge the tid goes both into the URL and into mTid, which
			// sendLocalScore later sends along.
			if (gameScene == 2) {
				mTid = mCurrentChallengeData.tid;
				mGameUrl = mGameUrl + "&tid=" + mTid;
			}
		}
	}

	/**
	 * Each dialog's action is wired to the "Yes" button; the no-play send dialog simply leaves,
	 * the had-played send dialog issues the challenge with the best score, and both accept dialogs
	 * close the challenge.
	 */
	private void initChallengeDialog() {
		mNoPlayChallengeDialog = newTipDialog("亲爱的主人，如果您现在退出，小巴将自动视为您放弃本次挑战", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		mHadPlayChallengeDialog = newTipDialog("亲爱的主人，如果您现在退出，小巴将使用您在本次游戏中的最高分发起挑战。您确认退出吗？", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				generateChallenge();
				dialog.dismiss();
				finish();
			}
		});
		mNoPlayAcceptDialog = newTipDialog("亲爱的主人，您是要放弃挑战吗，赏金将不会扣除。", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				closeChallenge();
				dialog.dismiss();
				finish();
			}
		});
		mHadPlayAcceptDialog = newTipDialog("亲爱的主人，如果您现在退出，您将输掉挑战并失去赏金。您确认退出吗？", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				closeChallenge();
				dialog.dismiss();
				finish();
			}
		});

	}

	private void initListener() {
		// With rounds left the user is asked to confirm; with none left the challenge is issued
		// straight away with the highest score.
		mChallengeSendShade.setCloseListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (remainChallengeCount > 0) {
					mHadPlayChallengeDialog.show();
				} else {
					generateChallenge();
					finish();
				}
			}
		});

		// Confirmation is asked only while rounds remain and the challenge is not already won;
		// otherwise the challenge is closed at once.
		mChallengeAcceptShade.setCloseListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (remainChallengeCount > 0 && pkStatus != PkStatus.WIN) {
					mHadPlayAcceptDialog.show();
				} else {
					closeChallenge();
					finish();
				}
			}
		});

		// The listener keeps its coordinates across events, so one gesture's DOWN, MOVE and UP
		// share them.
		mImgFloatBtn.setOnTouchListener(new View.OnTouchListener() {
			float lastX, lastY;
			float startX, startY;
			float nextX, nextY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
					// last* tracks where the previous applied move ended, start* the gesture
					// origin for tap detection; returning true here is what makes the view receive
					// the following MOVE and UP events.
					case MotionEvent.ACTION_DOWN:
						lastX = event.getRawX();
						lastY = event.getRawY();
						startX = event.getRawX();// 按下的时候获取X值
						startY = event.getRawY();
						nextX = mImgFloatBtn.getX();
						nextY = mImgFloatBtn.getY();
						return true;
					case MotionEvent.ACTION_MOVE:
						// The delta is last minus current, so subtracting it follows the finger:
						// last 100 and current 130 give dx -30 and nextX = x + 30.
						float dx = lastX - event.getRawX(), dy = lastY - event.getRawY();
						nextY = mImgFloatBtn.getY() - dy;
						nextX = mImgFloatBtn.getX() - dx;

						// Clamp so the button stays fully inside the container measured in
						// onWindowFocusChanged.
						if (nextY < 0) {
							nextY = 0;
						} else if (nextY > containerHeight - mImgFloatBtn.getHeight()) {
							nextY = containerHeight - mImgFloatBtn.getHeight();
						}

						if (nextX < 0) {
							nextX = 0;
						} else if (nextX > containerWidth - mImgFloatBtn.getWidth()) {
							nextX = containerWidth - mImgFloatBtn.getWidth();
						}
						// Moves are applied only once the finger has travelled at least 10 px
						// since the last applied move, and last* advances only then, so three 4 px
						// steps accumulate to 12 px and move on the third.
						if (Math.abs(dx) >= 10 || Math.abs(dy) >= 10) {
							translateAnimation(mImgFloatBtn, mImgFloatBtn.getX(), nextX, mImgFloatBtn.getY(), nextY);
							lastX = event.getRawX();
							lastY = event.getRawY();
						}
						break;
					case MotionEvent.ACTION_UP:
						LogUtils.d("demo", event.getRawX() + "-----" + startX + "-----" + startY + "-----" + event.getRawY());
						// A gesture that ends within 10 px of its start on both axes counts as a
						// tap and toggles the menu.
						if (Math.abs(event.getRawX() - startX) < 10 && Math.abs(startY - event.getRawY()) < 10) {
							if (!mIsExpandFloatBtn) {
								mIsExpandFloatBtn = true;
								mLayoutFloatBtn.setVisibility(View.VISIBLE);
							} else {
								mIsExpandFloatBtn = false;
								mLayoutFloatBtn.setVisibility(View.INVISIBLE);
							}
						}
						break;
				}
				return false;
			}
		});

		mImgHide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mIsExpandFloatBtn = false;
				mLayoutFloatBtn.setVisibility(View.INVISIBLE);
			}
		});

		mImgBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleChallengeKeyBack();
			}
		});

		// Offline games are already collected, so only a toast is shown; online the icon switches
		// to selected immediately, before the server answers.
		mImgCollection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOffline) {
					Toast.makeText(mContext, mContext.getString(R.string.collection_on), Toast.LENGTH_SHORT).show();
				} else {
					Util.addFavouriteGame(mCurrentGameData.getId(), new Handler() {
						public void handleMessage(android.os.Message msg) {
							// On success (what 0), and only when getNetType returns 1, a gameload
							// broadcast with gid and version is sent for non-payable games; -2
							// signals a rejected token.
							if (msg.what == 0) {
								if (NetWorkTypeUtils.getNetType(getApplicationContext()) == 1) {
									Intent gameload = new Intent("com.ixvalio.gamecenter.gameload");
									gameload.putExtra("gid", mGid);
									gameload.putExtra("version", mVer);
									if (mPayable != 1) {
										sendBroadcast(gameload);
									}
								}
							}
							if (msg.what == -2) {
								Util.handlerTokenFailed(GameBase.this);
							}
						}
					});
					mImgCollection.setImageResource(R.drawable.ic_game_collect_selected);
				}
			}
		});

		// The guide is fetched only when the panel opens; the text arrives later through
		// HANDLER_CHALLENGE_GAME_GUIDE.
		mImgGuide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLayoutGuide.setVisibility(mIsExpandGuide ? View.GONE : View.VISIBLE);
				if (!mIsExpandGuide) {
					getGameGuide(String.valueOf(mGid), mHandler);
				}
				mIsExpandGuide = !mIsExpandGuide;
			}
		});

		mImgShared.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initShareAction();
			}
		});
	}

	/**
	 * Called from the share button and from HANDLER_CHALLENGE_SOCIAL_SHARE.
	 */
	protected abstract void initShareAction();

	private void initShareData() {
		mShareData = new SocialShareData();
		// The icon loads asynchronously, so mShareData.image stays null until the callback runs
		// and a share made earlier carries no image.
		ImageUtil.loadAsynImage(mCurrentGameData.getGiconUrl(), new ImageLoaderListener() {
			@Override
			public void onImageLoadingFinished(Bitmap bitmap) {
				mShareData.image = bitmap;
			}
		});

		mShareData.targetUrl = "http://www.gamehub.example/game/index.html?gid=" + mCurrentGameData.getId();
		mShareData.title = "乐玩游戏，快乐一触即发";
		mShareData.content = String.format(mContext.getString(R.string.shareContentNoScore), mCurrentGameData.getName());
	}

	/**
	 * Broadcasts the challenge with mHighestScore, then an item for the PK list, then possibly the
	 * history guide, and finishes the activity; mCurrentChallengeData must be non-null.
	 */
	private void generateChallenge() {
		Intent intent = new Intent("com.ixvalio.gamecenter.gamesendchallenge");
		intent.putExtra("gid", mGid);
		intent.putExtra("gameScore", mHighestScore);
		intent.putExtra("challengeWords", mCurrentChallengeData.words);
		intent.putExtra("challengeCoins", mCurrentChallengeData.coins);
		sendBroadcast(intent);
		Intent update = new Intent("com.ixvalio.gamecenter.pk.additem");
		update.putExtra("avatar", PreferencesUtil.getInstance().getAvatar());
		update.putExtra("gameAvatar", mCurrentGameData.getGiconUrl());
		update.putExtra("username", PreferencesUtil.getInstance().getUserName());
		update.putExtra("challengeWords", mCurrentChallengeData.words);
		update.putExtra("challengeCoins", mCurrentChallengeData.coins);
		sendBroadcast(update);
		// The history guide broadcast fires only when the first-send flag is false and the
		// first-history flag is still true.
		if (!PreferencesUtil.getInstance().getFirstSendChallenge() && PreferencesUtil.getInstance().getFirstHistoryGuide()) {
			Intent firstGuide = new Intent("com.ixvalio.gamecenter.first.hisotryguide");
			sendBroadcast(firstGuide);
		}
		finish();
	}

	/**
	 * The first-game-guide flag is cleared on the first close, and its guide broadcast is sent
	 * only if at least one round was played.
	 */
	private void closeChallenge() {
		if (PreferencesUtil.getInstance().getFirstGameGuide()) {
			PreferencesUtil.getInstance().setFirstGameGuide(false);
			if (remainChallengeCount != challengeLimitCount) {
				Intent firstGuide = new Intent("com.ixvalio.gamecenter.first.guide");
				sendBroadcast(firstGuide);
			}
		}
		Intent intent = new Intent("com.ixvalio.gamecenter.gameclosechallenge");
		intent.putExtra("tid", mCurrentChallengeData.tid);
		sendBroadcast(intent);
		Intent updateStatus = new Intent("com.ixvalio.gamecenter.pk.updatestatus");
		// Sends DEFAULT if calPkStatus never ran.
		updateStatus.putExtra("status", pkStatus);
		sendBroadcast(updateStatus);
		finish();
	}

	/**
	 * Does nothing outside challenge mode; otherwise it uses one round and shows the shade for the
	 * current scene.
	 */
	protected void handlePk() {
		if (mWhere != null && mWhere.equals("挑战")) {
			if (gameScene == 2) {// 参与挑战
				handleAcceptPk();
			} else if (gameScene == 1) {// 发起挑战
				handleSendPk();
			}
		}
	}

	/**
	 * Runs on the UI thread because the shade is shown there; mRealScore is parsed as a float for
	 * display.
	 */
	private void handleAcceptPk() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				remainChallengeCount--;
				mChallengeAcceptShade.showShade(GameBase.this, mScoreType, remainChallengeCount, mCurrentChallengeData, PreferencesUtil.getInstance().getUserName(), Float.valueOf(mRealScore),
						PreferencesUtil.getInstance().getAvatar());
			}
		});
	}

	/**
	 * After the decrement the count is always below the limit, since it starts equal to the limit
	 * and only decreases, so the two branches together show the shade on every round.
	 */
	private void handleSendPk() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				remainChallengeCount--;
				if (remainChallengeCount <= 0) {
					mChallengeSendShade.showShade(GameBase.this, mRealScore, mHighestRealScore, remainChallengeCount);
				} else if (remainChallengeCount > 0 && remainChallengeCount < challengeLimitCount) {
					mChallengeSendShade.showShade(GameBase.this, mRealScore, mHighestRealScore, remainChallengeCount);
				}
			}
		});
	}

	/**
	 * The "NO" label sits on the positive button and only dismisses, while "Yes" sits on the
	 * negative button and runs the supplied action.
	 */
	private AlertDialog newTipDialog(String msg, DialogInterface.OnClickListener yesClickListener) {
		return new AlertDialog.Builder(this).setTitle("提示").setMessage(msg).setPositiveButton("NO", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, int which) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
					}
				});
			}
		}).setNegativeButton("Yes", yesClickListener).create();
	}

	/**
	 * While a shade is visible the back press is handed to it through the handler; otherwise an
	 * exit dialog is chosen, and outside challenge mode a double press is required to leave.
	 */
	protected void handleChallengeKeyBack() {
		if (gameScene == 1) {
			if (mChallengeSendShade.isShowing()) {
				mHandler.sendEmptyMessage(HANDLER_CHALLENGE_SEND_SHADE_BACK);
			} else {
				showChallengeSendDialog();
			}
		} else if (gameScene == 2) {
			if (mChallengeAcceptShade.isShowing()) {
				mHandler.sendEmptyMessage(HANDLER_CHALLENGE_ACCEPT_SHADE_BACK);
			} else {
				showChallengeAcceptDialog();
			}
		} else {
			exitByDoubleClick();
		}
	}

	/**
	 * The no-play dialog is chosen only while the remaining count still equals the limit.
	 */
	private void showChallengeSendDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (remainChallengeCount == challengeLimitCount) {
					mNoPlayChallengeDialog.show();
				} else {
					mHadPlayChallengeDialog.show();
				}
			}
		});
	}

	private void showChallengeAcceptDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (remainChallengeCount == challengeLimitCount) {
					mNoPlayAcceptDialog.show();
				} else {
					mHadPlayAcceptDialog.show();
				}
			}
		});
	}

	/**
	 * Only accepted challenges get a status; with score type 2 the lower score wins. Example:
	 * opponent 80 and best 95 give WIN with type 1 and FAIL with type 2, and a tie is FAIL in both
	 * cases.
	 */
	protected void calPkStatus() {
		if (mWhere != null && mWhere.equals("挑战") && gameScene == 2) {
			if (mScoreType != 2) {
				pkStatus = Float.valueOf(mCurrentChallengeData.opponentScore) < Float.valueOf(mHighestRealScore) ? PkStatus.WIN : PkStatus.FAIL;
			} else {
				pkStatus = Float.valueOf(mCurrentChallengeData.opponentScore) > Float.valueOf(mHighestRealScore) ? PkStatus.WIN : PkStatus.FAIL;
			}
		}
	}

	// 离线时提交成绩
	protected void sendLocalScore() {
		// mTid is 0 unless an accepted challenge set it, in which case the score is tied to that
		// challenge.
		sendScoreWhenOffline(mUid, mGid, mHighestScore, mTid, mLocalScoreHandler);
	}

	private void sendScoreWhenOffline(final int uid, final int gid, final int score, final int tid, final Handler handler) {
		ServerData.executorService.submit(new Runnable() {
			@Override
			public void run() {
				final List<NameValuePair> paramList = new ArrayList<>();
				BasicNameValuePair param1 = new BasicNameValuePair("gid", String.valueOf(gid));
				paramList.add(param1);
				BasicNameValuePair param2 = new BasicNameValuePair("uid", String.valueOf(uid));
				paramList.add(param2);
				BasicNameValuePair param3 = new BasicNameValuePair("score", String.valueOf(score));
				paramList.add(param3);
				BasicNameValuePair param4 = new BasicNameValuePair("source", String.valueOf(3));
				paramList.add(param4);
				// The tid is included only for positive values, so ordinary games send no tid.
				if (tid > 0) {
					BasicNameValuePair param5 = new BasicNameValuePair("tid", String.valueOf(tid));
					paramList.add(param5);
				}
				JSONObject json = Util.HttpRequest("https://www.gamehub.example/app/leaderboard/sendscore", paramList, handler);
				try {
					// Only a reply whose code is ILLEGAL_TOKEN yields -2; anything else, including
					// a null reply, yields 0 with arg1 left at 0, so LocalScoreHandler shows no
					// medal for it.
					if (json != null && json.has("code") && json.getInt("code") == ServerData.ILLEGAL_TOKEN) {
						Message msg = Message.obtain();
						msg.what = -2;
						handler.sendMessage(msg);
					} else {
						Message msg = Message.obtain();
						msg.what = 0;
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void updateGuide(String guide) {
		mTvGuide.setText(guide);
	}

	/**
	 * Runs on an executor thread. Every field is optional and has a default; any JSON error, such
	 * as a missing code or data, falls back to loading mGameUrl directly.
	 */
	private void handlerLoginRegister(JSONObject jsonObject) {
		try {
			if (jsonObject.getInt("code") == ServerData.ILLEGAL_TOKEN) {
				Util.handlerTokenFailed(GameBase.this);
			} else {
				JSONObject data = jsonObject.getJSONObject("data");
				String registerUrl = "";
				String loginUrl = "";
				String scriptUrl = "";
				String md5sum = "";
				String username = "";
				String backupName = "";
				int type = 1;
				boolean isRegister = false;
				boolean isGet = true;
				int scriptVer = 1;
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				if (data.has("gameUrl")) {
					mGameUrl = data.getString("gameUrl");
				}
				if (data.has("registerUrl")) {
					registerUrl = data.getString("registerUrl");
				}
				if (data.has("loginUrl")) {
					loginUrl = data.getString("loginUrl");
				}
				if (data.has("scriptVer")) {
					scriptVer = data.getInt("scriptVer");
				}
				if (data.has("type")) {
					type = data.getInt("type");
				}
				if (data.has("scriptUrl")) {
					scriptUrl = data.getString("scriptUrl");
				}
				if (data.has("md5sum")) {
					md5sum = data.getString("md5sum");
				}
				if (data.has("backupName")) {
					backupName = data.getString("backupName");
				}
				if (data.has("username")) {
					username = data.getString("username");
				}
				if (data.has("cookieUrl")) {
					mCookieDomain = data.getString("cookieUrl");
				}
				if (data.has("isGet")) {
					if (data.getInt("isGet") == 1) {
						isGet = true;
					} else {
						isGet = false;
					}
				}
				// Extra args are collected only for POST, because the GET path sends the URL
				// alone.
				if (!isGet && data.has("args")) {
					JSONObject args = data.getJSONObject("args");
					Iterator<String> it = args.keys();
					while (it.hasNext()) {
						String key = it.next();
						String value = args.getString(key);
						paramList.add(new BasicNameValuePair(key, value));
					}
				}
				if (data.has("isRegister")) {
					if (data.getInt("isRegister") != 0) {
						isRegister = true;
					} else {
						isRegister = false;
					}
				}
				// A nonzero isRegister means the user is already registered, so the login URL is
				// used; otherwise the register URL is used.
				handlerLoginRegister(!isRegister ? registerUrl : loginUrl, isGet, paramList, type, isRegister, scriptVer, scriptUrl, md5sum, username, backupName);
			}
		} catch (JSONException e) {
			loadGameUrl(mGameUrl);
		}
	}

	private void handlerLoginRegister(final String url, final boolean isGet, final List<NameValuePair> paramList, final int type, final boolean isRegister, final int scriptVer, final String scriptUrl,
									  final String md5sum, final String username, final String backupName) {
		ServerData.executorService.submit(new Runnable() {
			@Override
			public void run() {
				// A newer script is downloaded to the backup path and installed, with its version
				// recorded, only if its MD5 matches; on a mismatch the old script stays and the
				// stored version is unchanged, so a later launch tries again.
				if (scriptVer > PreferencesUtil.getInstance().getLuaVersion()) {
					Util.download(scriptUrl, Util.getLuaBackupFilePath());
					if (md5sum.equals(FileUtils.getFileMD5(new File(Util.getLuaBackupFilePath())))) {
						FileUtils.rename(Util.getLuaBackupFilePath(), Util.getLuaFilePath());
						PreferencesUtil.getInstance().setLuaVersion(scriptVer);
					}
				}
				// Registration first tries the given username, then backupName, then backupName_0
				// through backupName_99; the first success loads the game with its cookies and
				// records the name.
				if (!isRegister) {
					String registerUrl = url.replace("{username}", username);
					String result = request(registerUrl, isGet, paramList);
					boolean first = checkRegisterByLua(result, String.valueOf(type));
					if (first) {
						List<String> list = getAccessCookieByLua(result, String.valueOf(type));
						loadGame(list);
						setRegister(username);
					} else {
						boolean backupRegistered = register(url, backupName, isGet, paramList, type);
						if (!backupRegistered) {
							int i;
							for (i = 0; i < 100; i++) {
								boolean isOk = register(url, backupName + "_" + i, isGet, paramList, type);
								if (isOk) {
									break;
								}
							}
							// i reaches 100 only when no attempt succeeded, and the game then
							// loads without cookies.
							if (i == 100) {
								loadGame(null);
							}
						}
					}
				} else {
					// An already registered user only logs in; if the script is unreadable the
					// cookie list is empty and loadGameUrl skips the cookies.
					String result = request(url, isGet, paramList);
					List<String> list = getAccessCookieByLua(result, String.valueOf(type));
					loadGame(list);
				}
			}
		});
	}

	/**
	 * The {username} placeholder in the template is filled with the candidate name; a failed check
	 * returns false without loading anything.
	 */
	private boolean register(String templateUrl, String name, boolean isGet, List<NameValuePair> paramList, int type) {
		String targetUrl = templateUrl.replace("{username}", name);
		String result = request(targetUrl, isGet, paramList);
		boolean isOk = checkRegisterByLua(result, String.valueOf(type));
		if (!isOk) {
			return false;
		}
		List<String> list = getAccessCookieByLua(result, String.valueOf(type));
		loadGame(list);
		setRegister(name);

		return true;
	}

	/**
	 * Records the chosen name on the server; the reply is ignored.
	 */
	private void setRegister(final String name) {
		ServerData.executorService.submit(new Runnable() {
			@Override
			public void run() {
				final List<NameValuePair> paramList = new ArrayList<>();
				paramList.add(new BasicNameValuePair("gid", String.valueOf(mGid)));
				paramList.add(new BasicNameValuePair("uid", String.valueOf(mUid)));
				paramList.add(new BasicNameValuePair("token", String.valueOf(mToken)));
				paramList.add(new BasicNameValuePair("name", String.valueOf(name)));
				Util.HttpRequest("https://www.gamehub.example/app/game/setgameregister", paramList, null);
			}
		});
	}

	/**
	 * GET yields the raw body from Util.sendGet, while POST yields the reply's JSON text or null
	 * when there was no reply.
	 */
	private String request(String url, boolean isGet, List<NameValuePair> paramList) {
		String s = null;
		if (isGet) {
			s = Util.sendGet(url);
		} else {
			JSONObject object = Util.HttpRequest(url, paramList, null);
			if (object != null) {
				s = object.toString();
			}
		}
		return s;
	}

	/**
	 * Runs the script, calls its global getAccessCookie(response, type) for one result, stores it
	 * as global resultKey and reads it back as JSON; each entry becomes "key=value", so
	 * {"sid":"a1"} gives "sid=a1". A missing script yields an empty list.
	 */
	private List<String> getAccessCookieByLua(String response, String type) {
		StringBuilder sb = FileUtils.readFile(Util.getLuaFilePath());
		List<String> list = new ArrayList<String>();
		if (sb != null) {
			mLuaState.LdoString(sb.toString());
			mLuaState.getField(LuaState.LUA_GLOBALSINDEX, "getAccessCookie");
			mLuaState.pushString(response);
			mLuaState.pushString(type);
			mLuaState.call(2, 1);
			mLuaState.setField(LuaState.LUA_GLOBALSINDEX, "resultKey");
			mLuaState.getGlobal("resultKey");
			String result = mLuaState.toString(-1);
			try {
				JSONObject jsonObject = new JSONObject(result);
				Iterator<String> it = jsonObject.keys();
				while (it.hasNext()) {
					String key = it.next();
					String value = jsonObject.getString(key);
					list.add(key + "=" + value);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Same call pattern as getAccessCookieByLua, using the script's checkRegisterSuccess; without
	 * a readable script the result is false.
	 */
	private boolean checkRegisterByLua(String response, String type) {
		boolean flag = false;
		StringBuilder sb = FileUtils.readFile(Util.getLuaFilePath());
		if (sb != null) {
			mLuaState.LdoString(sb.toString());
			mLuaState.getField(LuaState.LUA_GLOBALSINDEX, "checkRegisterSuccess");
			mLuaState.pushString(response);
			mLuaState.pushString(type);
			mLuaState.call(2, 1);
			mLuaState.setField(LuaState.LUA_GLOBALSINDEX, "resultKey");
			mLuaState.getGlobal("resultKey");
			flag = mLuaState.toBoolean(-1);
		}
		return flag;
	}

	/**
	 * If the zip has not been downloaded yet, the download request is broadcast once after 15000
	 * ms; onDestroy cancels the pending task and broadcasts a stop.
	 */
	protected void downloadCrossWalk() {
		if (!PreferencesUtil.getInstance().getCrosswalkZipDownloadSuccess()) {
			mDownloadCrossWalkTimer = new Timer();
			TimerTask mDownloadCrossWalkTask = new TimerTask() {
				@Override
				public void run() {
					Intent intent = new Intent("com.ixvalio.gamecenter.download.crosswalk");
					sendBroadcast(intent);
				}
			};
			mDownloadCrossWalkTimer.schedule(mDownloadCrossWalkTask, 1000 * 15);
		}
	}

	/**
	 * Duration 0 makes the animator set the x and y properties immediately, so the button jumps to
	 * the clamped position.
	 */
	private void translateAnimation(View v, float fromX, float toX, float fromY, float toY) {
		ObjectAnimator x = ObjectAnimator.ofFloat(v, "x", fromX, toX);
		ObjectAnimator y = ObjectAnimator.ofFloat(v, "y", fromY, toY);
		AnimatorSet animatorSet = new AnimatorSet();//播放组合动画
		animatorSet.playTogether(x, y);
		animatorSet.setDuration(0);//时长
		animatorSet.start();
	}

	/**
	 * Only a reply with status 1 and a data object posts the guide text; anything else leaves the
	 * panel's text unchanged.
	 */
	private void getGameGuide(final String gid, final Handler handler) {
		ServerData.executorService.submit(new Runnable() {
			@Override
			public void run() {

				final List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				paramList.add(new BasicNameValuePair("gid", gid));
				JSONObject json = Util.HttpRequest("https://www.gamehub.example/app/game/getgameguide", paramList, null);
				try {
					if (json != null && json.has("status") && json.getInt("status") == 1 && json.has("data")) {
						String guide = json.getJSONObject("data").getString("gguide");
						handler.sendMessage(handler.obtainMessage(HANDLER_CHALLENGE_GAME_GUIDE, guide));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Bound to the looper of the thread that constructs it, here the main thread in initData, and
	 * it holds the activity strongly.
	 */
	private static class LocalScoreHandler extends Handler {
		GameBase activity;

		public LocalScoreHandler(GameBase activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				String medal = String.valueOf(msg.arg1);
				String medalNum = String.valueOf(msg.arg2);
				if (msg.arg1 > 0) {
					// For arg1 2 and arg2 5 this loads javascript:showMedal(2,5) into the page;
					// arg1 of 0 shows nothing.
					String js = "javascript:showMedal(" + medal + "," + medalNum + ")";
					activity.loadUrl(js);
				}
			}
			if (msg.what == -1) {
				Toast.makeText(activity.mContext, activity.mContext.getString(R.string.acceptChallengeFailed), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Holds the activity weakly and drops messages once it has been collected.
	 */
	protected static class MainHandler extends Handler {
		private final WeakReference<GameBase> mActivity;

		public MainHandler(GameBase responsibleActivity) {
			mActivity = new WeakReference<GameBase>(responsibleActivity);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			final GameBase activity = mActivity.get();
			if (activity == null) {
				return;
			}
			if (msg.what == HANDLER_CHALLENGE_SEND_SHADE_BACK) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						activity.mChallengeSendShade.handleBack(activity.remainChallengeCount);
					}
				});
			} else if (msg.what == HANDLER_CHALLENGE_ACCEPT_SHADE_BACK) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						activity.mChallengeAcceptShade.handleBack(activity.remainChallengeCount, activity.pkStatus);
					}
				});
			} else if (msg.what == HANDLER_LOADGAME) {
				// Any object that is not a List means a plain load without cookies.
				if (msg.obj == null || !(msg.obj instanceof List)) {
					activity.loadGameUrl(activity.mGameUrl);
				} else {
					List<String> cookies = (List<String>) msg.obj;
					activity.loadGameUrl(activity.mGameUrl,activity.mCookieDomain,cookies);
				}
			} else if (msg.what == HANDLER_CHALLENGE_SOCIAL_SHARE) {
				activity.initShareAction();
			} else if (msg.what == HANDLER_CHALLENGE_GAME_GUIDE) {
				activity.updateGuide((String) msg.obj);
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// The analytics agent is told about resume and pause so it can track the session.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Releases the local server and the pending download timer, clears the first-guide flag, and
	 * dismisses any open dialog before the activity is torn down.
	 */
	@Override
	public void onDestroy() {
		LogUtils.d("demo", "进入销毁方法");
		if (mOffline && mServer != null) {
			mServer.stop();
		}
		if (mDownloadCrossWalkTimer != null) {
			mDownloadCrossWalkTimer.cancel();
			mDownloadCrossWalkTimer = null;
			Intent intent = new Intent("com.ixvalio.gamecenter.stop.crosswalk");
			sendBroadcast(intent);
		}
		if (PreferencesUtil.getInstance().getFirstGameGuide()) {
			LogUtils.d("demo", "关闭挑战引导");
			PreferencesUtil.getInstance().setFirstGameGuide(false);
		}
		
		closeAllDialog();
		super.onDestroy();
	}
	
	/**
	 * Accepts a PopupWindow, Dialog or DialogFragment and dismisses it only when showing; objects
	 * of any other type are ignored.
	 */
	private void closeDialog(final Object dialog) {
		if (dialog != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (dialog instanceof PopupWindow && ((PopupWindow) dialog).isShowing()) {
						((PopupWindow) dialog).dismiss();
					} else if (dialog instanceof Dialog && ((Dialog) dialog).isShowing()) {
						((Dialog) dialog).dismiss();
					} else if (dialog instanceof DialogFragment && ((DialogFragment) dialog).getDialog() != null && ((DialogFragment) dialog).getDialog().isShowing()) {
						((DialogFragment) dialog).dismiss();
					}
				}
			});
		}
	}

	private void closeAllDialog() {
		closeDialog(mChallengeSendShade);
		closeDialog(mChallengeAcceptShade);
		closeDialog(mNoPlayChallengeDialog);
		closeDialog(mHadPlayChallengeDialog);
		closeDialog(mNoPlayAcceptDialog);
		closeDialog(mHadPlayAcceptDialog);
		closeDialog(mShareDialog);
	}
	
    /**
     * Only the back key is acted on, and false is returned for every key.
     */
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
            handleChallengeKeyBack();
        return false;
    }
    
    /**
     * The first press sets the flag and shows a hint, and a timer thread clears it after 2000 ms;
     * a second press inside that window finishes the activity.
     */
    private void exitByDoubleClick() {
        if (!isExit) {
            isExit = true;
            Toast.makeText(this, getString(R.string.moreClickGameTip), Toast.LENGTH_SHORT).show();
            Timer tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false;
                }
            }, 2000);
        } else
            finish();
    }
	
}
