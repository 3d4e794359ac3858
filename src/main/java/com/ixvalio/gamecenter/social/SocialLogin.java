package com.ixvalio.gamecenter.social;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.app.BadoApplication;
import com.ixvalio.gamecenter.data.DataManager;
import com.ixvalio.gamecenter.data.ServerData;
import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.ixvalio.gamecenter.util.Util;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 第三方登录（微信、QQ、新浪微博）及账号的查询、创建、绑定
 */
public class SocialLogin {

    public static final UMSocialService constantLoginController = new UMSocialService();

    /**
     * 设置各平台的登录处理；登录服务本身不需要额外的平台设置
     */
    public static void initPlatfrom(Activity activity) {
    }

    /**
     * 平台授权并取得平台的用户信息：what 0，obj为用户信息Map；失败what -1
     */
    public static void login(SHARE_MEDIA platform, Activity activity, final Handler handler) {
        constantLoginController.login(activity, platform, new UMSocialService.Listener() {
            @Override
            public void onComplete(SHARE_MEDIA platform, Map<String, Object> info) {
                handler.sendMessage(handler.obtainMessage(0, info));
            }

            @Override
            public void onError(SHARE_MEDIA platform, String message) {
                handler.sendEmptyMessage(-1);
            }
        });
    }

    public static void logout(SHARE_MEDIA platform, Activity activity) {
        constantLoginController.logout(activity, platform);
    }

    /**
     * 查询平台账号是否已注册（type 0: 微信unionid，1: QQ openid，2: 新浪uid）。
     * what 0：已注册，登录信息已存入DataManager和偏好；what -1：未注册；what 20000：出错，obj为提示
     */
    public static void requestUserInfo(final int type, final String id, final Handler handler) {
        ServerData.executorService.submit(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> paramList = new ArrayList<NameValuePair>();
                paramList.add(new BasicNameValuePair(type == 0 ? "unionid" : "openid", id));
                JSONObject json = Util.HttpRequest(ServerData.HOST_GET_USERINFO_BY_UNIONID_URL, paramList, null);
                Message msg = Message.obtain();
                msg.what = 20000;
                msg.obj = BadoApplication.getInstance().getString(R.string.api_error_default);
                try {
                    if (json != null) {
                        int code = json.getInt("code");
                        if (code == 0) {
                            JSONObject data = json.getJSONObject("data");
                            DataManager.UID = data.getInt("uid");
                            DataManager.token = data.getString("token");
                            DataManager.userName = data.getString("name");
                            DataManager.avatar = data.getString("avatar");
                            DataManager.sex = data.getInt("sex");
                            PreferencesUtil.getInstance().setUID(DataManager.UID).setToken(DataManager.token);
                            msg.what = 0;
                        } else if (code > 20000) {
                            if (json.has("data") && json.getJSONObject("data").has("errmsg")) {
                                msg.obj = json.getJSONObject("data").getString("errmsg");
                            }
                        } else {
                            msg.what = -1;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * 用平台账号创建用户。what 0：arg2为uid，obj为token；what -1：arg1为错误码
     */
    public static void createUser(int type, String name, int sex, String openid, String unionid, String city,
                                  String province, String avatar, String channel, Handler handler) {
        Util.createUser(name, sex, openid, unionid, city, province, avatar, channel, handler);
    }

    /**
     * 把平台账号绑定到当前（匿名）用户，结果同createUser；绑定后沿用当前用户的token
     */
    public static void bindUser(int type, int uid, final String token, String name, int sex, String openid,
                                String unionid, String city, String province, String avatar, String channel,
                                final Handler handler) {
        Util.bindUserToWeChat(uid, token, name, sex, openid, unionid, city, province, avatar, channel,
                new Handler(handler.getLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        Message result = Message.obtain(msg);
                        if (msg.what == 0) {
                            result.obj = token;
                        }
                        handler.sendMessage(result);
                    }
                });
    }
}
