/*
 * Titled section that lists games in an ExpandableGridView switched to expanded mode. Callers set
 * the title, the icon and the source string through setters, then call initAdapter once with the
 * list. After that, modifyAdapter swaps the list on the same adapter and refreshes the grid. The
 * inner adapter reuses GameItemView cells and binds each one with the short updateData overload,
 * passing the current where value.
 */
package com.ixvalio.gamecenter.view.game;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.GameData;
import com.ixvalio.gamecenter.view.ExpandableGridView;

import java.util.List;

public class GameView extends RelativeLayout {
    public final TextView typeContent;
    public final ImageView icon;
    public final ExpandableGridView mGridView;
    private GameListAdapter gameListAdapter;

    private String where;
    private final Context mContext;

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        View view = inflate(mContext, R.layout.view_gameview, this);

        typeContent = (TextView) view.findViewById(R.id.type_content);
        icon = (ImageView) view.findViewById(R.id.divider_icon);
        mGridView = (ExpandableGridView) view.findViewById(R.id.game_grid);

        mGridView.setExpanded( true );
    }

    public void setTypeContent( String type ) {
        typeContent.setText( type );
    }

    public void setFrom( String from ) {
        this.where = from;
    }

    public void setIcon( int draw ) {
        icon.setImageResource( draw );
    }

    public void  initAdapter( List<GameData> itemDatas ) {
        gameListAdapter = new GameListAdapter( itemDatas );
        mGridView.setAdapter( gameListAdapter );
    }

    /**
     * initAdapter must run first, because gameListAdapter stays null until then.
     */
    public void modifyAdapter(List<GameData> gameList) {
        gameListAdapter.setData( gameList );
        gameListAdapter.notifyDataSetChanged();
    }

    class GameListAdapter extends BaseAdapter {
        private List<GameData> itemDatas;

        public GameListAdapter( List<GameData> datas ) {
            // The list is held by reference, so later changes to the caller's list appear once
            // notifyDataSetChanged runs.
            this.itemDatas = datas;
        }

        @Override
        public int getCount() {
            return this.itemDatas.size();
        }

        @Override
        public Object getItem(int position) {
            return this.itemDatas.get( position );
        }

        @Override
        public long getItemId( int position ) {
            // The position doubles as the id, so ids describe slots rather than particular games.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new cell is created only when the grid offers no recycled view. Any recycled view
            // is a GameItemView, because this adapter is the only thing that creates the grid's
            // cells.
            if ( convertView == null ) {
                convertView = new GameItemView( mContext );
            }

            ( (GameItemView) convertView ).updateData( this.itemDatas.get( position ), where );
            return convertView;
        }

		/**
		 * Only replaces the reference; callers must call notifyDataSetChanged afterwards, as
		 * modifyAdapter does.
		 */
		public void setData(List<GameData> gameList) {
			this.itemDatas = gameList;
			
		}
    }
}
