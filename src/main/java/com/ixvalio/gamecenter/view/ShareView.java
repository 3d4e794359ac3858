/*
 * Slides up a panel for sharing a game challenge to WeChat friends or moments. Callers set mGid,
 * mScore, uid and offline, then call show, directly or from JavaScript via showInJS, which posts
 * to a handler on the constructing thread. show animates the panel, finds the game data from the
 * cache or by request, builds the share text and image, then makes the view visible. Each share
 * button reuses shareData.targetUrl when it exists; otherwise it first requests a challenge id,
 * builds the URL from gid and tid, and then shares.
 */
package com.ixvalio.gamecenter.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.challenge.ChallengeMSGGetter;
import com.ixvalio.gamecenter.data.DataManager;
import com.ixvalio.gamecenter.data.GameData;
import com.ixvalio.gamecenter.data.SocialShareData;
import com.ixvalio.gamecenter.gameinfo.GameInfoActivity;
import com.ixvalio.gamecenter.interfaces.ImageLoaderListener;
import com.ixvalio.gamecenter.social.SocialShare;
import com.ixvalio.gamecenter.util.ImageUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Silences lint's warning about the non-static inner Handler classes.
 */
@SuppressLint("HandlerLeak") 
public class ShareView extends RelativeLayout {
	public int mGid;
	public int mScore;
	public int tid;
	public int uid;
	public boolean offline;
	public Context activity;
	/**
	 * Stays "0" unless the caller sets it or offline mode recomputes it from mScore.
	 */
	public String realScore = "0";
	protected String name;
	protected boolean flag;
	
	
	protected Activity instance;

	private boolean isShown;

	private View sharePanel;
	
	private TranslateAnimation inAnimation;
	private GameData gameData;
	private View tofriendView;
	private View tocircleView;
	
	private SocialShareData shareData;
	
	public ShareView(Activity context, AttributeSet attrs) {
		super(context, attrs);

		
		inflate(context, R.layout.view_share, this);
		// Bound to the looper of the thread building the view, which is where show ends up
		// running.
		jsMsgHandler = new JSMsgHandler();
		
		sharePanel = findViewById(R.id.sharepanel);
		tofriendView = findViewById(R.id.tofriend);
		tocircleView = findViewById(R.id.tocircle);
		initComposite();
		
		shareData = new SocialShareData();
		instance = context;
		isShown = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			instance.finish();
			break;
		}
		return true;
	}

	private void initComposite() {
		// Hidden until show makes it visible.
		setVisibility(View.GONE);
		
		// A tap on this view that no clickable child takes hides it.
		this.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				hide();
			}});

		tofriendView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// A null URL means no challenge exists yet; once one is made, later shares reuse
				// the same URL and tid.
				if (shareData.targetUrl != null)
					SocialShare.setShareInfo(shareData, SHARE_MEDIA.WEIXIN, instance);
				else {
					// The callback treats what == 0 as success with the new tid in arg1; any other
					// result shares nothing.
					ChallengeMSGGetter.generateChallenge(uid, mGid, mScore, 0, 0, 0, new Handler(){
						@Override
						public void handleMessage(Message msg) {
							if (msg.what == 0) {
								tid = msg.arg1;
								shareData.targetUrl = "http://www.share-host.example/challenge/index.php?gid=" + mGid + "&tid=" + msg.arg1;
								SocialShare.setShareInfo(shareData, SHARE_MEDIA.WEIXIN, instance);
							}
						}});
				}
				// Hidden straight away, not after the challenge request answers.
				setVisibility(View.GONE);
			}});
		
		tocircleView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (shareData.targetUrl != null)
					SocialShare.setShareInfo(shareData, SHARE_MEDIA.WEIXIN_CIRCLE, instance);
				else {
					ChallengeMSGGetter.generateChallenge(uid, mGid, mScore, 0, 0, 0, new Handler(){
						@Override
						public void handleMessage(Message msg) {
							if (msg.what == 0) {
								tid = msg.arg1;
								shareData.targetUrl = "http://www.share-host.example/challenge/index.php?gid=" + mGid + "&tid=" + msg.arg1;
								SocialShare.setShareInfo(shareData, SHARE_MEDIA.WEIXIN_CIRCLE, instance);
							}
						}});
				}
				setVisibility(View.GONE);
			}});
		
	}

	private Handler jsMsgHandler;

	@JavascriptInterface
	public void showInJS() {
		Message msg = Message.obtain();
		msg.what = 1;
		jsMsgHandler.sendMessage(msg);
	}

	class JSMsgHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				show();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Divider 0 counts as 1; divider 1 or score 0 gives the plain integer, otherwise two decimals:
	 * mScore 12345 with divider 100 gives 123.45.
	 */
	private void resetRealScore(int divider) {
		if (divider == 0)
			divider = 1;
		if (divider == 1 || mScore == 0)
			realScore = mScore + "";
		else {
			float score = (float)mScore / divider;
			realScore = String.format("%.2f", score);
		}
	}
	
	public void show() {
		isShown = true;
		// Starts the panel one layout height below its place and slides it up over 400 ms.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) sharePanel.getLayoutParams();
		int height = lp.height;
		inAnimation = new TranslateAnimation(0,0,height,0);
		inAnimation.setFillAfter(true);
		inAnimation.setDuration(400);
		sharePanel.startAnimation(inAnimation);
		// The cached game is kept, so later shows skip both the cache lookup and the request.
		if (gameData == null)
			gameData = DataManager.Instance().getGameDataByID(mGid);
		if (gameData == null) {
			GameInfoActivity.requestGameInfo(mGid, 0, new Handler(){

				@Override
				public void handleMessage(Message msg) {
					// Only a successful reply sets the text and shows the view; otherwise the view
					// stays hidden.
					if (msg.what == 0) {
						gameData = ((GameData) msg.obj);
						// The icon loads off the main thread; a share before it arrives goes without it.
						loadShareImage(gameData.getGiconUrl());
						name = gameData.getName();
						// Offline scores are rescaled by the game's divider; online ones keep
						// realScore as the caller set it.
						if (offline)
							resetRealScore(gameData.getDivider());
						shareData.content = "我在" + name + "中以" + realScore + "分向你发起挑战，敢来应战吗？！";
						setVisibility(View.VISIBLE);
					}
				}
				
			});
		} else {
			loadShareImage(gameData.getGiconUrl());
			name = gameData.getName();
			if (offline)
				resetRealScore(gameData.getDivider());
			shareData.content = "我在" + name + "中以" + realScore + "分向你发起挑战，敢来应战吗？！";
			setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The bitmap lands on shareData later, so shareData.image keeps its previous value, or null,
	 * until it arrives.
	 */
	private void loadShareImage(String url) {
		ImageUtil.loadAsynImage(url, new ImageLoaderListener() {
			@Override
			public void onImageLoadingFinished(Bitmap bitmap) {
				shareData.image = bitmap;
			}
		});
	}

	public void hide() {
		// Guarded so only a shown panel is hidden and the flag resets.
		if (isShown) {
			isShown = false;
			setVisibility(View.GONE);
		}
	}


}
