/*
 * Keeps the host passed to setScrollTabHolder for subclasses to report to, and supplies an empty
 * onScroll so subclasses need not write one.
 */
package com.ixvalio.gamecenter.view.scrollview;

import android.support.v4.app.Fragment;
import android.widget.AbsListView;

/**
 * A tab page whose list scrolls under a shared header. The hosting screen hands itself in through
 * setScrollTabHolder; the page reports its list's scrolling there and the host calls adjustScroll
 * on the pages that are not showing.
 */
public abstract class ScrollTabHolderFragment extends Fragment implements ScrollTabHolder {

    /**
     * Null until setScrollTabHolder is called.
     */
    protected ScrollTabHolder mScrollTabHolder;

    public void setScrollTabHolder(ScrollTabHolder scrollTabHolder) {
        mScrollTabHolder = scrollTabHolder;
    }

    /**
     * The pages send their scrolling to the host; nothing sends it to a page.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount, int pagePosition) {
    }
}
