package com.ixvalio.gamecenter.view.scrollview;

import android.widget.AbsListView;

public interface ScrollTabHolder {
	
	public void adjustScroll(int paramInt);
	
	public void onScroll(AbsListView paramAbsListView,
			int paramInt1, int paramInt2, int paramInt3, int paramInt4);

}
