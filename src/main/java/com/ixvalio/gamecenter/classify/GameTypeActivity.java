/*
 * Lists the games of one type taken from the "type" extra, which TypeItem supplies. onCreate sets
 * the GameListView title and item action to that type, then calls requestTypeGameList. That method
 * queries "gtype" on ServerData.executorService, builds a GameData list with Util.setGameData, and
 * posts the list as the obj of what 0. The handler passes the list to initAdapter and hides the
 * mask and the tip text. The list view's back button finishes the activity, and resume and pause
 * are reported to MobclickAgent.
 */
package com.ixvalio.gamecenter.classify;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.GameData;
import com.ixvalio.gamecenter.data.ServerData;
import com.ixvalio.gamecenter.util.Util;
import com.ixvalio.gamecenter.view.gamelist.GameListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class GameTypeActivity extends Activity {
	private View backButton;
	private String type;
	private GameListView typeList;
	private View mask;
	private TextView text;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_gametype);
		type = getIntent().getStringExtra("type");
		text = (TextView)findViewById(R.id.game_type_tip);
		mask = findViewById(R.id.mask);
		typeList = (GameListView) findViewById(R.id.type_list);
		typeList.setTitle(type);
		typeList.setItemAction(type);
		// The worker puts the built List<GameData> in obj, not JSON text, so the handler casts it
		// directly. The handler is created on the main thread, so its view changes happen there.
		requestTypeGameList(type, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 0){
					@SuppressWarnings("unchecked")
					List<GameData> gameList = (List<GameData>) msg.obj;
					typeList.initAdapter(gameList);
					mask.setVisibility(View.GONE);
					text.setVisibility(View.GONE);
				}
				// -1 means the server returned an empty data array, no data array, or nothing. The
				// list and mask are hidden, and the tip text stays visible.
				if(msg.what == -1){
					mask.setVisibility(View.GONE);
					typeList.setVisibility(View.GONE);
				}
			}
		});
		backButton = typeList.getBackButton();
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

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * A null response or a missing "data" key throws inside the try. Either ends in one what -1,
	 * which hides the mask and the list and leaves the tip shown.
	 */
	private void requestTypeGameList(final String type, final Handler handler) {
		ServerData.executorService.submit(new Runnable() {
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				BasicNameValuePair param1 = new BasicNameValuePair("gtype", type);
				params.add(param1);
				JSONObject json = Util.HttpRequest("https://www.gamecenter.example/app/game/getgamelistv2", params, handler);
				// Inside run, this local list shadows the typeList view field.
				List<GameData> typeList = new ArrayList<GameData>();
				try {
					JSONArray datas = json.getJSONArray("data");
					// An empty data array sends what -1 and returns before any parsing.
					if(datas.length() < 1){
						Message msg = Message.obtain();
						msg.what = -1;
						handler.sendMessage(msg);
						return;
					}
					// Each element is passed to Util.setGameData together with the list, and that
					// list is what gets posted. A JSONException on any element goes to the catch
					// block instead.
					for (int j = 0; j < datas.length(); j++) {
						JSONObject typeData = datas.getJSONObject(j);
						Util.setGameData(typeData, typeList);
					}
					Message msg = Message.obtain();
					msg.what = 0;
					msg.obj = typeList;
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					// A null json: Util.HttpRequest has sent what -1 already.
					if (json != null) {
						Message msg = Message.obtain();
						msg.what = -1;
						handler.sendMessage(msg);
					}
				}
			}
		});
	}
}
