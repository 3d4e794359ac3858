/*
 * Contract for a list that loads further pages: callers register a LoadMoreHandler that fetches
 * the data and a view or UI handler for the footer, then report each load's outcome through
 * loadMoreFinish or loadMoreError.
 */
package com.ixvalio.gamecenter.view.loadmore;

import android.view.View;
import android.widget.AbsListView;

public interface LoadMoreContainer {
	public void setShowLoadingForFirstPage(boolean show);
	public void setOnScrollListener(AbsListView.OnScrollListener listener);
    public void setAutoLoadMore(boolean autoLoad);
    public void setLoadMoreView(View loadMoreView);
    public void setLoadMoreUIHandler(LoadMoreUIHandler loadMoreUIHandler);
    public void setLoadMoreHandler(LoadMoreHandler loadMoreHandler);
    public void loadMoreError(int errorCode, String errorMessage);
    public void loadMoreFinish(boolean empty, boolean hasMore);
}
