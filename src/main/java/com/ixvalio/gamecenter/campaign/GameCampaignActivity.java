/*
 * Shows a full-screen WebView page taken from the launching intent's "URL" extra and exposes a
 * JavaScript bridge to it. Bridge methods run off the UI thread, so each one packs its arguments
 * into a Message for JSMsgHandler, which acts on the main thread. A share builds a link carrying
 * the user's uid, name and avatar, a rob calls robRedEnvelope, and an alert shows a dialog.
 * onCreate must create the bridge object and the handler before initComposite registers the bridge
 * and before the page loads, because page script may call the bridge as soon as it runs.
 */
package com.ixvalio.gamecenter.campaign;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.DataManager;
import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.umeng.analytics.MobclickAgent;

public class GameCampaignActivity extends Activity {
	private WebView campaignView;
	private String URL;
	private int uid;
	private WebSettings settings;
	private ShareRedEnvelopeFromJS redEnvelopeInterFace;
	
	private Context instance;

	public static final String GAME_URL = "http://www.arcade-host.example/game";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_campaign);
		campaignView = (WebView) findViewById(R.id.compaign_webview);
		Intent intent = getIntent();
		// Both extras are optional: with no URL the view stays blank, and a missing or
		// non-positive uid skips robRedEnvelope.
		URL = intent.getStringExtra("URL");
		uid = intent.getIntExtra("uid", 0);
		redEnvelopeInterFace = new ShareRedEnvelopeFromJS();
		// Must exist before the page can call the bridge, since every bridge method sends straight
		// to jsMsgHandler and would hit a null handler otherwise.
		jsMsgHandler = new JSMsgHandler();

		initComposite();
		
		if (uid > 0) {
			robRedEnvelope(uid);
		}

		if (URL != null) {
			campaignView.loadUrl(URL, null);
		}

		// The alert dialog uses this as its context. Handler messages are processed only after
		// onCreate returns on this thread, so this late assignment is always reached first.
		instance = this;
	}
	
	private void initComposite(){
		settings = campaignView.getSettings();
		settings.setJavaScriptEnabled(true); 
		settings.setDomStorageEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		// Replaces the WebView's own user agent with the JVM's http.agent property, so pages see
		// the system HTTP client's agent string.
		settings.setUserAgentString(System.getProperty("http.agent"));

		// Page scripts reach the bridge below as "redEnvelope"
		campaignView.addJavascriptInterface(redEnvelopeInterFace, "redEnvelope");
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		campaignView.setWebViewClient(new WebViewClient());
	}

	// Calls arrive on a WebView thread, so each one is posted to the UI handler
	class ShareRedEnvelopeFromJS {
		@JavascriptInterface
		public void share(String url, String title, String desc, String imgUrl){
			Message msg = Message.obtain();
			msg.what = MSG_SHARE;
			Bundle bundle = new Bundle();
			bundle.putString("URL", url);
			bundle.putString("title", title);
			bundle.putString("desc", desc);
			bundle.putString("imgUrl", imgUrl);
			msg.setData(bundle);
			jsMsgHandler.sendMessage(msg);
		}

		@JavascriptInterface
		public void rob(int uid){
			Message msg = Message.obtain();
			msg.what = MSG_ROB;
			// The uid travels in arg1, so this message needs no Bundle.
			msg.arg1 = uid;
			jsMsgHandler.sendMessage(msg);
		}

		@JavascriptInterface
		public void commit(String url){
			Message msg = Message.obtain();
			msg.what = MSG_COMMIT;
			Bundle bundle = new Bundle();
			bundle.putString("content", url);
			msg.setData(bundle);
			jsMsgHandler.sendMessage(msg);
		}
		
		@JavascriptInterface
		public void alert(String msgContent){
			Message msg = Message.obtain();
			msg.what = MSG_ALERT;
			Bundle bundle = new Bundle();
			bundle.putString("content", msgContent);
			msg.setData(bundle);
			jsMsgHandler.sendMessage(msg);
		}
	}

	public void robRedEnvelope(int uid){
	}
	
	public void playGame(String url){
	}
	
	public static final int MSG_SHARE = 1;
	public static final int MSG_ROB = 2;
	public static final int MSG_COMMIT = 3;
	public static final int MSG_ALERT = 4;
	
	/**
	 * Created on the main thread in onCreate, so it binds to the main Looper and handleMessage
	 * runs where views and dialogs may be touched.
	 */
	class JSMsgHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_SHARE) {
				String url = msg.getData().getString("URL");
				String title = msg.getData().getString("title");
				String desc = msg.getData().getString("desc");
				String imgUrl = msg.getData().getString("imgUrl");
				if (url != null) {
					String shareUrl = url + "?sourceUid=" + PreferencesUtil.getInstance().getUID() + "&name=" + DataManager.userName + "&picUrl=" + DataManager.avatar;
				}
				
			} else if (msg.what == MSG_ROB) {
				int targetUid = msg.arg1;
				robRedEnvelope(targetUid);
			} else if (msg.what == MSG_COMMIT) {
				String result = msg.getData().getString("content");
			} else if (msg.what == MSG_ALERT){
				String content = msg.getData().getString("content");
				// A null content, such as a bridge call with no argument, shows no dialog.
				if(content != null){
					AlertDialog.Builder builder = new AlertDialog.Builder(instance);
					builder.setTitle("\ufffd\u0376\ufffd\ufffd\ufffd\u03f7\ufffd\ufffd\ufffd\ufffd\ufffd\u05b4\ufffd\u03b4\ufffd\ufffd\u02fc\ufffd");
					builder.setMessage(content);
					builder.setNegativeButton("\u05aa\ufffd\ufffd\ufffd\ufffd", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clears only the field; the page already loaded stays as it is.
							URL = null;
						}
					});
					builder.setPositiveButton("\u0225\ufffd\ufffd\u01ee", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}

					});
					builder.show();
				}
			}
		}
	}
	
	private JSMsgHandler jsMsgHandler;
	
	/**
	 * Logs page console output under the tag "[WebView]" and turns page alert() calls into native
	 * dialogs.
	 */
	class DefaultWebChromeClient extends WebChromeClient {
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			String message = consoleMessage.message();
			int lineNumber = consoleMessage.lineNumber();
			String sourceID = consoleMessage.sourceId();
			String messageLevel = String.valueOf(consoleMessage.messageLevel());
			Log.i("[WebView]", String.format("[%s] sourceID: %s lineNumber: %d message: %s", messageLevel, sourceID, lineNumber, message));
			return super.onConsoleMessage(consoleMessage);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			new AlertDialog.Builder(view.getContext()).setTitle("OA\ufffd\ufffd\u02be\ufffd\ufffd\u03e2").setMessage(message).setPositiveButton("\u0237\ufffd\ufffd", null).setCancelable(false).create().show();
			// Confirmed at once, so the page script continues without waiting for the dialog to
			// close.
			result.confirm();
			return true;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Children are detached first; after destroy releases the WebView's resources, the view
		// must not be used again.
		campaignView.removeAllViews();
		campaignView.destroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd and onPause in onPause, so the analytics service can time each
		// visit to this screen.
		MobclickAgent.onPageStart("GameCampaign_start");
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("GameCampaign__end");
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
}
