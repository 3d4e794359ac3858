/*
 * Row view for one achievement. It inflates its own layout into itself, and update fills the icon,
 * name, score text, date and an animated rank badge from an AchievementData. The data object is
 * kept only through a SoftReference, which getData hands back for click handling. getData returns
 * null once the garbage collector has cleared that reference.
 */
package com.ixvalio.gamecenter.userinfo;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.AchievementData;
import com.ixvalio.gamecenter.util.DateUtil;
import com.ixvalio.gamecenter.util.ImageUtil;
import com.ixvalio.gamecenter.util.Util;

import java.lang.ref.SoftReference;

class AchievementItem extends RelativeLayout {
    private final Context mContext;

    private final ImageView gIcon;
    private final TextView gName;
    private final TextView gScore;
    private final TextView gDate;
    private final TextView grank;

    private  SoftReference<AchievementData> mAchievementData;

    public AchievementItem(Context context) {
        super(context);
        mContext = context;
        inflate(context, R.layout.view_achievement_item, this);

        gIcon = (ImageView) findViewById(R.id.game_icon);
        grank = (TextView) findViewById(R.id.game_rank);
        gName = (TextView) findViewById(R.id.game_name);
        gScore = (TextView) findViewById(R.id.game_score);
        gDate = (TextView) findViewById(R.id.game_date);
    }
    public void update(AchievementData data) {
    	mAchievementData = new SoftReference<AchievementData>(data);
    	// The rotate_right animation is loaded again on every bind; fillAfter keeps the badge at
    	// its final pose after the animation runs.
    	Animation mAnimationRight = AnimationUtils.loadAnimation(getContext(),R.anim.rotate_right);
    	mAnimationRight.setFillAfter(true);
    	grank.setAnimation(mAnimationRight);
    	grank.setText("第" + data.getGameRanking() + "名"); //显示排名，按文字长度调整字号
		// The text is the rank plus two characters, so length 4 means a two-digit rank and length
		// 5 a three-digit one. Example: rank 37 gives length 4 and size 9; rank 5 or rank 1000
		// falls through to size 10.
		if(grank.getText().length() == 4){
			grank.setTextSize(9);
		}else if(grank.getText().length() == 5){
			grank.setTextSize(8);
		}else grank.setTextSize(10);
		
        ImageUtil.load(getContext(), data.getGamePicUrl(), gIcon);
        gName.setText(data.getGameName());
        // The score shown has passed through Util.getRealScore with the data's divider; the
        // achievementDesc format receives the name, that score and the rank, in this order.
        gScore.setText(String.format(mContext.getString(R.string.achievementDesc), data.getGameName(), Util.getRealScore(data.getGameScore(), data.getDivider()),data.getGameRanking()));
        gDate.setText(DateUtil.getMidFormat(data.getDate()));
    }
    public AchievementData getData() {
        return mAchievementData.get();
    }
}
