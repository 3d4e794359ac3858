/*
 * A full-screen popup asking the user to log in. The constructor inflates the tip and makes the
 * close view dismiss it. showChallengeTip points the login button at the given activity, so that a
 * tap dismisses the popup and calls Util.logout, and then shows the popup centred over that
 * activity's content.
 */
package com.ixvalio.gamecenter.challenge;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.util.Util;

/**
 * 匿名用户发起挑战时的提示：需要先登录
 */
public class ChallengeUnregisterTip extends PopupWindow {
    private View mClose;
    private View mLogin;

    public ChallengeUnregisterTip(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.view_challenge_unregister_tip, null);
        mClose = view.findViewById(R.id.tip_close);
        mLogin = view.findViewById(R.id.tip_button);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setAnimationStyle(R.style.PopupAnimation);
        // A dark translucent fill covers the screen around and behind the tip view, since the
        // popup matches the parent in both directions.
        this.setBackgroundDrawable(new ColorDrawable(0xE5000000));
        this.setOutsideTouchable(true);
        mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        this.setContentView(view);
    }

    /**
     * The login listener is set here rather than in the constructor because it needs the activity
     * of each call. Calling this again replaces it with one for the newer activity.
     */
    public void showChallengeTip(final Activity activity) {
        mLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                Util.logout(activity);
            }
        });
        // The popup takes its window token from the activity's content view, so the activity's
        // window must already be attached when this is called.
        showAtLocation((View) activity.getWindow().getDecorView().findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
    }
}
