/*
 * Shows a full-screen dimmed tip popup for a challenge type until the user opts out.
 * showChallengePop reads a boolean preference keyed by the type string. If it is set, or missing,
 * it builds the window and centres it over the activity's content view. The constructor chooses
 * the description text by type and wires the done button. That button clears the matching
 * first-time flag through PreferencesUtil only when the checkbox is ticked, then dismisses.
 */
package com.ixvalio.gamecenter.challenge;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.util.PreferencesUtil;

public class ChallengePopupWindow extends PopupWindow {
    View root;
    TextView mDone;
    CheckBox mCheckbox;
    TextView mDesc;

    public ChallengePopupWindow(Context context, String type) {
        super(context);
        init(context, type);
    }

    private void init(final Context context, final String type) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_challenge_tip, null);
        root = view.findViewById(R.id.root);
        mDone = (TextView) view.findViewById(R.id.btn_challenge_tip_done);
        mDesc = (TextView)view.findViewById(R.id.tv_challenge_tip_desc);
        mCheckbox = (CheckBox) view.findViewById(R.id.chbox_challenge_tip_check);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setAnimationStyle(R.style.PopupAnimation);
        // Alpha 0xE5 (229 of 255) gives black at about 90% opacity behind the tip.
        ColorDrawable dw = new ColorDrawable(0xE5000000);
        this.setBackgroundDrawable(dw);
        this.setOutsideTouchable(true);
        // A type matching neither string keeps the layout's own description text. The type must be
        // non-null, or equals throws here.
        if (type.equals("first_accept_challenge")) {
            mDesc.setText(context.getString(R.string.challenge_invite_tip));
        } else if (type.equals("first_invite_challenge")) {
            mDesc.setText(context.getString(R.string.challenge_accept_tip));
        }
        mDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the checkbox unticked no preference is written, so the tip appears again
                // next time.
                if (type.equals("first_accept_challenge") && mCheckbox.isChecked()) {
                    PreferencesUtil.getInstance(context).setFirstAcceptChallenge(false);
                } else if (type.equals("first_invite_challenge") && mCheckbox.isChecked()) {
                    PreferencesUtil.getInstance(context).setFirstInviteChallenge(false);
                }
                ChallengePopupWindow.this.dismiss();
            }
        });
        this.setContentView(view);
    }

    public static void showChallengePop(Activity context, String type) {
        // The default of true means a type never stored before counts as "show the tip".
        if (PreferencesUtil.getInstance(context.getApplicationContext()).getConfigureSP().getBoolean(type, true)) {
            ChallengePopupWindow popupWindow = new ChallengePopupWindow(context, type);
            // Anchors to the activity's android.R.id.content view; CENTER with zero offsets
            // centres the full-size window.
            popupWindow.showAtLocation((View) context.getWindow().getDecorView().findViewById(android.R.id.content), Gravity.CENTER,
                    0, 0);
        }
    }
}
