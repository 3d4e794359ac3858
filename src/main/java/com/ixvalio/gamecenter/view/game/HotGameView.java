/*
 * Two-row grid of game cells, three per row, built once in init and kept in mItemList in row order
 * so that update can reach them by a single index.
 */
package com.ixvalio.gamecenter.view.game;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.GameData;

import java.util.ArrayList;
import java.util.List;

public class HotGameView extends LinearLayout {
    private List<GameItemView> mItemList = new ArrayList<GameItemView>();
    private Context mContext;
    private static final int CELL_NUM = 3;

    public HotGameView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        setOrientation(VERTICAL);
        for (int i = 0; i < 2; ++i) {
            LinearLayout linearLayout = new LinearLayout(context);
            for (int j = 0; j < CELL_NUM; ++j) {
                GameItemView item = new GameItemView(context);
                // Weight 1 splits each row's width equally among its three cells.
                item.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                linearLayout.addView(item);
                mItemList.add(item);
            }
            addView(linearLayout);
        }
    }

    public void update(List<GameData> list) {
        // Binds up to six games, which equals 2 rows times CELL_NUM, to the cells in order with
        // the hotGame source string. For example, index 4 lands in row 1, column 1. Extra games
        // are ignored, and cells left unfilled keep their earlier data.
        for (int i = 0; i < list.size() && i < 6; ++i) {
            mItemList.get(i).updateData(list.get(i), mContext.getString(R.string.hotGame));
        }
    }
}
