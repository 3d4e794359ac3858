/*
 * Shows a full-screen sign-in screen that offers three social logins and an anonymous account, and
 * opens HomeActivity once a user is known. A social login goes through SocialLogin.login, whose
 * handler copies the returned profile into the static DataManager fields and into openid/unionid,
 * then calls SocialLogin.requestUserInfo with a getInfoHandler. A known account is saved to the
 * userInfo preferences at once; otherwise the identity is bound or created, and SignInHandler
 * stores the returned uid and token. The anonymous path posts to the server on
 * ServerData.executorService and saves a reduced record. Every Handler is created on the main
 * thread, so its UI work runs there.
 */
package com.ixvalio.gamecenter.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.DataManager;
import com.ixvalio.gamecenter.data.ServerData;
import com.ixvalio.gamecenter.main.HomeActivity;
import com.ixvalio.gamecenter.social.SocialLogin;
import com.ixvalio.gamecenter.util.ImageUtil;
import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.ixvalio.gamecenter.util.Util;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LoginActivity extends Activity{
	
	private ImageView loginGif;
	/**
	 * Background of login_gif; it is started in onResume and stopped in onPause, so it only runs
	 * while the screen is in the foreground.
	 */
	private AnimationDrawable animationLogin;
	private AnimationDrawable animation;
    private Activity mContext;
	/**
	 * Loading indicator: shown when a login starts, hidden on failure or completion, and hidden
	 * whenever the window regains focus.
	 */
	private View loadMoreArea;
	/**
	 * Only the WEIXIN path sets this; the QQ and Sina paths reset it to null so a value from an
	 * earlier attempt is not passed to bindUser or createUser.
	 */
	private String unionid = null;
    /**
     * Platform user id; for Sina it holds the map's uid entry.
     */
    private String openid = null;
    /**
     * True for two seconds after the first back press; read and cleared by exitByDoubleClick.
     */
    private boolean isExit;
	@SuppressLint("HandlerLeak") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        WindowManager.LayoutParams lp = getWindow().getAttributes();    
        // FLAG_FULLSCREEN is OR-ed into the existing attributes and written back, so the two flags
        // added above are kept.
        lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(lp);
		setContentView(R.layout.activity_login);
		mContext = this;
		final ImageView logo = (ImageView) findViewById(R.id.login_logo);
		ImageView wechat = (ImageView) findViewById(R.id.wechat);
		ImageView QQ = (ImageView) findViewById(R.id.qq);
		ImageView Sina = (ImageView) findViewById(R.id.sina);
        loadMoreArea = findViewById(R.id.load_more_area);
        final TextView anonymous = (TextView) findViewById(R.id.anonymous);
        loginGif = (ImageView) this.findViewById(R.id.login_gif);
        // The layout must give login_gif an AnimationDrawable background, or this cast throws
        // ClassCastException.
        animationLogin = (AnimationDrawable) loginGif.getBackground();
		ImageUtil.loadSyncImage(R.drawable.login_logo, logo);
		wechat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    // If the client package is missing, only a dialog is shown, and the loading area
			    // never appears.
			    if(!Util.isAPPAvailable(mContext, "com.tencent.mm")){
			        AlertDialog.Builder builder = new Builder(mContext); 
                    builder.setTitle(getString(R.string.loginFailedTitle)).setMessage(getString(R.string.wetchatNotInstallTip)).setPositiveButton("确定", null).create().show(); 
			    }else{
			        loadMoreArea.setVisibility(View.VISIBLE);
			        // The login handler treats what == 0 as success with a Map in obj, and what ==
			        // -1 as failure; any other value is ignored.
			        SocialLogin.login(SHARE_MEDIA.WEIXIN, mContext,new Handler(){
                        public void handleMessage(Message msg) {
                            if(msg.what == 0){
                                @SuppressWarnings("unchecked")
                                Map<String,Object> loginInfo = (Map<String, Object>) msg.obj;
                                // Each entry is read with toString, so a missing key throws
                                // NullPointerException inside the handler.
                                unionid = loginInfo.get("unionid").toString();
                                openid = loginInfo.get("openid").toString();
                                DataManager.userName = loginInfo.get("nickname").toString();
                                // Sex arrives as text and is parsed, so a non-numeric value throws
                                // NumberFormatException.
                                DataManager.sex = Integer.valueOf(loginInfo.get("sex").toString());
                                DataManager.avatar = loginInfo.get("headimgurl").toString();
                                DataManager.province = loginInfo.get("province").toString();
                                DataManager.city = loginInfo.get("city").toString();
                                // WEIXIN looks the user up with type 0 and the unionid, while QQ
                                // and Sina use openid with types 1 and 2; the type also becomes
                                // DataManager.userType in getInfoHandler.
                                SocialLogin.requestUserInfo(0, unionid, new getInfoHandler(0));
                            }
                            else if(msg.what == -1){
                                AlertDialog.Builder builder = new Builder(mContext); 
                                builder.setTitle(getString(R.string.loginFailedTitle)).setMessage(getString(R.string.loginFailedContent)).setPositiveButton("确定", null).create().show(); 
                                loadMoreArea.setVisibility(View.GONE);
                            }
                        }});
			    }
			}
		});
		
		QQ.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    if(!Util.isAPPAvailable(mContext, "com.tencent.mobileqq")){
			        AlertDialog.Builder builder = new Builder(mContext); 
                    builder.setTitle(getString(R.string.loginFailedTitle)).setMessage(getString(R.string.QQNotInstallTip)).setPositiveButton("确定", null).create().show(); 
			    }else{
			        SocialLogin.login(SHARE_MEDIA.QQ, mContext, new Handler(){
                        public void handleMessage(Message msg) {
                            if(msg.what == 0){
                                @SuppressWarnings("unchecked")
                                Map<String,Object> loginInfo = (Map<String, Object>) msg.obj;
                                openid = loginInfo.get("openid").toString();
                                unionid = null;
                                DataManager.userName = loginInfo.get("screen_name").toString();
                                // Gender text is mapped to 1 for 男, 2 for 女 and -1 for anything
                                // else.
                                if(loginInfo.get("gender").toString().equals("男")){
                                    DataManager.sex = 1;
                                }else if(loginInfo.get("gender").toString().equals("女")){
                                    DataManager.sex = 2;
                                }else{
                                    DataManager.sex = -1;
                                }
                                String image_url = loginInfo.get("profile_image_url").toString();
                                DataManager.avatar = image_url.substring(0, image_url.lastIndexOf("/")+1);
                                DataManager.province = loginInfo.get("province").toString();
                                DataManager.city = loginInfo.get("city").toString();
                                SocialLogin.requestUserInfo(1, openid, new getInfoHandler(1));
                            }
                            else if(msg.what == -1){
                                AlertDialog.Builder builder = new Builder(mContext); 
                                builder.setTitle(getString(R.string.loginFailedTitle)).setMessage(getString(R.string.loginFailedContent)).setPositiveButton("确定", null).create().show(); 
                            }
                        }
                    });
			    }
			}
		});
		
		Sina.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    loadMoreArea.setVisibility(View.VISIBLE);
				SocialLogin.login(SHARE_MEDIA.SINA, mContext, new Handler(){
					public void handleMessage(Message msg) {
						if(msg.what == 0){
						    @SuppressWarnings("unchecked")
							Map<String,Object> loginInfo = (Map<String, Object>) msg.obj;
						    openid = loginInfo.get("uid").toString();
						    unionid = null;
							DataManager.userName = loginInfo.get("screen_name").toString();
							// Sina reports gender as a number, and 0 is remapped to 2 to match the
							// QQ mapping; e.g. "0" gives 2 and "1" stays 1.
							DataManager.sex = Integer.valueOf(loginInfo.get("gender").toString());
							if(DataManager.sex == 0){
							    DataManager.sex = 2;
							}
							DataManager.avatar = loginInfo.get("profile_image_url").toString();
							String location = loginInfo.get("location").toString();
							// Location is split on a space, e.g. "A B" gives province A and city
							// B; with fewer than two parts the static province and city keep their
							// previous values.
							if(location.split(" ").length >= 2){
                                 DataManager.province = location.split(" ")[0];
                                 DataManager.city = location.split(" ")[1];
							}
							SocialLogin.requestUserInfo(2, openid, new getInfoHandler(2));
						}
						else if(msg.what == -1){
						    AlertDialog.Builder builder = new Builder(mContext); 
                            builder.setTitle(getString(R.string.loginFailedTitle)).setMessage(getString(R.string.loginFailedContent)).setPositiveButton("确定", null).create().show(); 
                            loadMoreArea.setVisibility(View.GONE);
						}
					}});
			}
		});
		
		anonymous.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                loadMoreArea.setVisibility(View.VISIBLE);
                // A re-login by a user whose stored type is negative (anonymous) already has an
                // account, so it goes straight to HomeActivity without a server call.
                if(DataManager.reLogin && PreferencesUtil.getInstance().getUserType() < 0){
                    Intent intent = new Intent();
                    intent.setClass(LoginActivity.this, HomeActivity.class);
                    startActivity(intent);
                    finish();
                }else{
                    // The channel comes from the configure preferences; "30001" is used when
                    // badoChannel is absent.
                    String channel = getSharedPreferences("configure", Context.MODE_PRIVATE).getString("badoChannel", "30001");
    				createAnonymousUser(channel,new Handler(){
    					public void handleMessage(Message msg) {
    					    // userType is set to -1 before the result is checked, so it is set on
    					    // failure as well.
    					    DataManager.userType = -1;
    						if(msg.what == 0){
    							// UID, token and userName were written to DataManager on the
    							// worker thread before the success message was sent, so they are
    							// ready here.
    							saveAnonymousUserInfo();
    							// 跳转到主界面
    							Intent intent = new Intent();
    		                    intent.setClass(LoginActivity.this, HomeActivity.class);
    		                    startActivity(intent);
    		                    finish();
    						}
    						
    						if(msg.what == -1){
    						    loadMoreArea.setVisibility(View.GONE);
    						    Toast.makeText(LoginActivity.this, getString(R.string.createUserFailTip), Toast.LENGTH_SHORT).show();
    						}
    					}});
                }
			}
		});
	}

	/**
	 * Clears the userInfo preferences and then writes them again, so no key from an earlier
	 * account survives; province and city are not stored, and commit writes synchronously on the
	 * calling thread.
	 */
	private void saveUserInfo() {
		SharedPreferences userPref = this.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor1 = userPref.edit();
		editor1.clear();
		editor1.putInt("uid", DataManager.UID);
		editor1.putInt("userType", DataManager.userType);
		editor1.putInt("sex", DataManager.sex);
		editor1.putString("userName", DataManager.userName);
		editor1.putString("avatar", DataManager.avatar);
		editor1.putString("token", DataManager.token);
		editor1.commit();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		 // Hands the result to the SSO handler registered for this request code so the platform
		 // authorization can complete; codes with no handler are ignored.
		 UMSsoHandler ssoHandler = SocialLogin.constantLoginController.getConfig().getSsoHandler(requestCode) ;
         if (ssoHandler != null) {
        	 ssoHandler.authorizeCallBack(requestCode, resultCode, data);
         }
	}

	private void saveAnonymousUserInfo(){
		SharedPreferences userPref = this.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor1 = userPref.edit();
		editor1.clear();
		editor1.putInt("uid", DataManager.UID);
		// The user type is fixed at -1, and sex and avatar are left out.
		editor1.putInt("userType", -1);
		editor1.putString("userName", DataManager.userName);
		editor1.putString("token", DataManager.token);
		editor1.commit();
	}
	
	/*
	 * 创建匿名用户
	 */
	private void createAnonymousUser(final String channel,final Handler handler) {
		// The request runs on the shared executor, and its result reaches the UI only through
		// handler messages.
		ServerData.executorService.submit(new Runnable() {
			public void run() {
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				// The form has three fields: regSource, channel and the stored umengMessageToken.
				NameValuePair regSource = new BasicNameValuePair("regSource", String.valueOf(3));
				paramList.add(regSource);
				NameValuePair channelPair = new BasicNameValuePair("channel", channel);
                paramList.add(channelPair);
                NameValuePair umengMessageTokenPair = new BasicNameValuePair("umengMessageToken", PreferencesUtil.getInstance().getUmengMessageToken());
                paramList.add(umengMessageTokenPair);
				JSONObject json = Util.HttpRequest("https://api.gamecenter.example/app/user/createanonymoususer", paramList,handler);
				try {
					// The request fails if uid or token is missing, while name is optional.
					boolean requestOK = true;
					JSONObject datas = json.getJSONObject("data");
					if (!datas.isNull("uid")) {
						PreferencesUtil.getInstance(getApplicationContext()).setUID(datas.getInt("uid"));
						PreferencesUtil.getInstance().setUID(datas.getInt("uid"));
						DataManager.UID = datas.getInt("uid");
					} else {
						requestOK = false;
					}
					if (!datas.isNull("token")) {
						// 保存token
						PreferencesUtil.getInstance().setToken(datas.optString("token"));
						DataManager.token = datas.optString("token");
					} else {
						requestOK = false;
					}
					if (!datas.isNull("name")) {
						DataManager.userName = datas.optString("name");
					} 
					// Reply codes are 0 when both uid and token arrived and -1 otherwise.
					Message msg = Message.obtain();
					if (requestOK) {
						msg.what = 0;
					} else {
						msg.what = -1;
					}
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					if (json != null) { // a reply without its data; HttpRequest has sent -1 when there was none
						handler.sendEmptyMessage(-1);
					}
				}
			}
		});
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Hides the loading area whenever the window regains focus, for example when returning
		// from another app's login screen, even if a request is still running.
		if(hasFocus){
			loadMoreArea.setVisibility(View.GONE);
		}
	}	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		animationLogin.start();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		animationLogin.stop();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back presses go to exitByDoubleClick; false is returned for every key and super is not
        // called.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	exitByDoubleClick();
        }
        return false;
    }
	
    private void exitByDoubleClick(){
        Timer tExit = null;
        // The first press sets isExit, shows a hint and schedules a Timer task to clear it after
        // 2000 ms; a second press inside that window finishes the activity. The task runs on the
        // Timer's own thread.
        if (isExit == false) {
            isExit = true; 
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                	isExit = false; 
                }
            }, 2000); 

        } else { 
        	finish();
        }
    }
	
	/*
	 * 快速登录和重新登录的结果处理
	 */
	class SignInHandler extends Handler {
		/**
		 * Success puts the uid in arg2 and the token in obj; 20000 carries a message string in
		 * obj; -1 carries the reason in arg1, where 1 is a system error and
		 * ServerData.USER_IS_EXIST is a taken name.
		 */
		public void handleMessage(Message msg) {
			loadMoreArea.setVisibility(View.GONE);
			// 登录失败（2种状态）
			// 1.用户名重复
			// 2. 系统错误
			if (msg.what == 0) {
				// setUID returns the preferences instance, so setToken can be chained.
				PreferencesUtil.getInstance(getApplicationContext()).setUID(msg.arg2).setToken((String)msg.obj);
				// DataManager is updated before saveUserInfo, which reads UID and token from it.
				DataManager.UID = msg.arg2;
				DataManager.token = (String)msg.obj;
				// 保存用户信息
				saveUserInfo();
				// 注册成功，跳转到主界面
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, HomeActivity.class);
				startActivity(intent);
				finish();
			}else if(msg.what == 20000){
			    AlertDialog.Builder builder = new Builder(mContext); 
                builder.setTitle("很抱歉，登陆失败").setMessage((String)msg.obj).setPositiveButton("确定", null).create(). 
                show(); 
			}else if(msg.what == -1){
			    if(msg.arg1 == 1){
			        Toast.makeText(LoginActivity.this, "系统错误", Toast.LENGTH_LONG).show();
			    }else if(msg.arg1 == ServerData.USER_IS_EXIST){
			        Toast.makeText(LoginActivity.this, "用户名已存在", Toast.LENGTH_LONG).show();
			    }
			}else if(msg.what == 20000){
                AlertDialog.Builder builder = new Builder(mContext); 
                builder.setTitle("很抱歉，登陆失败").setMessage((String)msg.obj).setPositiveButton("确定", null).create(). 
                show(); 
			}
		}
	}
	
	/**
	 * Receives the requestUserInfo reply for one platform; type is the platform code 0, 1 or 2
	 * given by the click listeners.
	 */
	class getInfoHandler extends Handler{
	    private int type;
	    public getInfoHandler(int type){
	        this.type = type;
	    }
	    public void handleMessage(Message msg) {
	        // Recorded before the result is checked, so bindUser, createUser and saveUserInfo all
	        // see the platform type.
	        DataManager.userType = type;
	        // 0 means the identity already has an account, so the profile is saved and
	        // HomeActivity opens.
	        if(msg.what == 0){
                saveUserInfo();
                // 跳转到主界面
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, HomeActivity.class);
                startActivity(intent);
                loadMoreArea.setVisibility(View.GONE);
                finish();
            }else if(msg.what == -1){
                // 首次登录，创建或绑定用户
                String channel = getSharedPreferences("configure", Context.MODE_PRIVATE).getString("badoChannel", "30001");
                // On re-login the identity is bound to the stored uid and token, passing null for
                // city and province; otherwise a new user is created with them.
                if(DataManager.reLogin){
                    SocialLogin.bindUser(type,PreferencesUtil.getInstance().getUID(),
                            PreferencesUtil.getInstance().getToken(),DataManager.userName, DataManager.sex, openid, unionid, null, null, DataManager.avatar, channel, new SignInHandler());
                }else{
                    SocialLogin.createUser(type,DataManager.userName, DataManager.sex, openid, unionid, DataManager.city, DataManager.province, DataManager.avatar, channel, new SignInHandler());
                }
                 
            }else if(msg.what == 20000){
                // 20000 shows the server's message text from obj in a dialog.
                AlertDialog.Builder builder = new Builder(mContext); 
                builder.setTitle("很抱歉，登陆失败").setMessage((String)msg.obj).setPositiveButton("确定", null).create().show(); 
            }
	    }
	}
}
