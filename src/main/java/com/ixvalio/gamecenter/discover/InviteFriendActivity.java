/*
 * Shows the user's invite code and how many friends they have invited, and lets them share an
 * invite link, copy the code or activate someone else's code. onCreatedAfter asks getInviteInfo to
 * fetch invite data on the shared executor. The JSON string comes back through a Handler, is
 * parsed with Gson into ShareInfoData, fills the views and builds shareData through
 * initShareAPPData. Button taps go through onClick: the share buttons hand shareData to
 * SocialShare, and the activate button calls enableInviteCode, which turns the server's result
 * code into a Message.what value that its Handler shows as a toast.
 */
package com.ixvalio.gamecenter.discover;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.CommonDeserializer;
import com.ixvalio.gamecenter.data.ServerData;
import com.ixvalio.gamecenter.data.ShareInfoData;
import com.ixvalio.gamecenter.data.SocialShareData;
import com.ixvalio.gamecenter.interfaces.ImageLoaderListener;
import com.ixvalio.gamecenter.social.SocialShare;
import com.ixvalio.gamecenter.util.ImageUtil;
import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.ixvalio.gamecenter.util.Util;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteFriendActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Stays null until the invite response has been parsed; its image is filled in later, when the
	 * icon finishes loading.
	 */
	private SocialShareData shareData;
	private ClipboardManager clipboard;
	/**
	 * Null until the invite info handler runs, so copying before the response arrives puts null
	 * into the clip.
	 */
	private String inviteCode = null;
	private TextView mInviteCode;
	private TextView mInviteCount;
	private EditText mInputCode;
	private Activity mContext;

	@Override
	protected View setMainContentView() {
		return inflaterViewByResId(R.layout.activity_invite_friend);
	}

	@Override
	protected void initViews() {
		findContentViewById(R.id.wechat).setOnClickListener(this);
		findContentViewById(R.id.wechat_circle).setOnClickListener(this);
		findContentViewById(R.id.sina).setOnClickListener(this);
		findContentViewById(R.id.qq).setOnClickListener(this);
		findContentViewById(R.id.copy_code).setOnClickListener(this);
		findContentViewById(R.id.enable_code).setOnClickListener(this);
		mInviteCode = (TextView) findContentViewById(R.id.invite_code);
		mInviteCount = (TextView) findContentViewById(R.id.invite_count);
		mInputCode = (EditText) findContentViewById(R.id.enable_invite_code);

	}

	@Override
	protected void initAction() {
		mTvTitle.setText(getString(R.string.inviteTitle));
		mBtnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onCreatedAfter() {
		mContext = this;
		clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// The Handler is built here on the UI thread, so handleMessage runs there and can touch
		// views even though getInviteInfo sends from a worker thread.
		getInviteInfo(PreferencesUtil.getInstance().getUID(), new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// A null or empty payload is treated as no connection; otherwise the string is the
				// whole response JSON.
				if (msg.obj == null || msg.obj.equals("")) {
					mTipView.showNoInternet();
				} else {
					Gson gson = new GsonBuilder().registerTypeAdapter(
							ShareInfoData.class,
							new CommonDeserializer<ShareInfoData>()).create();
					ShareInfoData data = gson.fromJson(
							String.valueOf(msg.obj), ShareInfoData.class);
					if (data != null) {
						mTipView.setVisibility(View.GONE);
						inviteCode = data.getInviteCode();
						mInviteCode.setText(inviteCode);
						// The invite count sits between two font-colored spans, and Html.fromHtml
						// renders the tags as styled text.
						String color_str = "<font color='#ffffff'>已成功邀请: </font><font color= '#ffa9ad'>"+data.getInviteCount()+"位小伙伴</font>";
						mInviteCount.setText(Html.fromHtml(color_str));
						initShareAPPData(data);
					} else {
						mTipView.showNoInternet();
					}
				}

			}

		});
	}

	public void initShareAPPData(ShareInfoData data) {
		shareData = new SocialShareData();
		// The icon loads asynchronously, so a share started before the callback fires goes out
		// with no image.
		ImageUtil.loadAsynImage(data.getShareIcon(), new ImageLoaderListener() {

			@Override
			public void onImageLoadingFinished(Bitmap bitmap) {
				shareData.image = bitmap;
			}
		});
		shareData.content = data.getShareText();
		shareData.title = data.getShareTitle();
		shareData.targetUrl = data.getPageUrl() + "?code="
				+ data.getInviteCode();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wechat:
			SocialShare.setShareInfo(shareData, SHARE_MEDIA.WEIXIN, mContext);
			break;
		case R.id.wechat_circle:
			SocialShare.setShareInfo(shareData, SHARE_MEDIA.WEIXIN_CIRCLE,
					mContext);
			break;
		case R.id.copy_code:
			ClipData clip = ClipData.newPlainText("inviteCode", inviteCode);
			clipboard.setPrimaryClip(clip);
			Toast toast = Toast.makeText(mContext, getString(R.string.copied),
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			break;
		case R.id.sina:
			SocialShare.setShareInfo(shareData, SHARE_MEDIA.SINA, mContext);
			break;
		case R.id.qq:
			SocialShare.setShareInfo(shareData, SHARE_MEDIA.QQ, mContext);
			break;
		case R.id.enable_code:
			// The input is trimmed, so a code of only spaces counts as empty and shows the prompt
			// toast instead of a request.
			String code = mInputCode.getText().toString().trim();
			if(code.length()<1){
				Toast.makeText(mContext, getString(R.string.activateTip), Toast.LENGTH_SHORT).show();
			}else{
				enableInviteCode(code, new Handler(){

					@Override
					public void handleMessage(Message msg) {
						// These values come from the mapping in enableInviteCode: 0 is success, -1
						// is failure, 3 means already activated, and 20000 carries the server's
						// error text in obj; any other value shows nothing.
						if(msg.what == 0){
							Toast.makeText(mContext, getString(R.string.activateSuccess), Toast.LENGTH_SHORT).show();
						}else if(msg.what == -1){
							Toast.makeText(mContext, getString(R.string.activateFailed), Toast.LENGTH_SHORT).show();
						}else if(msg.what == 3){
							Toast.makeText(mContext, getString(R.string.activateHasDone), Toast.LENGTH_SHORT).show();
						}else if(msg.what == 20000){
							Toast.makeText(mContext, (String)msg.obj, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
			break;
		case R.id.qzone:
			SocialShare.setShareInfo(shareData, SHARE_MEDIA.QZONE, mContext);
			break;
		}

	}

	/**
	 * 获取邀请信息
	 */
	private void getInviteInfo(final int uid, final Handler handler) {
		// Runs on the shared executor so the network call stays off the UI thread; the result is
		// only sent back through the handler.
		ServerData.executorService.submit(new Runnable() {

			@Override
			public void run() {
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				NameValuePair pair = new BasicNameValuePair("uid",
						String.valueOf(uid));
				paramList.add(pair);
				String url = "https://www.gamecenter.example/app/user/openinvitepage";
				JSONObject json = Util.HttpRequest(url, paramList, handler);
				Message msg = Message.obtain();
				// The parsed JSON is turned back into a string, and the handler parses it again
				// with Gson.
				msg.obj = json.toString();
				handler.sendMessage(msg);
			}

		});
	}

	/**
	 * 激活邀请码
	 */
	private void enableInviteCode(final String code, final Handler handler) {
		ServerData.executorService.submit(new Runnable() {

			@Override
			public void run() {
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				NameValuePair pair = new BasicNameValuePair("uid",
						String.valueOf(PreferencesUtil.getInstance().getUID()));
				paramList.add(pair);
				pair = new BasicNameValuePair("token", PreferencesUtil
						.getInstance().getToken());
				paramList.add(pair);
				pair = new BasicNameValuePair("imei", PreferencesUtil
						.getInstance().getDeviceId());
				paramList.add(pair);
				pair = new BasicNameValuePair("inviteCode", code);
				paramList.add(pair);
				String url = "https://www.gamecenter.example/app/user/activateinvite";
				JSONObject json = Util.HttpRequest(url, paramList, handler);
				Message msg = Message.obtain();
				try {
					// Server code 0 becomes what 0, 2022 becomes 3, anything above 20000 (e.g.
					// 20001) becomes 20000 with data.errmsg as obj, and everything else (e.g. 1)
					// becomes -1.
					int resultCode = json.getInt("code");
					if(resultCode == 0){
						msg.what = 0;
					}else if(resultCode == 2022){
						msg.what = 3;
					}else if(resultCode > 20000){
						msg.what = 20000;
						msg.obj = json.getJSONObject("data").getString("errmsg");
					}else{
						msg.what = -1;
					}
					handler.sendMessage(msg);
				} catch (JSONException e) {
					msg.what = -1;
					handler.sendMessage(msg);
					e.printStackTrace();
				}
			}

		});
	}
}
