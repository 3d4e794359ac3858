/*
 * Extends the sticky-list-headers library adapter and redeclares its two header methods: a header
 * view for each position and an id that groups positions.
 */
package com.ixvalio.gamecenter.view.stickylist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;


public interface StickyListHeadersAdapter extends se.emilsjolander.stickylistheaders.StickyListHeadersAdapter {

	public View getHeaderView(int position, View convertView, ViewGroup parent);

	public long getHeaderId(int position);

}
