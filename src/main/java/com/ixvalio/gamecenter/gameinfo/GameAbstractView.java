/*
 * Shows the summary card of one game: icon, name, description, player count, favourite star and
 * coloured labels. The constructor inflates the layout and caches its children, and init must then
 * be called with a GameData to fill them. A favourite click goes through Util.addFavouriteGame,
 * whose Handler reply updates the data and the static GameData.hasNewCollection flag. For
 * favourite games that aren't payable, both init and the favourite reply may start a Download of
 * the game's version, checked against the versions in GameData.downloadList keyed by id.
 */
package com.ixvalio.gamecenter.gameinfo;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.GameData;
import com.ixvalio.gamecenter.download.Download;
import com.ixvalio.gamecenter.util.ImageUtil;
import com.ixvalio.gamecenter.util.NetWorkTypeUtils;
import com.ixvalio.gamecenter.util.Util;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class GameAbstractView extends RelativeLayout {
    private final TextView gameName;
    private final ImageView gameIcon;
    private final TextView gameDesc;
    private final TextView gameNum;
    private final ImageView gameCollect;
    private final LinearLayout lableContainer;

    /**
     * Four label backgrounds, filled by initResource and cycled through by label index.
     */
    private List<Integer> ResourceList = new ArrayList<Integer>();
    private final Context context;
    public GameAbstractView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_game_abstract, this);
        this.context = context;
        gameName = (TextView)findViewById(R.id.game_name);
        gameIcon = (ImageView) findViewById(R.id.game_icon);
        gameDesc = (TextView) findViewById(R.id.game_desc);
        gameNum = (TextView)findViewById(R.id.game_play_num);
        gameCollect = (ImageView) findViewById(R.id.game_collect);
        lableContainer = (LinearLayout) findViewById(R.id.lable_container);
        initResource();
    }

    private void initResource() {
        ResourceList.add(R.drawable.label_green);
        ResourceList.add(R.drawable.label_blue);
        ResourceList.add(R.drawable.label_yellow);
        ResourceList.add(R.drawable.label_red);
    }

    /**
     * 初始化游戏标签
     * @param game
     */
    private void initLabel(GameData game) {
        // One TextView per label. The background is ResourceList.get(i % 4), so six labels get
        // green, blue, yellow, red, green, blue.
        for (int i = 0; i < game.getLabelList().size(); i++) {
            TextView lableText = new TextView(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT);
            // Margin, padding and text size are plain numbers; margin and padding are pixels, and
            // the text size is in sp.
            lp.rightMargin = 16;
            lp.gravity = Gravity.CENTER;
            lableText.setLayoutParams(lp);
            lableText.setGravity(Gravity.CENTER);
            lableText.setPadding(12,0,12,0);
            lableText.setTextSize(12);
            lableText.setTextColor(context.getResources().getColorStateList(R.color.black_alpha_30));
            lableText.setBackgroundResource(ResourceList.get(i%4));
            lableText.setText( game.getLabelList().get(i));
            lableContainer.addView(lableText);
        }
    }
    public void init(final GameData gameData){
        // With null data nothing is filled and no click listener is set.
        if(gameData == null){
            return;
        }
        ImageLoader.getInstance().displayImage(gameData.getGiconUrl(), gameIcon, ImageUtil.options);
        gameName.setText(gameData.getName());
        gameDesc.setText(gameData.getDesc().trim());
        gameNum.setText(gameData.getNum() +"人在玩");
        if(gameData.getFavourite()>0){
            gameCollect.setImageResource(R.drawable.collection_on);
            // A payable favourite returns here, before the click listener and labels are set.
            if(gameData.getPayable()==1) return;

            int netType = NetWorkTypeUtils.getNetType(context);
            // A favourite downloads only when netType is 1, and only if its id isn't recorded or
            // the recorded version is lower. With recorded version 3 and current version 4 it
            // downloads; with 4 it doesn't.
            if(!GameData.downloadList.containsKey(String.valueOf(gameData.getId()))){

                if (netType == 1){
                    new Download(gameData.getId(),gameData.getVersion());
                }
            }else {
                if (GameData.downloadList.get(String.valueOf(gameData.getId())) < gameData.getVersion() && netType == 1) {
                    new Download(gameData.getId(),gameData.getVersion());
                }

            }


        }
        gameCollect.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a game not yet marked favourite contacts the server; the star turns on at
                // once, before the reply arrives. A favourite game only shows a toast.
                if(gameData.getFavourite()<1){
                    gameCollect.setImageResource(R.drawable.collection_on);
                    Util.addFavouriteGame(gameData.getId(),new Handler(){
                        @Override
                        public void handleMessage(Message msg) {
                            // what 0 means success: the game is marked favourite, the flag is
                            // raised, and a non-payable game starts downloading with no
                            // network-type check. what -2 goes to the token-failure handling.
                            if (msg.what==0){
                                gameData.setFavourite(1);
                                GameData.hasNewCollection=true;

                                if (gameData.getPayable() != 1){
                                    new Download(gameData.getId(),gameData.getVersion());

                                }

                            }
                            if (msg.what== -2){
                                Util.handlerTokenFailed(context);
                            }

                        }
                    });
                }else{
                    Toast.makeText(context,context.getString(R.string.collection_on),Toast.LENGTH_SHORT).show();

                }

            }
        });
        initLabel(gameData);
    }
}
