/*
 * Fills a game card either from a DailyPick, with tag chips, an optional rotated special-tag badge
 * and its own icon loader, or from a bare GameData that hides tags and badge. Each update first
 * resets the tag row, badge text and visibility and replaces the play listener, so a card filled
 * before keeps nothing from its earlier content. The play button calls Util.startGame with the
 * game and a source string that differs between the two paths.
 */
package com.ixvalio.gamecenter.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.DailyPick;
import com.ixvalio.gamecenter.data.GameData;
import com.ixvalio.gamecenter.util.ImageUtil;
import com.ixvalio.gamecenter.util.Util;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class DailyRecommendItem extends LinearLayout {
    private ImageView ivtagbg;
    private TextView tag;
    private ImageView gameplay;

    private LinearLayout layoutgametag;

    private TextView gamename;
    private TextView gamedesc;

    private ImageView gameicon;
    private RelativeLayout gameinfo;
    private Context mContext;

    public DailyRecommendItem(Context context) {
        this(context, null);
    }

    public DailyRecommendItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DailyRecommendItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        mContext = context;

        // Inflated against this so the root's layout params resolve, but not attached until
        // addView below.
        View v = LayoutInflater.from(context).inflate(R.layout.view_today_recommend, this, false);
        ivtagbg = (ImageView) v.findViewById(R.id.iv_tag_bg);
        tag = (TextView) v.findViewById(R.id.tv_tag);
        gameplay = (ImageView) v.findViewById(R.id.game_play);
        gameinfo = (RelativeLayout) v.findViewById(R.id.game_info);
        gamedesc = (TextView) v.findViewById(R.id.game_desc);
        layoutgametag = (LinearLayout) v.findViewById(R.id.layout_game_tag);
        gamename = (TextView) v.findViewById(R.id.game_name);
        gameicon = (ImageView) v.findViewById(R.id.game_icon);
        addView(v);
    }

    public void update(final DailyPick dailyPick) {
        // Drops chips from the previous update before building new ones.
        layoutgametag.removeAllViews();
        List<String> tablist = dailyPick.getTabList();
        // One styled TextView per tab entry; a null list from getTabList would throw here.
        for (String tag : tablist) {
            TextView valueTextView = new TextView(mContext);
            valueTextView.setTextAppearance(mContext, R.style.TagStyle);
            valueTextView.setText(tag);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // getDimension returns pixels as a float and the cast truncates, e.g. 7.5 becomes 7.
            int left_right_padding = (int) mContext.getResources().getDimension(
                    R.dimen.tag_left_right_padding);
            int top_bottom_padding = (int) mContext.getResources().getDimension(
                    R.dimen.tag_top_bottom_padding);

            int right_margin = (int) mContext.getResources().getDimension(R.dimen.tag_right_margin);
            // Only a right margin, which spaces chips apart; the last chip also gets it.
            params.setMargins(0, 0, right_margin, 0);
            valueTextView.setLayoutParams(params);
            valueTextView.setPadding(left_right_padding, top_bottom_padding, left_right_padding,
                    top_bottom_padding);
            valueTextView.setBackgroundResource(R.drawable.tag_background);
            valueTextView.setTextColor(getResources().getColor(R.color.tab_color));
            layoutgametag.addView(valueTextView);
        }

        // Collapses the row when there are no tags so it takes no space.
        if (layoutgametag.getChildCount() == 0) {
            layoutgametag.setVisibility(View.GONE);
        } else {
            layoutgametag.setVisibility(View.VISIBLE);
        }

        gamename.setText(dailyPick.getGameData().getName());
        gamedesc.setText(dailyPick.getGameData().getDesc());

        // Cleared first so the badge never shows text from an earlier pick.
        tag.setText("");
        // A null or empty special tab hides both the badge background and its text.
        if (dailyPick.getSpecialTab() == null || dailyPick.getSpecialTab().equals("")) {
            ivtagbg.setVisibility(View.GONE);
            tag.setVisibility(View.GONE);
        } else {
            ivtagbg.setVisibility(View.VISIBLE);
            tag.setVisibility(View.VISIBLE);
            Animation mAnimationRight = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_right);
            // Keeps the rotated end state after the animation finishes instead of snapping back.
            mAnimationRight.setFillAfter(true);
            tag.setAnimation(mAnimationRight);
            tag.setText(dailyPick.getSpecialTab());
        }

        // The DailyPick path uses ImageLoader with shared options, while the GameData path below
        // goes through ImageUtil.load.
        ImageLoader.getInstance().displayImage(dailyPick.getGameData().getGiconUrl(), gameicon,
                ImageUtil.options);

        // A new listener each update captures this pick, so the button always starts the latest
        // game shown.
        gameplay.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Util.startGame(mContext, dailyPick.getGameData(), getResources().getString(
                        R.string.homepage_good));
            }
        });
    }

    /**
     * Plain-game path: no tag chips and no special badge, only name, description and icon.
     */
    public void update(final GameData gameData) {
        layoutgametag.removeAllViews();
        layoutgametag.setVisibility(View.GONE);

        gamename.setText(gameData.getName());
        gamedesc.setText(gameData.getDesc());

        ivtagbg.setVisibility(View.GONE);
        tag.setVisibility(View.GONE);
        tag.setText("");
        ImageUtil.load(getContext(), gameData.getGiconUrl(), gameicon);

        gameplay.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Util.startGame(mContext, gameData, getResources().getString(R.string.dailypick));
            }
        });
    }

}
