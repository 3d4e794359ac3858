/*
 * Hosts an HTML game in a Crosswalk XWalkView and links the page to the base game screen. The page
 * calls back through three JavaScript objects, share, gameInfo and moreGame, which turn score
 * reports and button presses into superclass fields and handler messages. Cookies given to
 * loadGameUrl are held in mCookies and written into document.cookie each time a page finishes
 * loading. Lifecycle events, activity results and new intents are forwarded to the view so its
 * timers, display and callbacks follow the activity.
 */
package com.ixvalio.gamecenter.game;

import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.social.SocialLogin;
import com.ixvalio.gamecenter.util.GameAssist;
import com.ixvalio.gamecenter.util.NetWorkTypeUtils;
import com.ixvalio.gamecenter.util.Util;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.List;

import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class GameCrossBaseActivity extends GameBase {
    private XWalkView mXWalkView;
    /**
     * Set by the first score report and never cleared; it decides whether sharing includes the
     * game and score.
     */
    private boolean mHasScore = false; //标记是否现在已经有分数，方便分享
    private List<String> mCookies = new ArrayList<>();

    protected ShareGameFromJS mShareGame;
    protected MoreGameFromJS mMoreGame;
    protected GameInfoFromJS mGameInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate because initWebView hands these objects to
        // addJavascriptInterface, so they must exist before the view is built.
        mGameInfo = new GameInfoFromJS();
        mMoreGame = new MoreGameFromJS();
        mShareGame = new ShareGameFromJS();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void loadUrl(String url) {
        mXWalkView.load(url, null);
    }

    @Override
    protected void loadCookie(String url, List<String> cookies) {
        // Only stores the list; it is applied to the page later, in onLoadFinished.
        mCookies = cookies;
    }

    @Override
    protected void initWebView(FrameLayout root) {
        GameAssist.getInstance().load();

        mXWalkView = new XWalkView(this, (AttributeSet) null);
        mXWalkView.setUserAgentString(System.getProperty("http.agent"));
        mXWalkView.addJavascriptInterface(mShareGame, "share");
        mXWalkView.addJavascriptInterface(mGameInfo, "gameInfo");
        mXWalkView.addJavascriptInterface(mMoreGame, "moreGame");

        mXWalkView.setResourceClient(new XWalkResourceClient(mXWalkView) {
            @Override
            public void onLoadFinished(XWalkView view, String url) {
                super.onLoadFinished(view, url);
                // Runs on every finished load, so the loading view stays up until the first page
                // is ready, and the cookies are injected again after each navigation.
                mGameLoadingView.setVisibility(View.GONE);
                mImgFloatBtn.setVisibility(View.VISIBLE);
                realLoadCookies(mCookies);
            }

            @Override
            public void onLoadStarted(XWalkView view, String url) {
                super.onLoadStarted(view, url);
            }

            @Override
            public void onReceivedLoadError(XWalkView view, int errorCode,
                                            String description, String failingUrl) {
                super.onReceivedLoadError(view, errorCode, description, failingUrl);
            }
        });

        mGameLoadingView.setVisibility(View.VISIBLE);
        // Index 0 puts the game view first, so the root's other children are drawn over it.
        root.addView(mXWalkView, 0);
    }

    @Override
    protected void initShareAction() {
        // Before any sendScore call only the general share data is used; after one, the current
        // game and mScore are included.
        if (mHasScore) {
            mShareDialog.initShareData(mShareData, mCurrentGameData, mScore);
        } else {
            mShareDialog.initShareData(mShareData);
        }
        mShareDialog.show(getSupportFragmentManager(), "shareGame");
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mXWalkView != null) {
            mXWalkView.pauseTimers();
            mXWalkView.onHide();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mXWalkView != null) {
            mXWalkView.resumeTimers();
            mXWalkView.onShow();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mXWalkView != null) {
            mXWalkView.onDestroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Umeng SSO login results go to the handler matching requestCode, if there is one, before
        // the view also receives the result.
        UMSsoHandler ssoHandler = SocialLogin.constantLoginController.getConfig()
                .getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        if (mXWalkView != null) {
            mXWalkView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (mXWalkView != null) {
            mXWalkView.onNewIntent(intent);
        }
    }

    @Override
    protected void loadGameUrl(String originUrl, String strCookieUrl, List<String> strCookies) {
        if (originUrl != null && !originUrl.equals("")) {
            loadUrl(originUrl);
        }
        // The page URL is loaded whenever it is non-empty; cookies are stored only when a
        // non-empty list and a cookie URL are both given.
        if (strCookies == null || strCookies.size() == 0 || strCookieUrl == null) {
            return;
        }
        loadCookie(strCookieUrl, strCookies);
    }

    private void realLoadCookies(List<String> cookies) {
        if (null == mXWalkView || null == cookies) {
            return;
        }
        for (int i = 0; i < cookies.size(); ++i) {
            String cookie = cookies.get(i);
            if (null != cookie) {
                mXWalkView.evaluateJavascript(
                        String.format("javascript:document.cookie='%s'", cookie), null);
            }
        }
    }


    private class ShareGameFromJS {
        @JavascriptInterface
        public void showInJS() {
            // Both share.showInJS and moreGame.showInJS post the same message, so the share flow
            // runs through mHandler.
            mHandler.sendEmptyMessage(HANDLER_CHALLENGE_SOCIAL_SHARE);
        }
    }

    private class MoreGameFromJS {

        @JavascriptInterface
        public void setBehavior(int jsBehavior) {
            handleChallengeKeyBack();
        }

        @JavascriptInterface
        public void showInJS() {
            mHandler.sendEmptyMessage(HANDLER_CHALLENGE_SOCIAL_SHARE);
        }
    }

    private class GameInfoFromJS {

        @JavascriptInterface
        public void sendScore(int curScore, int divider) {
            mScore = curScore;

            // When challengeLimitCount equals remainChallengeCount, the current score becomes the
            // highest outright. Otherwise a mScoreType of 2 keeps the lowest score and any other
            // type keeps the highest. Example: highest 120 and a new 90 gives 90 with type 2 and
            // keeps 120 otherwise.
            if (challengeLimitCount - remainChallengeCount == 0) {
                mHighestScore = curScore;
            } else {
                if (mScoreType != 2 && curScore > mHighestScore) {
                    mHighestScore = curScore;
                } else if (mScoreType == 2 && curScore < mHighestScore) {
                    mHighestScore = curScore;
                }
            }
            mHasScore = true;
            // In offline mode the local score is sent once a network is available, and a non-zero
            // stored mDivider replaces the page's divider.
            if (mOffline) {
                if (NetWorkTypeUtils.isNetAvailable(getApplicationContext())) {
                    sendLocalScore();
                }
                if (mDivider != 0) {
                    divider = mDivider;
                }
            }
            // A divider of 0 becomes 1 before getRealScore converts the scores; the share text
            // uses the converted highest score.
            if (divider == 0) {
                divider = 1;
            }
            mRealScore = Util.getRealScore(curScore, divider);
            mHighestRealScore = Util.getRealScore(mHighestScore, divider);
            String realScore = Util.getRealScore(mHighestScore, divider);

            //设置分享的信息内容
            mShareData.content = String.format(mContext.getString(R.string.shareContent), mCurrentGameData.getName(), realScore);
            calPkStatus();
            handlePk();
        }
    }
}
