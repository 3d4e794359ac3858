package com.ixvalio.gamecenter.game;

import android.app.Activity;
import android.view.View;

/**
 * 游戏界面
 */
public abstract class GameBaseActivity extends Activity implements View.OnTouchListener {

}
