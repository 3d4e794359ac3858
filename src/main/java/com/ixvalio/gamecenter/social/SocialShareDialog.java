/*
 * Shows a bottom-anchored, full-width share sheet with buttons for several social platforms, and
 * hands the pressed platform and the prepared SocialShareData to SocialShare.setShareInfo. A
 * caller must first run one of the initShareData or initShareDataProgress overloads. The plain
 * overloads mark sharing as ready at once. The game overloads first ask ChallengeMSGGetter for a
 * challenge, and become ready only when its handler gets code 0 and has written the challenge link
 * into the data's targetUrl. Until then loadingFinished is false, and every button press only
 * shows a waiting toast.
 */
package com.ixvalio.gamecenter.social;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.challenge.ChallengeMSGGetter;
import com.ixvalio.gamecenter.data.GameData;
import com.ixvalio.gamecenter.data.SocialShareData;
import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * 显示分享到各家社交网络的接口
 * 点击事件委托给SocialShare
 *
 * @see SocialShare#setShareInfo
 */
public class SocialShareDialog extends DialogFragment implements View.OnClickListener {
    private LinearLayout mQQShare;

    private SocialShareData shareData;
    private String content;

    /**
     * Starts false, so a click before any init call shows the waiting toast instead of sharing a
     * null shareData.
     */
    private boolean loadingFinished = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The translucent, title-less theme and the transparent background set below leave only
        // the inflated layout visible, so the layout's own background draws the sheet.
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_social_share, null);

        view.findViewById(R.id.wechat).setOnClickListener(this);
        view.findViewById(R.id.wechat_circle).setOnClickListener(this);
        view.findViewById(R.id.sina).setOnClickListener(this);
        view.findViewById(R.id.qq).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);

        // The window attributes are changed in place: full width, the height of the content,
        // pinned to the bottom edge, and opening and closing with the dialogAnimation style.
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
        attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        attributes.gravity = Gravity.BOTTOM;
        attributes.windowAnimations = R.style.dialogAnimation;

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setContentView(view);
        // Touching outside closes the sheet even while the challenge is loading, when the cancel
        // button is still blocked by the check in onClick.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    public void initShareData(SocialShareData data) {  //设置 默认分享 网址
        loadingFinished = true;
        shareData = data;
        content = shareData.content;
    }

    public void initShareData(final SocialShareData data, final GameData gameData, final int score) {  //设置 通过 game 分数 产生 一个 挑战
        // Cleared first so that clicks wait for the new challenge, even if an earlier call had set
        // it.
        loadingFinished = false;
        shareData = data;
        content = shareData.content;
        // The uid, game id and score are sent with three zero arguments. The callback writes into
        // the same SocialShareData object the caller passed in, so the caller sees the new
        // targetUrl too.
        ChallengeMSGGetter.generateChallenge(PreferencesUtil.getInstance().getUID(), gameData.getId(), score, 0, 0, 0,
                new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // Only code 0 is handled; any other code leaves loadingFinished false, so
                        // the buttons keep showing the waiting toast.
                        switch (msg.what) {
                            case 0:
                                // Example: game id 12 with arg1 345 gives a challenge link ending
                                // in ?gid=12&tid=345.
                                shareData.targetUrl = "http://www.share-host.example/challenge/index.php?gid="
                                        + gameData.getId() + "&tid=" + msg.arg1; //创建 target URL
                                loadingFinished = true;
                                break;
                        }
                    }
                });
    }

    // Progress 版本
    public void initShareDataProgress(SocialShareData data , Activity mContext) {  //设置 默认分享 网址
        loadingFinished = true;
        shareData = data;
        content = shareData.content;
    }

    /**
     * Follows the same flow as the three-argument initShareData: it resets readiness, requests a
     * challenge and sets targetUrl on code 0.
     */
    public void initShareDataProgress(final SocialShareData data, final GameData gameData, final int score, Activity mContext) {  //设置 通过 game 分数 产生 一个 挑战
        loadingFinished = false;
        shareData = data;
        content = shareData.content;
        ChallengeMSGGetter.generateChallenge(PreferencesUtil.getInstance().getUID(), gameData.getId(), score, 0, 0, 0,
                new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case 0:
                                shareData.targetUrl = "http://www.share-host.example/challenge/index.php?gid="
                                        + gameData.getId() + "&tid=" + msg.arg1; //创建 target URL
                                loadingFinished = true;
                                break;
                        }
                    }
                });
    }


    @Override
    public void onClick(View view) {
        // Checked before the switch, so even the cancel button only shows the toast until the data
        // is ready.
        if (!loadingFinished) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.generateShareContent), Toast.LENGTH_SHORT).show();
            return;
        }
        // Each platform button passes the same shareData, with its own SHARE_MEDIA value and the
        // hosting activity.
        switch (view.getId()) {
            case R.id.wechat:
                SocialShare.setShareInfo(shareData, SHARE_MEDIA.WEIXIN, getActivity());
                break;
            case R.id.wechat_circle:
                SocialShare.setShareInfo(shareData, SHARE_MEDIA.WEIXIN_CIRCLE, getActivity());
                break;
            case R.id.sina:
                SocialShare.setShareInfo(shareData, SHARE_MEDIA.SINA, getActivity());
                break;
            case R.id.qq:
                SocialShare.setShareInfo(shareData, SHARE_MEDIA.QQ, getActivity());
                break;
            case R.id.qzone:
                SocialShare.setShareInfo(shareData, SHARE_MEDIA.QZONE, getActivity());
                break;
            case R.id.cancel:
                dismiss();
                break;
        }
    }
}
