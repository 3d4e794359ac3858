/*
 * Adapts the library's sticky-header list so that callers deal only with the app's subclass.
 * setOnHeaderClickListener wraps the app's listener in a library listener, and each header tap the
 * library reports is passed on with the same position, id and sticky flag.
 */
package com.ixvalio.gamecenter.view.stickylist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A list whose section headers (StickyListHeadersAdapter.getHeaderView, one per getHeaderId) stick
 * to its top while their section scrolls, drawn by the emilsjolander StickyListHeaders library.
 * Header taps are reported with this view as the list.
 */
public class StickyListHeadersListView extends se.emilsjolander.stickylistheaders.StickyListHeadersListView {

    public interface OnHeaderClickListener {
        void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId,
                boolean currentlySticky);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The list argument the library passes is dropped and this view is sent instead, so listeners
     * see the app's type; each call installs a new wrapper in place of the last one.
     */
    public void setOnHeaderClickListener(final OnHeaderClickListener listener) {
        super.setOnHeaderClickListener(new se.emilsjolander.stickylistheaders.StickyListHeadersListView.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(se.emilsjolander.stickylistheaders.StickyListHeadersListView l,
                    View header, int itemPosition, long headerId, boolean currentlySticky) {
                listener.onHeaderClick(StickyListHeadersListView.this, header, itemPosition, headerId,
                        currentlySticky);
            }
        });
    }
}
