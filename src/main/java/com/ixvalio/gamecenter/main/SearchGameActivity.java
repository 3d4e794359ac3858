/*
 * Shows the games that match a search keyword passed in the launching intent. onCreate sets up the
 * title bar and the list, then hands the user id and keyword to requestSearchGameList. That method
 * runs the HTTP query on the shared executor and posts the outcome back to an anonymous Handler
 * created on the main thread. Message code 0 carries the parsed list and hides the tip view and
 * hint so the list fills the screen. Code -1 means an empty result and hides the list instead.
 */
package com.ixvalio.gamecenter.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.GameData;
import com.ixvalio.gamecenter.data.ServerData;
import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.ixvalio.gamecenter.util.Util;
import com.ixvalio.gamecenter.view.TipView;
import com.ixvalio.gamecenter.view.gamelist.GameListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class SearchGameActivity extends BadoBaseActivity {

	private String keyword;
	private TextView searchTip;
	private GameListView searchList;
	private TipView mTipView;

	private TextView mTvTitle;
	private ImageView mImgBack;
	
	private View backButton; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search_game);
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mImgBack = (ImageView) findViewById(R.id.img_back);
		mTvTitle.setText("搜索结果");
		mImgBack.setOnClickListener(new ImageView.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The keyword comes from the "keyword" extra and serves both as the list title and as the
		// query parameter.
		keyword = getIntent().getStringExtra("keyword");
		searchTip = (TextView) findViewById(R.id.search_tip);
		mTipView = (TipView) findViewById(R.id.mask);
		searchList = (GameListView) findViewById(R.id.search_list);
		
		searchList.setTitle("搜索: \"" + keyword + "\"");
		searchList.setItemAction("搜索");
		mTipView.setEmptyText(this.getString(R.string.empty_tip_search_game));
		requestSearchGameList(PreferencesUtil.getInstance().getUID(), keyword,
				new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (msg.what == 0) {
							List<GameData> gameList = (List<GameData>) msg.obj;
							mTipView.setVisibility(View.GONE);
							searchTip.setVisibility(View.GONE);
							searchList.initAdapter(gameList);
						}
						// On -1 both the tip view and the list are hidden; only searchTip keeps
						// whatever visibility the layout gave it.
						if(msg.what == -1){
							mTipView.setVisibility(View.GONE);
							searchList.setVisibility(View.GONE);
						}
					}
				});
		backButton = searchList.getBackButton();
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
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

	private void requestSearchGameList(final int uid, final String keyword,
			final Handler handler) {
		// Util.HttpRequest returns its JSON synchronously, so the request runs on the executor
		// thread, and results reach the views only through handler.
		ServerData.executorService.submit(new Runnable() {
			@Override
			public void run() {
				
				// 网络请求
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				BasicNameValuePair param1 = new BasicNameValuePair("uid",
						String.valueOf(uid));
				BasicNameValuePair param2 = new BasicNameValuePair("keyword",
						keyword);
				paramList.add(param1);
				paramList.add(param2);
				// 结果请求
				JSONObject json = Util.HttpRequest(
						"https://www.playhub.example/app/game/searchgame",
						paramList, handler);
				List<GameData> searchList = new ArrayList<GameData>();
				try {
					JSONArray datas = json.getJSONArray("data");
					// An empty "data" array sends code -1. A non-empty array is handed element by
					// element to Util.setGameData together with searchList, so three entries lead
					// to a single code-0 message carrying that list.
					if (datas.length() < 1) {
						Message msg = Message.obtain();
						msg.what = -1;
				    	handler.sendMessage(msg);
					} else {
						for (int j = 0; j < datas.length(); j++) {
							JSONObject searchData = datas.getJSONObject(j);
							Util.setGameData(searchData, searchList);
						}
						Message msg = Message.obtain();
						msg.what = 0;
						msg.obj = searchList;
				    	handler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
