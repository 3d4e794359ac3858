/*
 * Shows one game row built from a GameData: icon, name, trimmed description and player count, plus
 * a play button that starts the game. GameListView's adapter reuses these rows, calling updateData
 * for each position and reading the record back through getData when a row is tapped.
 */
package com.ixvalio.gamecenter.view.gamelist;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.GameData;
import com.ixvalio.gamecenter.util.ImageUtil;
import com.ixvalio.gamecenter.util.Util;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.SoftReference;

public class GameListItem extends RelativeLayout {
	
	private final ImageView gameIcon;
	private final TextView gameName;
	private final TextView playNum;
	private final TextView gameDesc;
	private final ImageView gamePlay;
	private final Context mContext;
	/**
	 * Held softly, so getData returns null once the garbage collector has cleared the record.
	 */
	private SoftReference<GameData> mGameData;
	

	public GameListItem(Context context) {
		super(context);
		mContext = context;
		View view = inflate(mContext, R.layout.view_gamelist_item, this);
		gameName = (TextView) view.findViewById(R.id.game_name);
		gameIcon = (ImageView) view.findViewById(R.id.game_icon);
		playNum = (TextView) view.findViewById(R.id.play_num);
		gameDesc = (TextView) view.findViewById(R.id.game_desc);
		gamePlay = (ImageView) view.findViewById(R.id.game_play);
	}
	
	/**
	 * Each call replaces both the stored record and the play listener; a null gameData leaves the
	 * text and icon from an earlier call in place.
	 */
	public void updateData(final GameData gameData, final String where) {
		mGameData = new SoftReference<GameData>(gameData);
		if(gameData!=null) {
			ImageLoader.getInstance().displayImage(gameData.getGiconUrl(), gameIcon, ImageUtil.options);
			gameName.setText(gameData.getName());
			gameDesc.setText(gameData.getDesc().trim());
			// For example, a count of 12 becomes "12人在玩".
			playNum.setText(gameData.getNum()+"人在玩");
		}
		gamePlay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Util.startGame(mContext, gameData, where);
			}
		});
	}
	public GameData getData() {
		return mGameData.get();
	}

}
