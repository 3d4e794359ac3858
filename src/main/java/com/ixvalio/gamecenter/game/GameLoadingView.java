/*
 * A RelativeLayout that, when built from XML attributes, only inflates the view_gameloading layout
 * into itself and has no behaviour of its own.
 */
package com.ixvalio.gamecenter.game;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.ixvalio.gamecenter.R;

/**
 * 游戏加载中页面
 */
public class GameLoadingView extends RelativeLayout {

    public GameLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_gameloading, this);
    }
}
