/*
 * Shows a full-screen dimmed popup with a challenge attempt's score, best score and remaining
 * attempts. showShade stores the three values, writes them into the text views, then centres the
 * window over the activity's content view. Continue just dismisses. Close runs whatever listener
 * the caller supplies through setCloseListener. handleBack maps a back press onto one of these two
 * buttons by the remaining count.
 */
package com.ixvalio.gamecenter.challenge;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.view.BadoTextView;

public class ChallengeSendShade extends PopupWindow {
    private Context mContext;
    private BadoTextView mBTvClose;
    private BadoTextView mBTvContinue;
    private TextView mTvDesc;
    private TextView mTvRemain;
    private TextView mTvHighest;
    private TextView mTvScore;

    private String score;
    private String highest;
    private int remainCount;

    public ChallengeSendShade(Context context) {
        super(context);
        mContext = context;
        init(context);
    }

    private void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_challenge_send_shade, null);
        initViews(view);
        initListeners();
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setAnimationStyle(R.style.PopupAnimation);
        ColorDrawable dw = new ColorDrawable(0xE5000000);
        setBackgroundDrawable(dw);
        setOutsideTouchable(true);
        setContentView(view);
    }

    private void initListeners() {
        mBTvContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Must run before updateViews, which reads only these fields.
     */
    private void loadData(String score, String highest, int remainCount) {
        this.score = score;
        this.highest = highest;
        this.remainCount = remainCount;
    }

    private void updateViews() {
        mTvScore.setText(String.format("得分：%s", score));
        mTvHighest.setText(String.format("历史最高分：%s", highest));
        // Html.fromHtml renders the font tag so the count alone is coloured.
        mTvRemain.setText(Html.fromHtml("剩余挑战次数：<font color=\"#2BF7FD\">" + remainCount + "</font>"));
        // Only exactly 0 hides the continue button and uses the "attempts used up" text. Negative
        // counts take the else branch.
        if (remainCount == 0) {
            mTvDesc.setText("本次挑战机会已经全部用完，小巴会自动使用你的最高分发起挑战哦");
            mBTvContinue.setVisibility(View.GONE);
        } else {
            mTvDesc.setText("小巴会自动使用您的最高分发起挑战哦");
        }
    }

    private void initViews(View view) {
        mBTvClose = (BadoTextView) view.findViewById(R.id.tv_challenge_send_shade_close);
        mBTvContinue = (BadoTextView) view.findViewById(R.id.tv_challenge_send_shade_continue);
        mTvDesc = (TextView) view.findViewById(R.id.tv_challenge_send_shade_desc);
        mTvRemain = (TextView) view.findViewById(R.id.tv_challenge_send_shade_remain);
        mTvHighest = (TextView) view.findViewById(R.id.tv_challenge_send_shade_highest);
        mTvScore = (TextView) view.findViewById(R.id.tv_challenge_send_shade_score);
    }


    /**
     * The close button has no listener until this is called, so handleBack's close path depends on
     * it.
     */
    public void setCloseListener(View.OnClickListener closeListener) {
        mBTvClose.setOnClickListener(closeListener);
    }

    public void showShade(Activity context, String score, String highest, int remainCount) {
        loadData(score, highest, remainCount);
        updateViews();
        showAtLocation((View) context.getWindow().getDecorView().findViewById(android.R.id.content),
                Gravity.CENTER, 0, 0);
    }

    /**
     * Counts of 0 or less take the close action, for example handleBack(0); positive counts, for
     * example handleBack(2), take continue, which dismisses.
     */
    public void handleBack(int remainChallengeCount) {
        if(remainChallengeCount <= 0){
            mBTvClose.performClick();
        }else{
            mBTvContinue.performClick();
        }
    }
}
