package com.ixvalio.gamecenter.social;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.GameData;
import com.ixvalio.gamecenter.util.Util;
import com.ixvalio.gamecenter.view.ShareView;

/**
 * 游戏中的分享界面，分享面板是ShareView。extras: screen（2为横屏）、gameData、uid、gameScore
 */
public class SocialShareActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		if (intent.getIntExtra("screen", 1) == 2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setContentView(R.layout.activity_social_share_landscape);
		} else {
			setContentView(R.layout.activity_social_share);
		}
		GameData gameData = (GameData) intent.getSerializableExtra("gameData");
		int score = intent.getIntExtra("gameScore", 0);

		ShareView shareView = new ShareView(this, null);
		shareView.mGid = gameData.getId();
		shareView.uid = intent.getIntExtra("uid", 0);
		shareView.mScore = score;
		shareView.realScore = Util.getRealScore(score, gameData.getDivider());

		ViewGroup shareBack = (ViewGroup) findViewById(R.id.share_back);
		shareBack.addView(shareView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// 面板隐藏后点击空白处关闭界面
		shareBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		shareView.show();
	}
}
