/*
 * Inflates a bar of three image buttons for leaving, downloading and sharing a game. Only the
 * share button is wired here; the back and download buttons are handed out through getters so the
 * host can attach listeners. Sharing reads gameData, uid and score as last set through the
 * setters, so setGameData must be called before the share button is tapped.
 */
package com.ixvalio.gamecenter.game;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.DataManager;
import com.ixvalio.gamecenter.data.GameData;
import com.ixvalio.gamecenter.social.SocialShareActivity;
import com.ixvalio.gamecenter.util.NetWorkTypeUtils;

/**
 * 返回，下载，分享
 */
public class GameActionView extends LinearLayout {

    private final Context mContext;
    private final ImageView gameBack;
    private final ImageView gameDownload;
    private final ImageView gameShare;
    
    private GameData gameData;
    private int uid;
    private int score;

    public GameActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_game_action, this);
        mContext = context;

        gameBack = (ImageView) findViewById(R.id.game_back);
        gameDownload = (ImageView) findViewById(R.id.game_download);
        gameShare = (ImageView) findViewById(R.id.game_share);
        gameShare.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The network state is stored in DataManager.netAvailable and then checked again;
                // without a connection a toast is shown and no activity starts.
                DataManager.netAvailable =
                        NetWorkTypeUtils.isNetAvailable(mContext);
                if (!NetWorkTypeUtils.isNetAvailable(mContext)) {
                    Toast.makeText(mContext, mContext.getString(R.string.noInternet),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent=new Intent();
                intent.setClass(mContext, SocialShareActivity.class);
                // The screen extra is added, as 2, only for horizontal games; other games omit it.
                // uid and score go out as 0 if never set.
                if(gameData.getScreen().equals(GameData.SCREEN_HORIZONTAL)){
                    intent.putExtra("screen", 2);
                }
                intent.putExtra("gameData", gameData);
                intent.putExtra("uid",uid);
                intent.putExtra("gameScore",score);
                mContext.startActivity(intent);
            }
        });
    }
    
    public void setUid(int uid) {
        this.uid = uid;
    }
    public void setGameData(GameData gameData) {
        this.gameData = gameData;
    }
    public void setScore(int score) {
        this.score = score;
    }

    public ImageView getBackButton() {
        return gameBack;
    }

    public ImageView getDownloadButton() {
        return gameDownload;
    }

}
