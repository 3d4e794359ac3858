/*
 * Shows the games listed under one guide tab, whose name comes in as the "advice" intent extra.
 * onCreate inflates the layout, gives the tab name to the list view, and submits a background
 * request. The worker parses the reply and posts the game list to a Handler created on the UI
 * thread, which fills the adapter and sets the title. The list view also supplies the back button
 * that closes the screen, and resume and pause are reported to the analytics agent.
 */
package com.ixvalio.gamecenter.homepage;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;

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

/**
 * 手游指南
 */
public class GameAdviceActivity extends Activity{

    /**
     * Action列表
     */
    private GameListView adviceList;

    private View backButton;

    private String advice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_game_advice);
        // getStringExtra returns null when the extra is absent, and that null is passed on
        // unchanged to the list view and the request.
        advice=getIntent().getStringExtra("advice");
        adviceList = (GameListView) findViewById(R.id.advice_list);
        adviceList.setItemAction(advice);
        // A Handler built with no Looper argument binds to the thread running onCreate, so
        // handleMessage updates the views on the UI thread.
        requestAdviceGameList(advice, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only what 0 is handled. When parsing fails the worker posts nothing, so the list
                // stays unfilled.
                if (msg.what == 0) {
                    List<GameData> gameList = (List<GameData>) msg.obj;
                    adviceList.initAdapter(gameList);
                    adviceList.setTitle(advice);
                }
            }
        });
        // The back button belongs to the list view, so it can only be fetched after findViewById
        // has returned that view.
        backButton = adviceList.getBackButton();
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
    /**
     * 从服务器获取对应指南的游戏信息
     */
    private void requestAdviceGameList(final String advice, final Handler handler) {

        // The network call and parsing run on the shared executor so the UI thread is not blocked.
        ServerData.executorService.submit(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> paramList = new ArrayList<NameValuePair>();

                // The tab name is sent as the "gtab" form parameter.
                BasicNameValuePair param1 = new BasicNameValuePair("gtab", advice);
                paramList.add(param1);

                JSONObject json = Util.HttpRequest("https://www.app-server.example/app/game/getgamelistbytab", paramList, handler);

                List<GameData> typeList = new ArrayList<GameData>();
                try {
                    // If the reply has no "data" array or cannot be read, the exception is caught
                    // and logged and no message is posted.
                    JSONArray datas = json.getJSONArray("data");
                    for (int j = 0; j < datas.length(); j++) {
                        JSONObject typeData = datas.getJSONObject(j);
                        // typeList is passed along for every entry, and it is the list that is
                        // posted to the UI below.
                        Util.setGameData(typeData, typeList);
                    }
                    // Message.obtain takes a message from the shared pool instead of allocating a
                    // new one.
                    Message msg = Message.obtain();
                    msg.what = 0;
                    msg.obj = typeList;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
