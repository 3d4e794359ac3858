/*
 * Compound view for one challenge entry. It inflates view_challenge_item into itself and keeps
 * private references to its root, icons, name, slogan and button. The constructors chain to the
 * three-argument form, which inflates after super so that the lookups find the children.
 */
package com.ixvalio.gamecenter.challenge;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;

public class ChallengeItemView extends RelativeLayout{
    private ImageView gameicon;
    private ImageView usericon;
    private TextView  name;
    private TextView  slogan;
    private LinearLayout button;
    private TextView buttonText; //按鈕文字

    /**
     * The layout's own root element, found by id inside this container.
     */
    private View root;

    public ChallengeItemView(Context context) {
        this(context, null);
    }
    public ChallengeItemView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }
    public ChallengeItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context,attrs,defStyle);
    }
    /**
     * Inflating with this as the parent attaches the layout's views directly under this
     * RelativeLayout, so the lookups that follow search them.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        LayoutInflater.from(context).inflate(R.layout.view_challenge_item, this);
        root = findViewById(R.id.challenge_item_root);
        gameicon = (ImageView) findViewById(R.id.img_game_icon);
        usericon = (ImageView) findViewById(R.id.img_user_icon);
        name = (TextView) findViewById(R.id.tv_challenge_name);
        slogan = (TextView) findViewById(R.id.tv_challenge_slogan);
        button = (LinearLayout) findViewById(R.id.layout_challenge_button);
        buttonText = (TextView)findViewById(R.id.tv_challenge_details);
    }
    public void update(){

    }
}
