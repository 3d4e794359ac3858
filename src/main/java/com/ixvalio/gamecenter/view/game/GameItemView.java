/*
 * Shows one game as a cell with an icon, a name, a play count and an optional rotated tag.
 * Containers build it with the plain constructor, which inflates the layout and keeps the child
 * views. They then call one of the updateData overloads each time the cell is bound to a GameData.
 * Both overloads do nothing when the data is null, so a reused cell keeps its previous contents. A
 * click on the item opens the game info screen through Util.gotoGameInfo with the game id, the
 * source string and the name.
 */
package com.ixvalio.gamecenter.view.game;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.GameData;
import com.ixvalio.gamecenter.util.ImageUtil;
import com.ixvalio.gamecenter.util.Util;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.lang.ref.SoftReference;

public class GameItemView extends RelativeLayout {
    private final View gameItem;
    private final TextView gameName;
    private final ImageView gameIcon;
    private final TextView playNum;
    private final Context mContext;
    private final ImageView ivtagbg;
    private final TextView tag;
    private SoftReference<GameData> mGameData;
    ImageSize imageSize = new ImageSize(100, 100);

    public GameItemView(Context context) {
        super(context);

        mContext = context;
        View view = inflate(mContext, R.layout.view_gameitem, this);

        gameItem = view.findViewById(R.id.game_item_view);
        gameName = (TextView) view.findViewById(R.id.game_name);
        gameIcon = (ImageView) view.findViewById(R.id.game_icon);
        playNum = (TextView) view.findViewById(R.id.play_num);
        ivtagbg = (ImageView) view.findViewById(R.id.iv_tag_bg);
        tag = (TextView) view.findViewById(R.id.tv_tag);
    }

    /**
     * Short overload used by GameView and HotGameView. It never touches the play count visibility
     * or the tag views, so those keep whatever state the layout or an earlier call left them in.
     */
    public void updateData(final GameData gameData, final String where) {


        if (gameData != null) {
        	ImageUtil.load(getContext(), gameData.getGiconUrl(), gameIcon);        	
            gameName.setText(gameData.getName());
            playNum.setText(gameData.getNum() + "人在玩");
            // The listener is replaced on every bind, so a recycled cell navigates with the game
            // and the where value captured on this call.
            gameItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.gotoGameInfo(mContext, gameData.getId(), where, gameData.getName());

                }
            });
        }
    }

    /**
     * @param isShowPlayCount 是否显示在玩人数
     */
    public void updateData(final GameData gameData, final String where, boolean isShowPlayCount) {
        if (gameData != null) {
        	ImageUtil.load(getContext(), gameData.getGiconUrl(), gameIcon);
            gameName.setText(gameData.getName());
            if (isShowPlayCount) { // 如果显示在玩人数，则设在玩人数并显示，否则隐藏
                playNum.setText(gameData.getNum() + "人在玩");
                playNum.setVisibility(VISIBLE);
            } else {
                playNum.setVisibility(GONE);
            }

            gameItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.gotoGameInfo(mContext, gameData.getId(), where, gameData.getName());
                }
            });
            // The tag text is cleared first, so a recycled cell does not keep the previous game's
            // tag text.
            tag.setText("");
            // A null or empty special tab hides both the tag background and its text. Any other
            // value shows both with the rotate_right animation, and setFillAfter keeps the text at
            // its final rotation.
            if (gameData.getSpecialTab() != null && !gameData.getSpecialTab().equals("")) {
                ivtagbg.setVisibility(View.VISIBLE);
                tag.setVisibility(View.VISIBLE);
                Animation mAnimationRight;//向右旋转
                mAnimationRight = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_right);
                mAnimationRight.setFillAfter(true);
                tag.setAnimation(mAnimationRight);
                tag.setText(gameData.getSpecialTab());
            } else {
                ivtagbg.setVisibility(View.GONE);
                tag.setVisibility(View.GONE);
            }
        }
    }
}
