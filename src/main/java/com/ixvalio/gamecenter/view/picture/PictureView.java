/*
 * Holds an expanding grid of picture cells, one per URL string, with setters that pass the column
 * count and spacing through to the grid. initAdapter builds the adapter once; modifyAdapter then
 * swaps its list and asks the grid to redraw. The adapter creates or reuses a PictureItem for each
 * position and hands it that URL.
 */
package com.ixvalio.gamecenter.view.picture;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.view.ExpandableGridView;

import java.util.List;

public class PictureView extends RelativeLayout {

    private final Context mContext;

    private final ExpandableGridView mGridView;

    private PictureListAdapter pictureListAdapter;

    public PictureView(Context context, AttributeSet attrs) {

        super(context, attrs);

        inflate(context, R.layout.view_picture, this);

        mContext = context;

        mGridView = (ExpandableGridView) findViewById(R.id.pict_grid);

        mGridView.setExpanded(true);

    }

    public ExpandableGridView getGridView() {

        return mGridView;

    }

    public void setNumColumns(final int num) {

        mGridView.setNumColumns(num);

    }

    public void setVerticalSpacing(final int spacing) {

        mGridView.setVerticalSpacing(spacing);

    }

    public void setHorizontalSpacing(final int spacing) {

        mGridView.setHorizontalSpacing(spacing);

    }

    /**
     * The adapter keeps the given list itself. This must run before modifyAdapter, which uses the
     * adapter created here.
     */
    public void initAdapter(List<String> itemDatas) {

        pictureListAdapter = new PictureListAdapter(itemDatas);

        mGridView.setAdapter(pictureListAdapter);

    }

    /**
     * Replaces the list reference rather than appending to it; notifyDataSetChanged makes the grid
     * read getCount again and rebind the visible cells.
     */
    public void modifyAdapter(List<String> gameList) {

        pictureListAdapter.setData(gameList);

        pictureListAdapter.notifyDataSetChanged();

    }

    class PictureListAdapter extends BaseAdapter {

        private List<String> itemDatas = null;

        public PictureListAdapter(List<String> datas) {

            itemDatas = datas;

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

            // Ids are positions, so they change whenever the list is replaced.
            return position;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A reused cell shows its old picture until the new load completes, since updateData
            // changes the background only on completion.
            if (convertView == null) {

                convertView = new PictureItem(mContext);

            }

            ((PictureItem) convertView).updateData(itemDatas.get(position));

            return convertView;

        }

        /**
         * Keeps the caller's list itself, so later changes to it show after the next notify.
         */
        public void setData(List<String> gameList) {

            itemDatas = gameList;

        }

    }

}
