/*
 * ExpandableListView subclass that only passes each of the three standard constructors through and
 * adds no behavior of its own.
 */
package com.ixvalio.gamecenter.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class BadoListView extends ExpandableListView
{
	
	public BadoListView(Context context)
	{
		super(context);
	}

	public BadoListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public BadoListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
}
