// Stand-in for the umeng social SDK (not served by any registry here): the sign-in and share
// service that social.SocialLogin and social.SocialShare talk to. No platform (WeChat, QQ, Sina)
// is reached:
// - login(...) answers with the platform account that a test's or a run's own call to
//   setAccount(platform, info) has set (a copy of info, with the user fields the platform gives,
//   e.g. WEIXIN: unionid, openid, nickname, sex, headimgurl, province, city; QQ: openid,
//   screen_name, gender, profile_image_url, province, city; SINA: uid, screen_name, gender,
//   profile_image_url, location). With no account set for the platform it reports an error.
// - share(...) records the share in the static list `shares` and reports it done.
// - logout(...) keeps no session to drop; the account set stays for the next login.
// - getConfig().getSsoHandler(requestCode) is null: no platform app is started, so no
//   sign-in answer comes back through onActivityResult.
// Listeners are called at once, on the calling thread.
package com.umeng.socialize.controller;

import android.content.Context;
import android.graphics.Bitmap;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UMSocialService {

    public interface Listener {
        /** info is the platform account for a login, null for a share. */
        void onComplete(SHARE_MEDIA platform, Map<String, Object> info);

        void onError(SHARE_MEDIA platform, String message);
    }

    /** One share as it was handed to the service. */
    public static class Share {
        public final SHARE_MEDIA platform;
        public final String title;
        public final String text;
        public final String imageUrl;
        public final Bitmap image;
        public final String targetUrl;

        public Share(SHARE_MEDIA platform, String title, String text, String imageUrl,
                     Bitmap image, String targetUrl) {
            this.platform = platform;
            this.title = title;
            this.text = text;
            this.imageUrl = imageUrl;
            this.image = image;
            this.targetUrl = targetUrl;
        }
    }

    public static class Config {
        public UMSsoHandler getSsoHandler(int requestCode) {
            return null;
        }
    }

    /** Every share made in this process, oldest first. */
    public static final List<Share> shares = Collections.synchronizedList(new ArrayList<Share>());

    private static final Map<SHARE_MEDIA, Map<String, Object>> accounts =
            new EnumMap<SHARE_MEDIA, Map<String, Object>>(SHARE_MEDIA.class);

    private final Config mConfig = new Config();

    /** Sets the account that login(platform) answers with; null removes it. */
    public static void setAccount(SHARE_MEDIA platform, Map<String, Object> info) {
        synchronized (accounts) {
            if (info == null) {
                accounts.remove(platform);
            } else {
                accounts.put(platform, new HashMap<String, Object>(info));
            }
        }
    }

    public Config getConfig() {
        return mConfig;
    }

    public void login(Context context, SHARE_MEDIA platform, Listener listener) {
        Map<String, Object> info;
        synchronized (accounts) {
            info = accounts.get(platform);
            info = info == null ? null : new HashMap<String, Object>(info);
        }
        if (info == null) {
            listener.onError(platform, "no " + platform + " account signed in");
        } else {
            listener.onComplete(platform, info);
        }
    }

    public void logout(Context context, SHARE_MEDIA platform) {
    }

    public void share(Context context, Share share, Listener listener) {
        shares.add(share);
        if (listener != null) {
            listener.onComplete(share.platform, null);
        }
    }
}
