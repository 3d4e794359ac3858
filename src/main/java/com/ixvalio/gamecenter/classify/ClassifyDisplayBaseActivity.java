/*
 * A template for game list screens that subclasses fill. onCreate finds the title, tip view and
 * load-more container, shows loading, and attaches a GameAdapter that subclasses feed through
 * addAll. The source string, first taken from the extra name, is passed to every row and to
 * Util.gotoGameInfo when a row is tapped. hasMore and currentPage are paging state for subclasses,
 * starting at page 1.
 */
package com.ixvalio.gamecenter.classify;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.GameData;
import com.ixvalio.gamecenter.util.Util;
import com.ixvalio.gamecenter.view.TipView;
import com.ixvalio.gamecenter.view.gamelist.GameListItem;
import com.ixvalio.gamecenter.view.loadmore.LoadMoreListViewContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * 游戏列表界面的模板：标题栏、可加载更多的游戏列表和提示。
 * extra "name"（分类名）默认作为标题和来源
 */
public abstract class ClassifyDisplayBaseActivity extends Activity {

	protected TipView mTipView;
	protected GameAdapter mAdapter;
	protected LoadMoreListViewContainer mMoreListViewContainer;
	protected boolean hasMore = true;
	protected int currentPage = 1;

	private TextView mTvTitle;
	private String where;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_classify_display);
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mTipView = (TipView) findViewById(R.id.tipview);
		mMoreListViewContainer = (LoadMoreListViewContainer) findViewById(R.id.load_more_list_view_container);
		ListView listView = (ListView) findViewById(R.id.listview);
		findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		where = getIntent().getStringExtra("name");
		mTvTitle.setText(where);
		// Nothing in this class hides the loading tip again.
		mTipView.showLoading();

		mAdapter = new GameAdapter();
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The cast holds because getView only returns GameListItems; a header or footer
				// added to this list would not be one.
				GameData data = ((GameListItem) view).getData();
				Util.gotoGameInfo(ClassifyDisplayBaseActivity.this, data.getId(), where);
			}
		});
	}

	/**
	 * 进入游戏详情和开始游戏时上报的来源
	 */
	protected void setWhere(String where) {
		// Taps use the new value at once, while rows already bound keep the old one until they are
		// bound again.
		this.where = where;
	}

	protected void setActivityTitle(String title) {
		mTvTitle.setText(title);
	}

	protected class GameAdapter extends BaseAdapter {
		private List<GameData> list = new ArrayList<GameData>();

		/**
		 * Appends one batch of games; an empty batch still triggers a redraw.
		 */
		public void addAll(List<GameData> gameList) {
			list.addAll(gameList);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only a null convertView is replaced, since recycled views come from this adapter and
			// so are GameListItems.
			if (convertView == null) {
				convertView = new GameListItem(ClassifyDisplayBaseActivity.this);
			}
			((GameListItem) convertView).updateData(list.get(position), where);
			return convertView;
		}
	}
}
