/*
 * onFinishInflate takes the first child as the ListView and installs the single scroll listener.
 * Both of its callbacks forward to mOnScrollListener first and may then call onReachEnd.
 * onReachEnd either runs loadMore or, with auto loading off, tells the UI handler to wait for a
 * footer tap. loadMore is gated by mLoading and mHasMore, or by the first-page flag before any
 * page finished. loadMoreFinish and loadMoreError both clear mLoading; only loadMoreFinish updates
 * mHasMore.
 */
package com.ixvalio.gamecenter.view.loadmore;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * Holds a list (its first child, a ListView or ExpandableListView) and asks its LoadMoreHandler for
 * the next page when the list is scrolled down to its end, grows with its end in sight, or a scroll
 * ends there (rows replaced in place, say by one placeholder row, are neither). It asks again only after the caller
 * has reported the page through loadMoreFinish with more to come (or through loadMoreError). It
 * owns the list's scroll listener and passes every scroll on to the one set with
 * setExtraOnScrollListener.
 */
public class LoadMoreListViewContainer extends LinearLayout implements LoadMoreContainer {

    private ListView mListView;
    private View mFooterView;
    private LoadMoreHandler mLoadMoreHandler;
    private LoadMoreUIHandler mLoadMoreUIHandler;
    private AbsListView.OnScrollListener mOnScrollListener;
    private boolean mAutoLoadMore = true;
    private boolean mShowLoadingForFirstPage;
    /**
     * Set by the first loadMoreFinish, which ends the first-page exemption in loadMore.
     */
    private boolean mPageFinished;
    private boolean mLoading;
    /**
     * Starts false: until loadMoreFinish reports more, only the first-page case lets loadMore run.
     */
    private boolean mHasMore;
    /**
     * Values from the last onScroll, compared to tell a move down or a grown list apart from a
     * repeat call at the same place.
     */
    private int mFirstVisibleItem;
    private int mTotalItemCount;

    public LoadMoreListViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The list must be the first child in the layout; the cast fails on anything that is not a
        // ListView.
        mListView = (ListView) getChildAt(0);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScrollStateChanged(view, scrollState);
                }
                // Fires when a drag or fling stops with the last row on screen; getCount includes
                // the footer.
                if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() >= view.getCount() - 1) {
                    onReachEnd();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                // onScroll also fires on layout passes without moving. Requiring a larger first
                // item or total keeps those from asking again, and rows replaced with the same
                // count do not qualify either.
                boolean down = firstVisibleItem > mFirstVisibleItem || totalItemCount > mTotalItemCount;
                mFirstVisibleItem = firstVisibleItem;
                mTotalItemCount = totalItemCount;
                // With 20 items, first item 15 and 5 visible, 15 + 5 >= 20 triggers; an empty list
                // never does.
                if (down && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    onReachEnd();
                }
            }
        });
    }

    private void onReachEnd() {
        if (mAutoLoadMore) {
            loadMore();
        } else if (mLoadMoreUIHandler != null && mHasMore && !mLoading) {
            mLoadMoreUIHandler.onWaitToLoadMore(this);
        }
    }

    private void loadMore() {
        // The first page may load before any page finished, but only after
        // setShowLoadingForFirstPage(true).
        boolean firstPage = mShowLoadingForFirstPage && !mPageFinished;
        if (mLoading || !(mHasMore || firstPage)) {
            return;
        }
        // Set before the handlers run, so a handler that calls loadMoreFinish synchronously leaves
        // the container in the cleared state.
        mLoading = true;
        if (mLoadMoreUIHandler != null) {
            // The UI handler hears first, so the footer shows loading before the load itself
            // starts.
            mLoadMoreUIHandler.onLoading(this);
        }
        if (mLoadMoreHandler != null) {
            mLoadMoreHandler.onLoadMore(this);
        }
    }

    public void useBadoFooter() {
        LoadMoreBadoFooterView footerView = new LoadMoreBadoFooterView(getContext());
        // The same object serves as both footer view and UI handler.
        setLoadMoreView(footerView);
        setLoadMoreUIHandler(footerView);
    }

    public void useBadoFooter(int textColor) {
        useBadoFooter();
        ((LoadMoreBadoFooterView) mFooterView).setTextViewColor(textColor);
    }

    /**
     * The name the screens use for setOnScrollListener.
     */
    public void setExtraOnScrollListener(AbsListView.OnScrollListener listener) {
        // Both names share the one field; the list's own listener stays the internal one.
        setOnScrollListener(listener);
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    @Override
    public void setShowLoadingForFirstPage(boolean show) {
        mShowLoadingForFirstPage = show;
    }

    @Override
    public void setAutoLoadMore(boolean autoLoad) {
        mAutoLoadMore = autoLoad;
    }

    /**
     * The view goes under the list's last row; a tap on it asks for the next page too (the way to
     * load more when auto loading is off).
     */
    @Override
    public void setLoadMoreView(View loadMoreView) {
        if (mFooterView != null) {
            // Only one footer at a time: the previous one is removed before the new one is added.
            mListView.removeFooterView(mFooterView);
        }
        mFooterView = loadMoreView;
        // Added as not selectable, so the list's item clicks skip it; taps go to the click
        // listener below.
        mListView.addFooterView(loadMoreView, null, false);
        loadMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes through the same gate as scrolling, so a tap during a load or with
                // nothing more does nothing.
                loadMore();
            }
        });
    }

    @Override
    public void setLoadMoreUIHandler(LoadMoreUIHandler loadMoreUIHandler) {
        mLoadMoreUIHandler = loadMoreUIHandler;
    }

    @Override
    public void setLoadMoreHandler(LoadMoreHandler loadMoreHandler) {
        mLoadMoreHandler = loadMoreHandler;
    }

    @Override
    public void loadMoreError(int errorCode, String errorMessage) {
        // mHasMore and mPageFinished are left as they were, so the next scroll to the end or
        // footer tap can try the same page again.
        mLoading = false;
        if (mLoadMoreUIHandler != null) {
            mLoadMoreUIHandler.onLoadError(this, errorCode, errorMessage);
        }
    }

    @Override
    public void loadMoreFinish(boolean empty, boolean hasMore) {
        mLoading = false;
        // From here on, the first-page flag no longer lets loads through; mHasMore alone decides.
        mPageFinished = true;
        mHasMore = hasMore;
        if (mLoadMoreUIHandler != null) {
            mLoadMoreUIHandler.onLoadFinish(this, empty, hasMore);
        }
    }
}
