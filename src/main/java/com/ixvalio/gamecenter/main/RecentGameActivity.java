package com.ixvalio.gamecenter.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;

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

/**
 * 最近玩过的游戏
 */
public class RecentGameActivity extends BadoBaseActivity {

	private GameListView recentList;
	private TipView mTipView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_recent_game);
		recentList = (GameListView) findViewById(R.id.recent_list);
		mTipView = (TipView) findViewById(R.id.recent_tip);
		recentList.setTitle(getString(R.string.title_activity_recent_game));
		recentList.setItemAction(getString(R.string.homepage_recent));
		recentList.getBackButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTipView.showLoading();
		requestRecentGameList(PreferencesUtil.getInstance().getUID(), new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					@SuppressWarnings("unchecked")
					List<GameData> gameList = (List<GameData>) msg.obj;
					if (gameList.isEmpty()) {
						mTipView.showEmptyTextView();
					} else {
						mTipView.setVisibility(View.GONE);
						recentList.initAdapter(gameList);
					}
				} else {
					mTipView.setTipText(getString(R.string.recent_failed_tip));
					mTipView.showErrorTextView();
				}
			}
		});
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
	 * what 0: obj为游戏列表；what -1: 请求失败
	 */
	private void requestRecentGameList(final int uid, final Handler handler) {
		ServerData.executorService.submit(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				paramList.add(new BasicNameValuePair("uid", String.valueOf(uid)));
				paramList.add(new BasicNameValuePair("token", PreferencesUtil.getInstance().getToken()));
				JSONObject json = Util.HttpRequest(ServerData.HOST_GET_RECENT_GAME_URL, paramList, handler);
				if (json == null) {
					return;
				}
				List<GameData> gameList = new ArrayList<GameData>();
				Message msg = Message.obtain();
				msg.what = -1;
				try {
					JSONArray datas = json.getJSONArray("data");
					for (int j = 0; j < datas.length(); j++) {
						Util.setGameData(datas.getJSONObject(j), gameList);
					}
					msg.what = 0;
					msg.obj = gameList;
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		});
	}
}
