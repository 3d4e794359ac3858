/*
 * Callback asked to fetch the next page for the given container.
 */
package com.ixvalio.gamecenter.view.loadmore;

public interface LoadMoreHandler {

	public void onLoadMore(LoadMoreContainer loadMoreContainer);
}
