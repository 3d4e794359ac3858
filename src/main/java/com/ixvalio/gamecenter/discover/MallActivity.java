/*
 * Shows the store's goods in a grid and opens a detail screen for the item that is tapped.
 * onCreate sets up the views, attaches an adapter over an empty list and asks requestgoodList for
 * page 1 on the shared executor. The response JSON comes back as a string through a Handler, is
 * parsed with Gson into GoodsListData, and its entries are appended to the adapter. Each cell's
 * click starts GoodsDetailActivity with the good's id, and onResume and onPause report the session
 * to MobclickAgent.
 */
package com.ixvalio.gamecenter.discover;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.CommonDeserializer;
import com.ixvalio.gamecenter.data.GoodsListData;
import com.ixvalio.gamecenter.data.ServerData;
import com.ixvalio.gamecenter.util.ImageUtil;
import com.ixvalio.gamecenter.util.Util;
import com.ixvalio.gamecenter.view.TipView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MallActivity extends Activity {

	private TextView mTitle;
	private ImageView mBack;
	private TipView mTipView;
	private GridView mGoodList;
	private goodListAdapter adapter;
	private MallActivity mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mall);
		initViews();
		initAction();
		// Item click listeners use mContext, and it is set before the request starts, so it is in
		// place by the time any cell can be tapped.
		mContext = this;
		// The grid starts empty, and addAll later appends to this same list object, which the
		// adapter keeps.
		List<GoodsListData.GoodListEntity> list = new ArrayList<GoodsListData.GoodListEntity>();
		adapter = new goodListAdapter(MallActivity.this, list);
		mGoodList.setAdapter(adapter);
		// Only the first page is ever requested here.
		requestgoodList(1, new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// A null or empty payload shows the error view; otherwise the string holds the
				// full response JSON.
				if (msg.obj == null || msg.obj.equals("")) {
					mTipView.showErrorTextView();
				} else {
					Gson gson = new GsonBuilder()
							.registerTypeAdapter(GoodsListData.class,
									new CommonDeserializer<GoodsListData>())
							.create();
					GoodsListData data = gson.fromJson(String.valueOf(msg.obj),
							GoodsListData.class);
					if (data != null) {
						mTipView.setVisibility(View.GONE);
						// The new goods are appended, not swapped in, and the adapter then
						// refreshes the grid.
						adapter.addAll(data.getGoodList());
					} else {
						mTipView.showErrorTextView();
					}
				}
			}

		});
	}

	private void initViews() {
		mGoodList = (GridView) findViewById(R.id.good_grid);
		mTitle = (TextView) findViewById(R.id.tv_title);
		mBack = (ImageView) findViewById(R.id.img_back);
		mTipView = (TipView) findViewById(R.id.loading);

	}

	private void initAction() {
		mTitle.setText(getString(R.string.mall));
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}

		});
	}

	private void requestgoodList(final int page, final Handler handler) {
		ServerData.executorService.submit(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				NameValuePair pair = new BasicNameValuePair("page",
						String.valueOf(page));
				paramList.add(pair);
				String url = "https://www.gamecenter.example/app/store/getgoodslist";
				JSONObject json = Util.HttpRequest(url, paramList, handler);
				Message msg = Message.obtain();
				// The JSON is turned back into a string, so the UI-thread handler parses it again
				// with Gson.
				msg.obj = json.toString();
				handler.sendMessage(msg);
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Holds one inflated cell's child views so that recycled cells skip the findViewById lookups.
	 */
	class goodHolder {
		View good;
		ImageView goodPic;
		TextView price;
		TextView goodName;
	}

	class goodListAdapter extends BaseAdapter {

		List<GoodsListData.GoodListEntity> list;
		Context context;

		public goodListAdapter(Context context,
				List<GoodsListData.GoodListEntity> list) {
			this.context = context;
			this.list = list;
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
			goodHolder viewHolder;
			final GoodsListData.GoodListEntity data = list.get(position);
			// A new layout is inflated only when there is no recycled view; otherwise the holder
			// stored in the tag is reused.
			if (convertView == null) {
				viewHolder = new goodHolder();
				convertView = LayoutInflater.from(getApplicationContext()).inflate(
						R.layout.view_good_item, null);
				viewHolder.good = convertView.findViewById(R.id.good_area);
				viewHolder.goodPic = (ImageView) convertView.findViewById(R.id.good_pic);
				viewHolder.goodName = (TextView) convertView.findViewById(R.id.goods_name);
				viewHolder.price = (TextView) convertView.findViewById(R.id.goods_price);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (goodHolder) convertView.getTag();
			}
			ImageUtil.displayImage(data.getImage(), viewHolder.goodPic);
			viewHolder.goodName.setText(data.getName());
			// The price is put into the goodPrice format string resource.
			viewHolder.price.setText(String.format(getString(R.string.goodPrice), data.getPrice()));
			// The listener is set again on every bind, so a recycled cell opens the item now shown
			// in it, not the one it first held.
			viewHolder.good.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(mContext, GoodsDetailActivity.class);
					// The id goes to GoodsDetailActivity as an Integer extra under the key
					// "goodId".
					intent.putExtra("goodId", Integer.valueOf(data.getGoodId()));
					mContext.startActivity(intent);
				}
			});

			return convertView;
		}

		/**
		 * Appends to the list the adapter holds, then notifies the grid so it redraws with the new
		 * count.
		 */
		public void addAll(List<GoodsListData.GoodListEntity> list) {
			this.list.addAll(list);
			notifyDataSetChanged();
		}

		public void clear(List<GoodsListData.GoodListEntity> list) {
			this.list.clear();
		}
	}

}
