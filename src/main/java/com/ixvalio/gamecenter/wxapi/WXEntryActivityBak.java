/*
 * Receives WeChat SDK callbacks and turns a successful authorization into an app sign-in. onResp
 * reads the auth code, and WXSignIN runs on a worker thread: it exchanges the code for a token and
 * openid, fetches the WeChat profile for the unionid, then asks the app server for an account with
 * that unionid. It reports back through a Handler. On a match the stored uid and token are used
 * and HomeActivity opens; with no match the current account is bound, or a new user is created,
 * and SignInHandler finishes the flow. openID, unionid and the static DataManager fields are
 * written on the worker thread and read later by the handlers.
 */
package com.ixvalio.gamecenter.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.Toast;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.DataManager;
import com.ixvalio.gamecenter.data.ServerData;
import com.ixvalio.gamecenter.login.SignInActivity;
import com.ixvalio.gamecenter.main.HomeActivity;
import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.ixvalio.gamecenter.util.Util;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;


public class WXEntryActivityBak extends Activity implements IWXAPIEventHandler {
	private static final String APP_ID = "YOUR_WX_APP_ID";
	private IWXAPI api;
	/**
	 * Set by the worker thread in WXSignIN and read later when the handler binds or creates a
	 * user.
	 */
	protected String openID;
	protected String unionid;
	protected int resultcode;
	private static final int WX_RESULT_OK=1;
	private static final int WX_RESULT_ERROR=2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    // handleIntent dispatches the incoming SDK intent to onReq or onResp on this object.
	    api = WXAPIFactory.createWXAPI(this, APP_ID, false);
	    api.handleIntent(getIntent(), this);
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	public void onReq(BaseReq req) {
	}
	@Override
	public void onDestroy()
	{
	    super.onDestroy();
	    finish();
	}
	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause so Umeng analytics can track this activity's session.
		MobclickAgent.onResume(this);
		}
	@Override
	public void onPause() {
		super.onPause();
		 MobclickAgent.onPause(this);
		}

	@Override
	public void onResp(BaseResp resp) {
		Bundle bundle = new Bundle();
		// Only ERR_OK continues; every other code, cancellation included, just closes the
		// activity.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			// A uid of -1 means no account is stored, so an OK response is treated as a login;
			// with an account and no reLogin flag it counts as a share.
			if(PreferencesUtil.getInstance().getUID()==-1 || DataManager.reLogin){
				resp.toBundle(bundle);
				// The response is rebuilt from a Bundle as SendAuth.Resp so the auth code can be
				// read.
				SendAuth.Resp sp = new SendAuth.Resp(bundle);
				String code = sp.code;
				
				// The Handler is created here, so handleMessage runs on the thread that called
				// onResp, not on the network thread.
				WXSignIN(code,new Handler(){
					public void handleMessage(android.os.Message msg) {
						DataManager.userType=0;
						if (msg.what == WX_RESULT_OK) {
							if(DataManager.reLogin){
								Toast.makeText(WXEntryActivityBak.this, "账户已注册，将切换到之前账户", Toast.LENGTH_SHORT).show();
							}
							Intent intent = new Intent();
							// Uses the static SignInActivity.instance as context and finishes it
							// too, so that activity must still exist.
							intent.setClass(SignInActivity.instance, HomeActivity.class);
							startActivity(intent);
							SignInActivity.instance.finish();
							finish();
						}
						SharedPreferences settings = getSharedPreferences("configure", Activity.MODE_PRIVATE);
						// Falls back to the default channel when none is saved in the configure
						// preferences.
						String channel = settings.getString("badoChannel", "30001");
						// No account matched the unionid. With reLogin, the WeChat ids are bound
						// to the stored uid and token; otherwise a new user is created from the
						// profile fields WXSignIN stored in DataManager.
						if (msg.what == WX_RESULT_ERROR) {
							if(DataManager.reLogin){
								Util.bindUserToWeChat(PreferencesUtil.getInstance().getUID(), PreferencesUtil.getInstance().getToken(), DataManager.userName, DataManager.sex, openID, unionid, null, null,DataManager.avatar,channel ,new SignInHandler());
							}else{
								Util.createUser(DataManager.userName, DataManager.sex, openID, unionid,DataManager.city,DataManager.province,DataManager.avatar,channel ,new SignInHandler());
							}
						}
						// -1 is sent only from the catch block in WXSignIN.
						if (msg.what == -1) {
							Toast.makeText(WXEntryActivityBak.this, getString(R.string.loginFailedContent), Toast.LENGTH_SHORT).show();
							finish();
						}
					};
				});
			}else{
				Toast.makeText(this, "分享成功!", Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		default:
			finish();
			break;
		}
	}
	/**
	 * Makes three calls in order, each needing the previous result: code to token and openid, then
	 * token and openid to the profile with unionid, then unionid to an app account. Any exception,
	 * including a missing JSON key from getString, sends -1.
	 */
	private void WXSignIN(final String code,final Handler handler){
		new Thread() {
			@Override
			public void run() {
			String url="https://api.weixin.qq.com/sns/oauth2/access_token?secret=YOUR_WX_APP_SECRET&grant_type=authorization_code&code="+code+"&appid=YOUR_WX_APP_ID";
			HttpGet requestOpenID=new HttpGet(url);
			HttpClient client=new DefaultHttpClient();
			client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, System.getProperty("http.agent"));
			try {
				HttpResponse response=client.execute(requestOpenID);
				// A null response sends no message at all.
				if(response!=null){
					HttpEntity entity=response.getEntity();
					String result=EntityUtils.toString(entity,"utf-8");
					JSONObject object=new JSONObject(result);
					String token=object.getString("access_token");
					openID=object.getString("openid");
					String userinfourl="https://api.weixin.qq.com/sns/userinfo?access_token="+token+"&openid="+openID+"&lang=zh_CN";
					HttpGet requestInfo=new HttpGet(userinfourl);
					HttpClient clientUserInfo=new DefaultHttpClient();
					clientUserInfo.getParams().setParameter(CoreProtocolPNames.USER_AGENT, System.getProperty("http.agent"));
					HttpResponse info=clientUserInfo.execute(requestInfo);
					entity=info.getEntity();
					result=EntityUtils.toString(entity, "utf-8");
					JSONObject userinfo=new JSONObject(result);
					unionid=userinfo.getString("unionid");
					List<NameValuePair> paramsList=new ArrayList<NameValuePair>();
					NameValuePair idvalue=new BasicNameValuePair("unionid", unionid);
					paramsList.add(idvalue);
					// A code of 0 means an account already exists for this unionid.
					JSONObject tempjson=Util.HttpRequest("https://www.app-server.example/app/user/getinfobyunionid",paramsList,null);
					resultcode=tempjson.getInt("code");
					Message msg=Message.obtain();
					if(resultcode==0){
						JSONObject temp2 = tempjson.getJSONObject("data");
						// setUID returns an object whose setToken is chained, so both are stored
						// together.
						PreferencesUtil.getInstance().setUID(temp2.getInt("uid")).setToken(temp2.getString("token"));
						DataManager.UID=temp2.getInt("uid");
						DataManager.userName=temp2.getString("name");
						DataManager.avatar=temp2.getString("avatar");
						DataManager.sex=temp2.getInt("sex");
						DataManager.token=temp2.getString("token");
						// Must follow the DataManager assignments, because saveUserInfo reads its
						// values from there.
						saveUserInfo() ;
						msg.what = WX_RESULT_OK;
					    handler.sendMessage(msg);
					}else {
						// Keeps the WeChat profile so the handler can pass it to createUser or
						// bindUserToWeChat.
						DataManager.userName=userinfo.getString("nickname");
						DataManager.sex=userinfo.getInt("sex");
						DataManager.avatar=userinfo.getString("headimgurl");
						DataManager.province=userinfo.getString("province");
						DataManager.city=userinfo.getString("city");
						msg.what=WX_RESULT_ERROR;
						handler.sendMessage(msg);
					}
				}
			} catch (Exception e) {
				handler.sendEmptyMessage(-1);
			}

			};
			}.start();

	}
	public static String getAppID(){
		return APP_ID;
	}
	/**
	 * clear() drops every earlier key in the userInfo file before these are written, and commit()
	 * saves them synchronously.
	 */
	private void saveUserInfo() {
		SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.clear();
		spe.putInt("uid", DataManager.UID);
		spe.putInt("userType", 0);
		spe.putInt("sex", DataManager.sex);
		spe.putString("userName", DataManager.userName);
		spe.putString("avatar", DataManager.avatar);
		spe.putString("token", DataManager.token);
		spe.commit();
	}
	/**
	 * Handles results from createUser and bindUserToWeChat: what -1 is an error whose reason is in
	 * arg1, and what 0 is success with the new uid in arg2.
	 */
	class SignInHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==-1){
				if(msg.arg1==1){
					Toast.makeText(WXEntryActivityBak.this, "系统错误", Toast.LENGTH_SHORT).show();
				}else if(msg.arg1==ServerData.USER_IS_EXIST){
					Toast.makeText(WXEntryActivityBak.this, "用户名已存在", Toast.LENGTH_SHORT).show();
				}
			}else if(msg.what==0){
                    // Only the uid is updated here; saveUserInfo writes the current DataManager
                    // values for the other fields.
                    PreferencesUtil.getInstance().setUID(msg.arg2);
					DataManager.UID=msg.arg2;
					saveUserInfo() ;
						Intent temp=new Intent();
					    temp.setClass(WXEntryActivityBak.this, HomeActivity.class);
						startActivity(temp);
						SignInActivity.instance.finish();

			}
			// Reached for every message, so the activity closes on success and on failure alike.
			finish();
		}
	}
}
