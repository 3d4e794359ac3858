/*
 * Footer callbacks for each load-more stage: waiting, loading, finished with empty and has-more
 * flags, and failed with a code and message.
 */
package com.ixvalio.gamecenter.view.loadmore;

public interface LoadMoreUIHandler {

    public void onLoading(final LoadMoreContainer container);

    public void onLoadFinish(final LoadMoreContainer container, final boolean empty, final boolean hasMore);

    public void onWaitToLoadMore(final LoadMoreContainer container);

    public void onLoadError(final LoadMoreContainer container, final int errorCode, final String errorMessage);
}
