/*
 * Shows the games of one category tab and loads them page by page. onCreate reads the "name"
 * extra, requests the current page, and registers a load-more handler that raises currentPage and
 * requests the next page. requestList does the HTTP work on ServerData.executorService and posts
 * one message to mHandler. mHandler turns the "data" array into GameData items, appends them to
 * the adapter, and tells mMoreListViewContainer whether more pages remain. currentPage, hasMore,
 * mAdapter, mMoreListViewContainer and mTipView are inherited and shared by these methods.
 */
package com.ixvalio.gamecenter.classify;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ixvalio.gamecenter.data.GameData;
import com.ixvalio.gamecenter.data.ServerData;
import com.ixvalio.gamecenter.util.NetWorkTypeUtils;
import com.ixvalio.gamecenter.util.Util;
import com.ixvalio.gamecenter.view.loadmore.LoadMoreContainer;
import com.ixvalio.gamecenter.view.loadmore.LoadMoreHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassifyDisplayActivity extends ClassifyDisplayBaseActivity {

	/**
	 * Built when the activity is constructed, so this handler runs on the main looper and can
	 * touch the adapter and views. Every page reply from requestList arrives here.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				if (msg.what == -1) {
					// requestList's own -1 carries the page (Util.HttpRequest's has 0): a failed
					// load-more page is asked again by the next load-more.
					if (msg.arg1 > 1) {
						currentPage = msg.arg1 - 1;
					}
					mMoreListViewContainer.loadMoreError(-1, null);
					if (!NetWorkTypeUtils.isNetAvailable(getApplicationContext())) {
						mTipView.showNoInternet();
					} else {
						mTipView.showErrorTextView();
					}
				} else {
					// Any what other than -1 is taken as success, with JSON text in obj. A
					// JSONException is only printed, so for that reply neither loadMoreFinish nor
					// loadMoreError is called.
					JSONObject jsonData = new JSONObject(
							(String) msg.obj);
					if (jsonData.has("data")) {
						JSONArray data = jsonData.getJSONArray("data");
						List<GameData> gameList = new ArrayList<GameData>();
						for (int i = 0; i < data.length(); i++) {
							Util.setGameData((JSONObject) data.get(i), gameList);
						}
						// An empty page ends paging. For example, page 3 with zero games sets
						// hasMore false and calls loadMoreFinish(true, false). The tip is hidden
						// only when at least one game arrived.
						if(gameList.isEmpty()){
							hasMore = false;
						} else {
							mTipView.hide();
						}
						mAdapter.addAll(gameList);
						mMoreListViewContainer.loadMoreFinish(gameList.isEmpty(),hasMore);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//请求第一页的数据
		final String name = getIntent().getStringExtra("name");
		mMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {
			@Override
			public void onLoadMore(LoadMoreContainer loadMoreContainer) {
				// The page is raised before the request. For example, currentPage goes from 1 to
				// 2, and if page 2 fails, mHandler sets it back to 1.
				currentPage++;
				requestList(currentPage,name,mHandler);
			}
		});

		// The first request uses the initial value of currentPage from the base class.
		requestList(currentPage,name,mHandler);
	}

	/**
	 * Runs on ServerData.executorService and posts one message to handler: what -1 when
	 * Util.HttpRequest returns null, otherwise what 0 with the JSON text in obj.
	 * arg1 is the page asked.
	 */
	public void requestList(final int page, final String name, final Handler handler) {
		ServerData.executorService.submit(new Runnable() {
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("page",String.valueOf(page)));
				params.add(new BasicNameValuePair("gtab",name));
				JSONObject json = Util.HttpRequest(
						"https://www.gamecenter.example/app/game/getgamelistbytabv2",params,handler);
				Message msg = handler.obtainMessage();
				msg.arg1 = page;
				if (json == null) {
					msg.what = -1;
				} else {
					msg.what = 0;
					msg.obj = json.toString();
				}
				handler.sendMessage(msg);
			}
		});
	}
}
