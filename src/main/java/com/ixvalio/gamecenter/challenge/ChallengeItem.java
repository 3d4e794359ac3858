/*
 * Compound row view for challenge lists. It inflates view_challenge_history_item into itself and
 * exposes the icons, texts and two button areas as public fields for an adapter to fill. setType
 * only changes the labels of the two buttons, picking a fixed pair of texts for Invite or for
 * History.
 */
package com.ixvalio.gamecenter.challenge;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;

public class ChallengeItem extends RelativeLayout {
    public ImageView gameicon;
    public ImageView usericon;
    public TextView  name;
    public TextView content;
    public LinearLayout layoutLeft; // 收下挑战
    public LinearLayout layoutRight;

    public TextView tvLeft;
    public TextView tvRight;

    /**
     * Selects which pair of labels setType writes.
     */
    public enum ChallengeItemType{
        Invite,
        History
    }
    public ChallengeItem(Context context) {
        this(context, null);
    }
    public ChallengeItem(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }
    /**
     * Every constructor ends here, with attrs null and defStyle 0 when not given; init runs after
     * super, so findViewById finds the inflated children.
     */
    public ChallengeItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context,attrs,defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        LayoutInflater.from(context).inflate(R.layout.view_challenge_history_item, this);

        gameicon = (ImageView) findViewById(R.id.img_game_icon);
        usericon = (ImageView) findViewById(R.id.img_user_icon);
        name = (TextView) findViewById(R.id.tv_challenge_name);
        content = (TextView) findViewById(R.id.tv_challenge_content);
        layoutLeft = (LinearLayout)findViewById(R.id.layout_challenge_left);
        layoutRight = (LinearLayout) findViewById(R.id.layout_challenge_right);
        tvLeft = (TextView)findViewById(R.id.tv_challenge_left);
        tvRight = (TextView) findViewById(R.id.tv_challenge_right);

    }

    /**
     * Any other value, null included, leaves the labels as the layout defines them.
     */
    public void setType(ChallengeItemType type){
        if(type== ChallengeItemType.Invite){
            tvLeft.setText("勇敢接受");
            tvRight.setText("胆怯放弃");
        }else if(type== ChallengeItemType.History){
            tvLeft.setText("再次挑战");
            tvRight.setText("查看详情");
        }
    }

}
