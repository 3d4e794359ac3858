/*
 * Hosts a web game in a WebView placed in the layout that GameBase supplies, and links the page to
 * native code. The page calls three bridge objects registered as share, gameInfo and moreGame.
 * Android runs their methods off the UI thread, so they either post to the shared mHandler or
 * update score fields inherited from GameBase before calling calPkStatus and handlePk. The
 * WebViewClient shows or hides the loading view, float button and no-network image as pages start,
 * finish or fail. loadUrl and loadCookie let the base class drive navigation and session cookies,
 * and destroying the activity ends the whole process.
 */
package com.ixvalio.gamecenter.game;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.social.SocialLogin;
import com.ixvalio.gamecenter.social.SocialShareProgressDialog;
import com.ixvalio.gamecenter.util.NetWorkTypeUtils;
import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.ixvalio.gamecenter.util.Util;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.List;

public class GameNormal extends GameBase {

    private WebView mWebViewGame;

    protected GameInfoFromJS mGameInfo;
    protected ShareGameFromJS mShareGame;
    protected MoreGameFromJS mMoreGame;

    /**
     * Becomes true once the page reports any score, and stays true; initShareAction reads it to
     * choose which share data to send.
     */
    private boolean mHasScore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The bridge objects are built before super.onCreate because initWebView registers these
        // fields, so they must already exist when it runs.
        mGameInfo = new GameInfoFromJS();
        mMoreGame = new MoreGameFromJS();
        mShareGame = new ShareGameFromJS();

        super.onCreate(savedInstanceState);

