/*
 * Row view for one game. updateData binds a GameData to the name, description and icon views and
 * wires the play button, and getData returns the bound game for the list's item click. Icons are
 * cached by game id while online and read back from that cache when offline.
 */
package com.ixvalio.gamecenter.userinfo;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.GameData;
import com.ixvalio.gamecenter.download.Download;
import com.ixvalio.gamecenter.util.ACache;
import com.ixvalio.gamecenter.util.ImageUtil;
import com.ixvalio.gamecenter.util.NetWorkTypeUtils;
import com.ixvalio.gamecenter.util.Util;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.lang.ref.SoftReference;

public class DownloadListItem extends RelativeLayout {

	private final Context mContext;
	private final TextView gameName, gameDesc;
	private final ImageView gameIcon, gamePlay;
	private final String where = "收藏";
	/**
	 * Read by getData through SoftReference.get, which yields null once the referent has been
	 * collected.
	 */
	private SoftReference<GameData> mGameData;
	private ACache mCache;
	
	public DownloadListItem(Context context) {
		super(context);
		mContext = context;
		View v = inflate(mContext, R.layout.view_download_item, this);
		gameName = (TextView) v.findViewById(R.id.game_name);
		gameIcon = (ImageView) v.findViewById(R.id.game_icon);
		gameDesc = (TextView) v.findViewById(R.id.game_desc);
		gamePlay = (ImageView) v.findViewById(R.id.game_play);
		mCache = ACache.get(mContext);
	}	
	
	public void updateData(final GameData data) {
		// A null game leaves the row showing its previous binding.
		if(data != null) {
			mGameData = new SoftReference<GameData>(data);
			if(NetWorkTypeUtils.isNetAvailable(mContext)){
				ImageLoader.getInstance().displayImage(data.getGiconUrl(), gameIcon, ImageUtil.options, new SimpleImageLoadingListener(){
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						// Stored under "icon_" plus the id, the same key the offline branch reads.
						mCache.put("icon_" + data.getId(), loadedImage);
					}
				});
			}else{
				gameIcon.setImageBitmap(mCache.getAsBitmap("icon_"+data.getId()));
			}
			
			// Games with downloadable equal to 1 show the name followed by a second, coloured
			// span; others show the plain name.
			if(data.getDownloadable() == 1){
				String color_str = "<font color='#e6000000'>" +  data.getName() + "  " + "</font>"+ "<font color= '#a0ef39'> (免流量)</font>";
				gameName.setText(Html.fromHtml(color_str));
			}else{
				gameName.setText(data.getName());
			}
			gameDesc.setText(data.getDesc().trim());
			gamePlay.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Util.startGame(mContext, data, where);
					// Besides starting the game, a download begins only on Wi-Fi and only for an
					// id not already in GameData.downloadList.
					if(NetWorkTypeUtils.isWifi(mContext)){
						if(!GameData.downloadList.containsKey(String.valueOf(data.getId()))){
							new Download(data.getId(),data.getVersion());
						}
					}
				}
			});
		}
	}
	
	public GameData getData() {
		return mGameData.get();
	}
	
}
