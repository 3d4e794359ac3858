/*
 * Displays one game in a horizontal picker, with a selection tick that the parent
 * HorizontalGameView shows and hides. updateData stores the game in a SoftReference and fills the
 * name and the icon through the shared ImageLoader with ImageUtil.options. getData returns that
 * stored game, or null once the reference has been cleared.
 */
package com.ixvalio.gamecenter.view.game;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.GameData;
import com.ixvalio.gamecenter.util.ImageUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.SoftReference;

public class HorizontalGameItemView extends RelativeLayout {

	private final TextView gameName;
    private final ImageView gameIcon;
    private final Context mContext;
    private SoftReference<GameData> mGameData;
    public final ImageView selectedTick;
    
    public HorizontalGameItemView(Context context) {
        super(context);

        mContext = context;
        View view = inflate(mContext, R.layout.view_horizontal_game_item, this);

        gameName = (TextView) view.findViewById(R.id.game_name);
        gameIcon = (ImageView) view.findViewById(R.id.game_icon);
        selectedTick = (ImageView) view.findViewById(R.id.selected_tick);
    }
    
    public void updateData(final GameData gameData, int position) {
    	// The reference is stored even when gameData is null, in which case getData returns null.
    	mGameData = new SoftReference<GameData>(gameData);
        if ( gameData != null ) {
        	if(position == 0){
        		ImageLoader.getInstance().displayImage("drawable://" + R.drawable.random_game_icon, gameIcon, ImageUtil.options);
        		gameName.setText(mContext.getString(R.string.randomGameName));
        	} else {
        		gameName.setText( gameData.getName() );
                ImageLoader.getInstance().displayImage( gameData.getGiconUrl(), gameIcon, ImageUtil.options );
        	}
        }
    }
    
    public GameData getData(){
    	return mGameData.get();
    }
}
