/*
 * Row of CELL_NUM GameItemView cells, built once in the constructor inside an inner horizontal
 * LinearLayout on a white background. Both update methods fill the cells in order from a
 * HotGameData list and stop at the shorter of the list and the cell count, so cells without data
 * keep their earlier content. The first overload labels clicks with the hotGame string and uses
 * the short binding. The second passes a source string from the caller and the play-count flag.
 */
package com.ixvalio.gamecenter.view.game;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.GameData;
import com.ixvalio.gamecenter.data.HotGameData;
import com.ixvalio.gamecenter.util.DensityUtil;

import java.util.List;

public class HotGameItem extends LinearLayout {
    public static final int CELL_NUM = 4;

    private LinearLayout mRoot;
    private Context mContext;

    public HotGameItem(Context context) {
        super(context);

        init(context);
    }

    private void init(Context context) {
        mRoot = new LinearLayout(context);
        mContext = context;
        setOrientation(HORIZONTAL);
        mRoot.setOrientation(HORIZONTAL);
        setBackgroundColor(Color.WHITE);

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 1);
        // Left and bottom margins of 12 dp are converted to pixels for the current screen density.
        lp.setMargins(DensityUtil.dip2px(getContext(), 12), 0, 0, DensityUtil.dip2px(getContext(), 12));
        mRoot.setLayoutParams(lp);

        for (int i = 0; i < CELL_NUM; ++i) {
            GameItemView item = new GameItemView(context);
            // Weight 1 on each cell shares the row width equally among the four cells.
            LayoutParams lps = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            item.setLayoutParams(lps);
            mRoot.addView(item);
        }

        addView(mRoot);
    }

    public void update(HotGameData hotGameData) {
        List<GameData> list = hotGameData.list;
        if (list == null || list.isEmpty()) return;
        // For example, six games fill cells 0 to 3, while two games fill only cells 0 and 1.
        for (int i = 0; i < list.size() && i < CELL_NUM; ++i) {
            ((GameItemView) mRoot.getChildAt(i)).updateData(list.get(i), mContext.getString(R.string.hotGame));
        }
    }

    // isShowPlayCount 记录是否显示在玩人数，true为显示，false为隐藏
    public void update(HotGameData hotGameData, String where, boolean isShowPlayCount) {
        List<GameData> list = hotGameData.list;
        if (list == null || list.isEmpty())
            return;
        for (int i = 0; i < list.size() && i < CELL_NUM; ++i) {
            ((GameItemView) mRoot.getChildAt(i)).updateData(list.get(i), where, isShowPlayCount);
        }
    }
}
