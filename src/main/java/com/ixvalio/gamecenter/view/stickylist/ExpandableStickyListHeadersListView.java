/*
 * Extends the app's sticky-header list with one piece of state, an IAnimationExecutor kept by
 * setAnimExecutor; the constructor only forwards to the parent, so layout and scrolling are the
 * parent's.
 */
package com.ixvalio.gamecenter.view.stickylist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The sticky-header list of the medal screen, which hands it the animation that expands (animType 0)
 * or collapses (animType 1) a row. Nothing in the app expands or collapses a section, so the
 * executor is only kept.
 */
public class ExpandableStickyListHeadersListView extends StickyListHeadersListView {

    public interface IAnimationExecutor {
        void executeAnim(View target, int animType);
    }

    private IAnimationExecutor mAnimExecutor;

    public ExpandableStickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A later call replaces the earlier executor, and null is stored as given.
     */
    public void setAnimExecutor(IAnimationExecutor animExecutor) {
        mAnimExecutor = animExecutor;
    }
}
