/*
 * Shows a titled, horizontally scrolling row of recently played games, with one inflated item view
 * per game. update clears the row and adds a RecentView for each GameData, and each item opens
 * that game's info page when clicked. A touch listener on the scroll view stops an ancestor four
 * levels up from taking over a drag, so horizontal swipes stay inside the row.
 */
package com.ixvalio.gamecenter.homepage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.GameData;
import com.ixvalio.gamecenter.util.ImageUtil;
import com.ixvalio.gamecenter.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 类介绍：最近玩过的游戏
 */
public class HomePageRecentView extends LinearLayout {
	private HorizontalScrollView mScrollView;
	/**
	 * Holds the item views; update replaces its children.
	 */
	private LinearLayout mLayoutContainer;
	private TextView mTitle;

	public HomePageRecentView(Context context) {
		this(context, null, 0);
	}

	public HomePageRecentView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HomePageRecentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(final Context context) {
		LayoutInflater.from(context).inflate(R.layout.layout_recent, this);
		mScrollView = (HorizontalScrollView) findViewById(R.id.scrollview_recent);
		mLayoutContainer = (LinearLayout) findViewById(R.id.layout_recent_container);
		mTitle = (TextView) findViewById(R.id.type_content);
		mTitle.setText("最近玩过");

		// On ACTION_DOWN and ACTION_MOVE the ancestor is asked not to intercept, and on ACTION_UP
		// it is released; ACTION_CANCEL is not handled.
		mScrollView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {  
		        case MotionEvent.ACTION_DOWN:  
		        	HomePageRecentView.this.setParentInterceptTouchEvent(true);
		            break;  
		        case MotionEvent.ACTION_UP:  
		        	HomePageRecentView.this.setParentInterceptTouchEvent(false);  
		            break;  
		        case MotionEvent.ACTION_MOVE:  
		        	HomePageRecentView.this.setParentInterceptTouchEvent(true);
		            break;  
				}
				// Returning false lets the HorizontalScrollView still handle the event and scroll.
				return false;
			}
		});
	}
	
	/**
	 * 父控件是否拦截消息
	 * @param intercept
	 */
	public void setParentInterceptTouchEvent(boolean intercept) {
		// Only the fourth parent is checked for null, so this view must have at least three
		// ancestors when a touch arrives, or the chain throws NullPointerException.
		ViewParent p = getParent().getParent().getParent().getParent();
		if(p != null) {
			p.requestDisallowInterceptTouchEvent(intercept);
		}
	}

	public void update(Context mContext, List<GameData> recentList) {
		// A null or empty list returns before removeAllViews, so the previous items stay on
		// screen.
		if (recentList == null || recentList.size() == 0) {
			return;
		}
		// Clearing first keeps repeated updates from stacking duplicate items.
		mLayoutContainer.removeAllViews();
		for (int i = 0; i < recentList.size(); i++) {
			RecentView recent = new RecentView(getContext());
			recent.update(mContext, recentList.get(i));
			mLayoutContainer.addView(recent);
		}
	}

	/**
	 * One item with an icon and a name; it reads from the GameData passed to update.
	 */
	class RecentView extends LinearLayout {
		ImageView mImg;
		TextView mTextView;

		public RecentView(Context context) {
			super(context);
			init(context);

		}

		private void init(Context context) {
			LayoutInflater.from(context).inflate(
					R.layout.view_recent_recycler_item, this);
			mImg = (ImageView) findViewById(R.id.img_recent);
			mTextView = (TextView) findViewById(R.id.tv_recent);
		}

		public void update(final Context mContext, final GameData gameData) {
			mTextView.setText(gameData.getName());
			// The icon is loaded with the view's own context, while navigation uses the context
			// passed in.
			ImageUtil.load(getContext(), gameData.getGiconUrl(), mImg);
			this.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Opens the info page for this game's id, tagged with the homepage_recent
					// string as its source.
					Util.gotoGameInfo(mContext, gameData.getId(), mContext.getString(R.string.homepage_recent));
				}
			});
		}

	}

	/**
	 * Builds a fixed list of nineteen title strings.
	 */
	private List<String> mockData() {
		List<String> list = new ArrayList<String>();
		list.add("英雄难过棍子关");
		list.add("蜜蜂历险记");
		list.add("女神冲我来");
		list.add("狐狸海盗");
		list.add("是男人就下100层");
		list.add("飞狐外传");
		list.add("雪山飞狐");
		list.add("连城诀");
		list.add("天龙八部");
		list.add("射雕英雄传");
		list.add("白马啸西风");
		list.add("鹿鼎记");
		list.add("笑傲江湖");
		list.add("书剑恩仇录");
		list.add("神雕侠侣");
		list.add("侠客行");
		list.add("倚天屠龙记");
		list.add("碧血剑");
		list.add("鸳鸯刀");
		return list;
	}

}
