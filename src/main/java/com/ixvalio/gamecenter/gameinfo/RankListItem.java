/*
 * Lays out one leaderboard row by inflating its layout into itself. setContent fills the rank
 * badge, the avatar, the name and the score, and because it sets each of these views on every
 * call, a recycled row keeps nothing from its earlier entry.
 */
package com.ixvalio.gamecenter.gameinfo;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.util.ImageUtil;
import com.ixvalio.gamecenter.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 排行榜列表项, 显示用户的排名、头像、昵称和分数
 *
 */
public class RankListItem extends RelativeLayout {

    private TextView rankingNum;
    private CircleImageView avatar;
    private TextView name;
    private TextView score;

    public RankListItem(Context context) {
        super(context);
        this.inflate(context, R.layout.view_gamerank_item, this);

        rankingNum = (TextView) this.findViewById(R.id.ranking_num);
        avatar = (CircleImageView) findViewById(R.id.avatar);
        name = (TextView) this.findViewById(R.id.name);
        score = (TextView) this.findViewById(R.id.score);
    }
    /**
     * 设置每一个item的内容
     *
     * @param rank   排名
     * @param name   用户昵称
     * @param score  分数
     * @param div    分数除数
     * @param imgURL 头像的url
     */
    public void setContent(int rank, String name, int score, int div, String imgURL) {
        rankingNum.setText("NO." + rank);
        // Ranks 1 to 3 get their own badge backgrounds; all other ranks share one.
        if (rank == 1) {
            rankingNum.setBackgroundResource(R.drawable.ranking_first);
        } else if (rank == 2) {
            rankingNum.setBackgroundResource(R.drawable.ranking_second);
        } else if (rank == 3) {
            rankingNum.setBackgroundResource(R.drawable.ranking_thrid);
        } else {
            rankingNum.setBackgroundResource(R.drawable.ranking_num);
        }
        if (imgURL != null) {
            // 从网络获取用户头像.
            ImageLoader.getInstance().displayImage(imgURL, avatar, ImageUtil.options);
        } else {
            // A null URL falls back to the default avatar, replacing any image from a previous use
            // of the row.
            avatar.setImageResource(R.drawable.avatar_male);
        }
        this.name.setText(name);
        // A divider of 1 or a zero score prints the raw integer. Otherwise the score is divided
        // and shown with two decimals in the default locale; for example, 12345 with divider 100
        // gives 123.45.
        if (div == 1 || score == 0) {
            this.score.setText(score + "");
        } else {
            float realScore = (float) score / div;
            this.score.setText(String.format("%.2f", realScore));
        }
    }
}