        SocialLogin.initPlatfrom(this);
        // ImageLoader must be initialised before onReceivedError uses it to show the no-network
        // image.
        ImageLoaderConfiguration imageLoaderConfiguration = ImageLoaderConfiguration.createDefault
                (this);
        ImageLoader.getInstance().init(imageLoaderConfiguration);
    }



    @JavascriptInterface
    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    protected void initWebView(FrameLayout mLayoutRoot) {

        mWebViewGame = new WebView(mContext);
        mLayoutRoot.addView(mWebViewGame, 0);

        // Rewrites the user agent only when it lacks this user's uid. For UID 42, an agent that
        // already contains "uid=42" is left alone; any other agent is replaced by
        // getUserAgentBado() followed by "uid=42".
        if (!System.getProperty("http.agent").contains("uid=" + PreferencesUtil.getInstance().getUID())) {
            System.setProperty("http.agent", PreferencesUtil.getInstance().getUserAgentBado() +
                    "uid=" + PreferencesUtil.getInstance().getUID());
        }

        WebSettings mWebSettings = mWebViewGame.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setAllowFileAccess(true); //设置可以访问文件
        mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT); //设置 缓存模式
        mWebSettings.setDatabaseEnabled(true);
        mWebSettings.setAppCacheEnabled(true);
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // The WebView sends the same agent string as other HTTP traffic in the process.
        mWebSettings.setUserAgentString(System.getProperty("http.agent"));

        // The page's script reaches these objects as globals under these names, for example
        // share.showInJS().
        mWebViewGame.addJavascriptInterface(mShareGame, "share");
        mWebViewGame.addJavascriptInterface(mGameInfo, "gameInfo");
        mWebViewGame.addJavascriptInterface(mMoreGame, "moreGame");

        mWebViewGame.setWebViewClient(new WebViewClient() {
            // Every link is loaded in this same WebView; returning true stops the default
            // handling, since the load was started here.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                mWebViewGame.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The loading overlay hides and the float button appears only after a page has
                // finished, so the button is never shown during the first load.
                mGameLoadingView.setVisibility(View.GONE);
                mImgFloatBtn.setVisibility(View.VISIBLE);

                downloadCrossWalk();

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mGameLoadingView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String
                    failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Only a failed host lookup shows the no-internet image; other error codes leave
                // the screen as it is.
                if (errorCode == ERROR_HOST_LOOKUP) {
                    ImageLoader.getInstance().displayImage("drawable://" + R.drawable.loading_no_internet, mImgNoInternet);
                    mImgNoInternet.setVisibility(View.VISIBLE);
                }
            }
        });

        mWebViewGame.setWebChromeClient(new DefaultWebChromeClient());
    }

    @Override
    protected void initShareAction() {

        SocialShareProgressDialog dialog = new SocialShareProgressDialog();
        dialog.show(getSupportFragmentManager(), "shareGameProgress");
        // mHasScore is set by sendScore, so a game that reported a score shares the game data and
        // mScore; otherwise only the base share data is sent.
        if (mHasScore) { //游戏通关情况下，帶上通關時間
            dialog.initShareData(mShareData, mCurrentGameData, mScore);
        } else { //游戏游玩次数为0情况下
            dialog.initShareData(mShareData);
        }
    }

    @Override
    protected void loadUrl(final String url) {
        // Posted so the WebView is driven on its own UI thread, whatever thread the base class
        // calls from.
        mWebViewGame.post(new Runnable() {
            @Override
            public void run() {
                mWebViewGame.loadUrl(url);
            }
        });
    }

    @Override
    protected void loadCookie(String url, List<String> mCookies) {
        // Each cookie gets a trailing ";", so ["a=1","b=2"] becomes "a=1;b=2;" and is set for url
        // in one call; an empty list sets "".
        StringBuilder cookieBuffer = new StringBuilder();
        for (int i = 0; i < mCookies.size(); i++) {
            cookieBuffer.append(mCookies.get(i));
            cookieBuffer.append(";");
        }
        // createInstance must come before getInstance; sync then flushes the new cookie so the
        // WebView can send it.
        CookieSyncManager.createInstance(getApplicationContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(url, cookieBuffer.toString());

        CookieSyncManager cookie = CookieSyncManager.getInstance();
        cookie.sync();
    }
    private class ShareGameFromJS {
        @JavascriptInterface
        public void showInJS() {
            // Only posts a message, so the share dialog is opened on the handler's thread rather
            // than the bridge thread.
            mHandler.sendEmptyMessage(HANDLER_CHALLENGE_SOCIAL_SHARE);
        }
    }

    private class MoreGameFromJS {
        @JavascriptInterface
        public void setBehavior(int i) {
            // The int argument is ignored; any call runs the same back handling.
            handleChallengeKeyBack();
        }

        @JavascriptInterface
        public void showInJS() {
            mHandler.sendEmptyMessage(HANDLER_CHALLENGE_SOCIAL_SHARE);
        }
    }

    private class GameInfoFromJS {

        @JavascriptInterface
        public void sendScore(int score, int divider) {
            mScore = score;
            if ((challengeLimitCount - remainChallengeCount) == 0) { //挑戰次數為1
               mHighestScore = score;
            } else if ((mScoreType != 2) && (score > mHighestScore)) { //最高分制
                mHighestScore = score;
            } else if ((mScoreType == 2) && (score < mHighestScore)) { //最低時間制
                mHighestScore = score;
            }

            mHasScore = true;
            // In offline mode, a stored local score is sent once the network is back, and a
            // nonzero mDivider replaces the divider the page passed.
            if (mOffline) {
                if (NetWorkTypeUtils.isNetAvailable(getApplicationContext())) {
                    sendLocalScore();
                }

                if (mDivider != 0) {
                    divider = mDivider;
                }
            }

            // A zero divider is replaced by 1, so getRealScore is never handed 0.
            if (divider == 0) {
                divider = 1;
            }
            mRealScore = Util.getRealScore(score, divider);

            mHighestRealScore = Util.getRealScore(mHighestScore, divider);

            String highestScore = Util.getRealScore(mHighestScore, divider);
            // The share text uses the best score, not the latest one.
            mShareData.content = String.format(mContext.getString(R.string.shareContent),
                    mCurrentGameData.getName(), highestScore);
            // Runs after every score field is updated, with calPkStatus before handlePk.
            calPkStatus();
            handlePk();
        }

    }

    /**
     * Copies each page console message, with its level, source and line, to logcat at info level
     * under the tag "[WebView]".
     */
    class DefaultWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(@NonNull ConsoleMessage consoleMessage) {
            final String message = consoleMessage.message();
            final int line = consoleMessage.lineNumber();
            final String sourceID = consoleMessage.sourceId();
            final ConsoleMessage.MessageLevel level = consoleMessage.messageLevel();
            Log.i("[WebView]", String.format("[%s] sourceID: %s lineNumber: %d message: %s", level, sourceID, line, message));
            return super.onConsoleMessage(consoleMessage);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Kills this process and exits the VM after the base cleanup, so static state such as the
        // ImageLoader singleton and the http.agent property starts fresh on the next launch.
        killProcess();
    }

    protected void killProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from social login SSO go to the handler that is registered for requestCode;
        // other request codes reach only super.
        UMSsoHandler ssoHandler = SocialLogin.constantLoginController.getConfig().getSsoHandler
                (requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
