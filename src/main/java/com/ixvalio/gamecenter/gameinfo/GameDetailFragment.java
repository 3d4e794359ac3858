/*
 * A tab page of the game info screen that lists a game's screenshots and play guide in a ListView
 * between two placeholder views. Through ScrollTabHolderFragment, scroll events go to
 * mScrollTabHolder together with this page's position, while adjustScroll and addEmptyHeader let
 * the holder line pages up under a shared header. Data can arrive before the view exists, so
 * lazyLoad caches it until onActivityCreated marks the page ready and replays it.
 * GameDetailAdapter shows exactly two rows once data is set: a row of up to three screenshots that
 * open ImageActivity, and the guide text.
 */
package com.ixvalio.gamecenter.gameinfo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.GameData;
import com.ixvalio.gamecenter.util.ImageUtil;
import com.ixvalio.gamecenter.view.scrollview.ScrollTabHolderFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;

public class GameDetailFragment extends ScrollTabHolderFragment implements
		AbsListView.OnScrollListener {

	/**
	 * Most screenshots shown; getView reads this many children of image_gallery, so that layout
	 * must hold at least three ImageViews.
	 */
	private static final int screenNum=3;
	private Context mContext;
	private ListView mListView;
	private boolean isInit = false;
	/**
	 * Set together with cacheData when data arrives before onActivityCreated.
	 */
	private boolean isShouldInvokeLazy = false;
	private GameData cacheData;
	private int pagePosition;

	private View header;
	private View tailer;

	GameDetailAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mContext = getActivity();
		View v = inflater.inflate(R.layout.fragment_game_detail, container, false);
		mListView = (ListView) v.findViewById(R.id.game_detail_list);
		mAdapter = new GameDetailAdapter(null);
		mListView.setDivider(null);
		// Header and footer use the same placeholder layout, and addEmptyHeader gives both the
		// same height.
		header = inflater.inflate(R.layout.view_header_placeholder, mListView, false);
		tailer = inflater.inflate(R.layout.view_header_placeholder, mListView, false);
		mListView.addHeaderView(header);
		mListView.addFooterView(tailer);
		mListView.setAdapter(mAdapter);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The fragment must be created with an arguments bundle carrying "position"; onScroll
		// reports this value.
		pagePosition = getArguments().getInt("position");

		mListView.setOnScrollListener(this);

		// isInit is set before the replay, so lazyLoad now goes straight to update instead of
		// caching again.
		isInit = true;
		if (isShouldInvokeLazy) {
			lazyLoad(cacheData);
			isShouldInvokeLazy = false;
		}
	}

	private void lazyLoad(final GameData d) {
		// Before init only the latest data is kept; earlier cached data is overwritten.
		if (!isInit)
			{
			cacheData = d;
			isShouldInvokeLazy = true;
			}
        else
			{
			update(d);
			}
	}

	public void addEmptyHeader(int height) {
		header.getLayoutParams().height = height;
		header.requestLayout();
		tailer.getLayoutParams().height = height;
		tailer.requestLayout();
	}

	public void update(final GameData d) {
		if (!isInit) lazyLoad(d); // before its list exists: kept for onActivityCreated
		// Runs even when not yet initialised: if onCreateView has built mAdapter, the adapter is
		// filled now as well; if not, mAdapter is null and only the cached copy applies.
		if (d != null && mAdapter != null) {
			mAdapter.updateData(d);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Scroll events are dropped until a holder is attached.
		if (mScrollTabHolder != null)
			mScrollTabHolder.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount, pagePosition);
	}

	@Override
	public void adjustScroll(int scrollHeight) {
		// With height 0 and the list already past the header, the position is kept. Otherwise row
		// 1, the first row after the header, is placed scrollHeight pixels from the top; 120 puts
		// it 120 px down.
		if (scrollHeight == 0 && mListView.getFirstVisiblePosition() >= 1) {
			return;
		}

		mListView.setSelectionFromTop(1, scrollHeight);
	}

	class ImageHolder {
		LinearLayout mLayoutHorizontal;
	};

	class TextHolder {
		TextView title;
		TextView content;
	}

	class GameDetailAdapter extends BaseAdapter {

		private static final int TYPE_PIC = 0;
		private static final int TYPE_GUIDE = 1;
		private static final int TYPE_NUM = 2;
		private GameData data;

		public GameDetailAdapter(GameData d) {
			data = d;
		}

		public void updateData(GameData d) {
			data = d;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// TYPE_NUM doubles as the row count: two rows when data is set, none otherwise.
			return data == null ? 0 : TYPE_NUM;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public int getItemViewType(int position) {
			// Position 0 is the picture row; every other position is a guide row.
			int type = TYPE_GUIDE;
			switch (position) {
			case 0:
				type = TYPE_PIC;
				break;
			case 1:
				type = TYPE_GUIDE;
				break;
			}
			return type;
		}

		@Override
		public int getViewTypeCount() {
			return TYPE_NUM;
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final int type = getItemViewType(position);
			ImageHolder imageHolder = null;
			TextHolder guideHolder = null;
			// Views are inflated per type with their holder stored in the tag. getViewTypeCount
			// returns 2, so a recycled view always matches its row's type and the tag cast holds.
			if (convertView == null) {
				switch (type) {
				case TYPE_PIC:
					convertView = LayoutInflater
							.from(mContext)
							.inflate(R.layout.view_gameinfo_image_content,parent,false);
					imageHolder = new ImageHolder();
					imageHolder.mLayoutHorizontal = (LinearLayout) convertView
							.findViewById(R.id.image_gallery);
					convertView.setTag(imageHolder);
					break;
				case TYPE_GUIDE:
					convertView = LayoutInflater.from(mContext).inflate(R.layout.view_gameinfo_text_content,parent,false);
					guideHolder = new TextHolder();
					guideHolder.title = (TextView) convertView.findViewById(R.id.text_title);
					guideHolder.content = (TextView) convertView.findViewById(R.id.gameinfo_content_text);
					convertView.setTag(guideHolder);
					break;
				default:
					break;
				}
			} else {
				switch (type) {
				case TYPE_PIC:
					imageHolder = (ImageHolder) convertView.getTag();
					break;
				case TYPE_GUIDE:
					guideHolder = (TextHolder) convertView.getTag();
					break;
				default:
					break;
				}
			}
			switch (type) {
				case TYPE_PIC:
					int len = data.getScreenShots().size();
					int i = 0;
					// Fills the first min(len, 3) children. Two screenshots show children 0 and 1
					// and hide child 2; five show only the first three. A click opens
					// ImageActivity with the tapped url, the full list and its index.
					for (; i < len && i < screenNum; i++) {

						final int index=i;
						final String url = data.getScreenShots().get(i);
						ImageView me = (ImageView) imageHolder.mLayoutHorizontal
								.getChildAt(i);
						ImageLoader.getInstance().displayImage(url, me, ImageUtil.options);
						me.setVisibility(View.VISIBLE);
						me.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Activity activity = getActivity();
								Intent intent = new Intent();
								intent.putExtra("url", url);
								// The list returned by getScreenShots is cast to Serializable, so
								// it must be a serializable list type.
								intent.putExtra("urls",	(Serializable) data.getScreenShots());
								intent.putExtra("url_index", index);
								intent.setClass(activity, ImageActivity.class);
								activity.startActivity(intent);
							}
						});
					}
					// Hides the unused slots, including ones that a recycled view showed for an
					// earlier game with more screenshots.
					for (; i < screenNum; i++) {
						ImageView me = (ImageView) imageHolder.mLayoutHorizontal
								.getChildAt(i);
						me.setVisibility(View.GONE);
					}
					break;
				case TYPE_GUIDE:
					guideHolder.title.setText("玩法指南：");
					guideHolder.content.setText(data.getGuide());
					break;
				default:
					break;
				}
			return convertView;

		}
	}
}
