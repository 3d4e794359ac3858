/*
 * The same bottom-anchored share sheet as SocialShareDialog, but built from the
 * dialog_social_share_progress layout and offering only the initShareData overloads. One of them
 * must be called before the buttons work. The one-argument form makes sharing ready at once. The
 * game form waits for ChallengeMSGGetter's handler to receive code 0 and fill in targetUrl, and
 * only then lets the platform buttons reach SocialShare.setShareInfo.
 */
package com.ixvalio.gamecenter.social;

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

public class SocialShareProgressDialog extends DialogFragment implements View.OnClickListener {
    private LinearLayout mQQShare;

    private SocialShareData shareData;
    private String content;

    /**
     * False until an init call, or the challenge callback, makes the data ready; onClick refuses
     * every button while it is false.
     */
    private boolean loadingFinished = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_social_share_progress, null);

        view.findViewById(R.id.wechat).setOnClickListener(this);
        view.findViewById(R.id.wechat_circle).setOnClickListener(this);
        view.findViewById(R.id.sina).setOnClickListener(this);
        view.findViewById(R.id.qq).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);

        // Full width, content height, anchored to the bottom edge with the dialogAnimation style;
        // the transparent background set below lets the layout draw its own frame.
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
        attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        attributes.gravity = Gravity.BOTTOM;
        attributes.windowAnimations = R.style.dialogAnimation;

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    public void initShareData(SocialShareData data) {  //设置 默认分享 网址
        loadingFinished = true;
        shareData = data;
        content = shareData.content;
    }

    public void initShareData(final SocialShareData data, final GameData gameData, final int score) {  //设置 通过 game 分数 产生 一个 挑战
        // Reset so that a reused dialog does not share the old link while a new challenge is being
        // generated.
        loadingFinished = false;
        shareData = data;
        content = shareData.content;
        // The callback writes into the caller's SocialShareData object, because shareData was just
        // set to that same reference.
        ChallengeMSGGetter.generateChallenge(PreferencesUtil.getInstance().getUID(), gameData.getId(), score, 0, 0, 0,
                new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case 0:
                                // Example: game id 7 with arg1 90 produces a challenge link ending
                                // in ?gid=7&tid=90; any other message code is ignored and sharing
                                // stays blocked.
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
        // Blocks all buttons, cancel included, while the challenge link is pending; tapping
        // outside the sheet still closes it.
        if (!loadingFinished) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.generateShareContent), Toast.LENGTH_SHORT).show();
            return;
        }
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
