package com.ixvalio.gamecenter.social;

import android.app.Activity;

import com.ixvalio.gamecenter.data.SocialShareData;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;

/**
 * 把标题、内容、图片和链接分享到一个社交平台
 */
public class SocialShare {

    private static final UMSocialService mController = new UMSocialService();

    public static void setShareInfo(SocialShareData shareData, SHARE_MEDIA platform, Activity activity) {
        mController.share(activity, new UMSocialService.Share(platform, shareData.title, shareData.content,
                shareData.imageUrl, shareData.image, shareData.targetUrl), null);
    }
}
