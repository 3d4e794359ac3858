/*
 * Builds a titled screen with a back button and a ListView of games. initAdapter must run before
 * updateAdapter, which works on the adapter built there. The adapter binds a GameListItem to each
 * visible row. setItemAction stores a source tag; rows pass it to play clicks, and row taps pass
 * it with the game id to the details screen.
 */
package com.ixvalio.gamecenter.view.gamelist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.GameData;
import com.ixvalio.gamecenter.util.Util;

import java.util.List;

public class GameListView extends LinearLayout {
	
	private final Context mContext;
	private final ListView mListView;
	private  GameListAdapter gameListAdapter;
	private final TextView title;
	private final View backButton;
	/**
	 * Source tag handed to rows and to the click handler; setItemAction replaces this default.
	 */
	private String where = "where";

	public GameListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		inflate(mContext, R.layout.view_gamelist, this);
		mListView = (ListView) findViewById(R.id.game_list);
		title = (TextView) findViewById(R.id.title_content);
		backButton = findViewById(R.id.back_button);
	}
	
	public View getBackButton() {
		return backButton;
	}
	
	public void initAdapter(List<GameData> itemDatas) {
		gameListAdapter = new GameListAdapter(itemDatas);
		mListView.setAdapter(gameListAdapter);
	}
	
	public void updateAdapter(List<GameData> gameList) {
		gameListAdapter.addGamelist(gameList);
		gameListAdapter.notifyDataSetChanged();
	}
	
	public void setTitle(String content) {
		title.setText(content);
	}
	
	/**
	 * Rows bound after this call get the new tag; rows already bound keep the old one until they
	 * are rebound.
	 */
	public void setItemAction(final String where){
		this.where = where;
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each row is a GameListItem made in getView, so the cast holds; the record comes
				// from the row's soft reference, not from the adapter's list.
				GameData data = ((GameListItem)view).getData();
				Util.gotoGameInfo(mContext, data.getId(),where);
			}
		});
	}
	  
	   class GameListAdapter extends BaseAdapter {  
		   
		   private List<GameData> itemDatas =  null;

		   public GameListAdapter(List<GameData> datas) {
			   itemDatas = datas;
		   }
		   private void addGamelist(List<GameData> gameList) {
		   }
		   @Override  
		   public int getCount() {  
		    return itemDatas.size();  
		   }  

		   @Override  
		   public Object getItem(int position) {  
		    return itemDatas.get(position);  
		   }  

		   @Override  
		   public long getItemId(int position) {  
		    return position;  
		   }  

		   @Override  
		   public View getView(int position, View convertView, ViewGroup parent) {  
		    // Recycled rows are rebound, not rebuilt.
		    if(convertView == null){  
		    	convertView = new GameListItem(mContext);
		    }
		    ((GameListItem)convertView).updateData(itemDatas.get(position), where);
		    return convertView;  
		   }  
}  
}
