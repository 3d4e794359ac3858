/*
 * Horizontal row of selectable games in which one tick marks the current choice. initGameView
 * appends one HorizontalGameItemView per game, and updateGameView clears the row and rebuilds it.
 * Both rely on lastChickedIndex. Each item's click listener shows its own tick, hides the tick at
 * the previous index and records the new index. After either method builds the row, the item at
 * lastChickedIndex has its tick shown. setExchangeClickListener reveals the exchange image and
 * gives it the caller's listener.
 */
package com.ixvalio.gamecenter.view.game;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.GameData;

import java.util.List;

public class HorizontalGameView extends RelativeLayout {
    public final TextView typeContent;
    public final ImageView icon;
    public final LinearLayout mHorizontalListView;
    private final Context mContext;
    private ImageView mImgExchange;
    /**
     * Index of the selected child in mHorizontalListView. It starts at 0, the first item, and is
     * kept across rebuilds by updateGameView.
     */
    public int lastChickedIndex = 0; 

    public HorizontalGameView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        View view = inflate(mContext, R.layout.view_horizontal_gameview, this);

        typeContent = (TextView) view.findViewById(R.id.type_content);
        icon = (ImageView) view.findViewById(R.id.divider_icon);
        mHorizontalListView = (LinearLayout) view.findViewById(R.id.galleryLinearLayout);
        mImgExchange = (ImageView) view.findViewById(R.id.img_exchange);
    }
    
    public void initGameView(List<GameData> gameList) {
		// An empty list adds nothing and leaves every tick as it was.
		if(gameList.size() >= 1){
			for(int i=0; i<gameList.size(); i++){
				HorizontalGameItemView item = new HorizontalGameItemView(mContext); 
				// Copied into final locals so the anonymous listener can capture this item's index
				// and view.
				final int position = i;
				final HorizontalGameItemView itemView = item;
				item.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						itemView.selectedTick.setVisibility(View.VISIBLE);
						// Clicking the item that is already selected only shows its tick again.
						// For example, with index 0 selected, tapping item 2 shows tick 2, hides
						// tick 0 and sets the index to 2.
						if(lastChickedIndex != position){
							((HorizontalGameItemView)mHorizontalListView.getChildAt(lastChickedIndex)).selectedTick.setVisibility(View.GONE);
							lastChickedIndex = position;
						}
					}
				});
				item.updateData(gameList.get(i), i);
				mHorizontalListView.addView(item);
			}
			((HorizontalGameItemView)mHorizontalListView.getChildAt(lastChickedIndex)).selectedTick.setVisibility(View.VISIBLE);
		}
	}
    
    public void updateGameView(List<GameData> gameList) {
		if(gameList != null){
			// The row is rebuilt only when the new list has an item at lastChickedIndex, so the
			// tick can be restored. For example, with index 3 selected, a list of three games is
			// ignored and the old row stays.
			if(gameList.size() >= 1 && gameList.size() > lastChickedIndex){
				mHorizontalListView.removeAllViews();
				for(int i=0; i<gameList.size(); i++){
					HorizontalGameItemView item = new HorizontalGameItemView(mContext); 
					final int position = i;
					final HorizontalGameItemView itemView = item;
					item.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							itemView.selectedTick.setVisibility(View.VISIBLE);
							if(lastChickedIndex != position){
								((HorizontalGameItemView)mHorizontalListView.getChildAt(lastChickedIndex)).selectedTick.setVisibility(View.GONE);
								lastChickedIndex = position;
							}
						}
					});
					item.updateData(gameList.get(i), i);
					mHorizontalListView.addView(item);
				}
				((HorizontalGameItemView)mHorizontalListView.getChildAt(lastChickedIndex)).selectedTick.setVisibility(View.VISIBLE);
			}
		}
		
	}

    public void setTypeContent( String type ) {
        typeContent.setText( type );
    }

    public void setIcon( int draw ) {
        icon.setImageResource( draw );
    }
    
    
	/**
	 * The exchange image stays as the layout defines it until a listener is supplied here, which
	 * also makes it visible.
	 */
	public void setExchangeClickListener(OnClickListener mImgExchangeOnClickListener) {
		mImgExchange.setVisibility(View.VISIBLE);
		mImgExchange.setOnClickListener(mImgExchangeOnClickListener);
	}
}
