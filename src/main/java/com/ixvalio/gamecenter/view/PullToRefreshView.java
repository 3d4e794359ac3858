/*
 * Adds no behaviour to PtrClassicFrameLayout. The two-argument constructor is the one layout
 * inflation calls.
 */
package com.ixvalio.gamecenter.view;

import android.content.Context;
import android.util.AttributeSet;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

/**
 * Pull-to-refresh around a list, with the ultra-ptr library's classic header (arrow, text, progress).
 * The screens give it their PtrHandler and call refreshComplete when a reload is done.
 */
public class PullToRefreshView extends PtrClassicFrameLayout {

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
