/*
 * Contract for receiving a scroll height to adjust to and list scroll events tagged with a page
 * position.
 */
package com.ixvalio.gamecenter.view.scrollview;

import android.widget.AbsListView;

public interface ScrollTabHolder {
	
	public void adjustScroll(int scrollHeight);
	
	public void onScroll(AbsListView view,
			int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition);

}
