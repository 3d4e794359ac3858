/*
 * Screen for starting a challenge: the user picks a game from a horizontal list, sets a coin
 * reward and types a declaration. onCreateAfter binds views and listeners, then runs
 * LoadRecentGame. That task posts uid, token and tutorial flag to the game-list endpoint. It fills
 * recentList and replaces the forbidden flag, busy message, coin balance, default words and
 * tutorial flag with server values. The start button checks these in turn, builds a ChallengeData
 * for the selected game, hands it to Util.startGame and finishes. A guide window is positioned
 * after first layout and shown once a successful load reports the tutorial flag.
 */
package com.ixvalio.gamecenter.challenge;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.app.BadoApplication;
import com.ixvalio.gamecenter.data.ChallengeData;
import com.ixvalio.gamecenter.data.DataManager;
import com.ixvalio.gamecenter.data.GameData;
import com.ixvalio.gamecenter.data.ServerData;
import com.ixvalio.gamecenter.main.BaseActivity;
import com.ixvalio.gamecenter.util.BadoUtil;
import com.ixvalio.gamecenter.util.DensityUtil;
import com.ixvalio.gamecenter.util.ImageUtil;
import com.ixvalio.gamecenter.util.NetWorkTypeUtils;
import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.ixvalio.gamecenter.util.Util;
import com.ixvalio.gamecenter.view.RippleLayout;
import com.ixvalio.gamecenter.view.TipView;
import com.ixvalio.gamecenter.view.game.HorizontalGameView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 挑战发送固定Activity
 */
public class ChallengeSendActivity extends BaseActivity {
    private RippleLayout mRippleLayout;
    private LinearLayout mLayoutFirstSend;
    private LinearLayout mLayoutRewardAdd;
    private LinearLayout mLayoutReward;

    private HorizontalGameView mHorizontalGame;
    private TextView mTvGoldAmount;
    private ImageView mImgGoldReset;
    private ImageView mImgGoldAdd10;
    private ImageView mImgGoldAdd100;
    private EditText mEtDeclaration;
    private TipView mTipView;

    private AlertDialog mDialog;

    private PkSendGuideWindow mPkSendGuideWindow;
    /**
     * Shown as the starting reward. currentGoldAmount starts here even though totalCoins stays 0
     * until the load succeeds.
     */
    private static final int DEFAULT_GOLD_AMOUNT = 10;
    private static final int RESET_GOLD_AMOUNT = 0;
    private int currentGoldAmount = DEFAULT_GOLD_AMOUNT;
    /**
     * Coin balance from the server's "coins" field. While it is still 0, every add is rejected by
     * verifyAmount.
     */
    private int totalCoins = RESET_GOLD_AMOUNT;
    private ImageView mTvStart;
    /**
     * Null until the first response arrives. It is indexed by mHorizontalGame.lastChickedIndex
     * when starting.
     */
    private List<GameData> recentList;
    /**
     * Used when the declaration box is empty; the server's "defaultWords" replaces it.
     */
    private String defaultWords = "无敌的寂寞~~快来挑战我";
    /**
     * Set from the server's "forbidden" field; 1 blocks starting and shows mWords in a dialog.
     */
    private int mForbidden = 0;
    private String mWords = "服务器繁忙中~~~~";

    @Override
    protected View setActivityContentView() {
        return inflaterViewByResId(R.layout.view_challenge_send);
    }

    @Override
    protected void onCreateAfter() {
        setTitle("发起挑战");
        setTitleLayoutBackgroundColor(getResources().getColor(R.color.white_alpha_20));
        ImageUtil.loadSyncBackground(R.drawable.challenge_bg, mLayoutRoot);
        initViews();
        initListeners();
        mTipView.setWhiteProgress();
        mTipView.setBackgroundColor(0xff030642);
        mTipView.setTextColor(getResources().getColor(R.color.white));
        mTvGoldAmount.setText(String.format("%d巴朵币", DEFAULT_GOLD_AMOUNT));
        // FALSE leaves out the needRandom parameter on the first load; the exchange button reloads
        // with TRUE.
        new LoadRecentGame().execute(new Boolean[] {Boolean.FALSE});
    }

    private void initViews() {
        mRippleLayout = (RippleLayout) findContentViewById(R.id.ripplelayout);
        mLayoutFirstSend = (LinearLayout) findContentViewById(R.id.layout_first_send_challenge);
        mLayoutReward = (LinearLayout) findContentViewById(R.id.layout_reward);
        mLayoutRewardAdd = (LinearLayout) findContentViewById(R.id.layout_reward_add);
        mHorizontalGame = (HorizontalGameView) findContentViewById(R.id.challenge_game_list);
        mTvGoldAmount = (TextView) findContentViewById(R.id.tv_challenge_send_gold_amount);
        mImgGoldReset = (ImageView) findContentViewById(R.id.img_challenge_send_reset);
        mImgGoldAdd10 = (ImageView) findContentViewById(R.id.img_challenge_send_add10);
        mImgGoldAdd100 = (ImageView) findContentViewById(R.id.img_challenge_send_add100);
        mEtDeclaration = (EditText) findContentViewById(R.id.et_challenge_send_declaration);
        mTipView = (TipView) findContentViewById(R.id.challenge_loading);
        mTvStart = (ImageView) findContentViewById(R.id.challenge_start);
        // The message given here is only initial; the start handler sets it again before showing,
        // because the load may replace mWords.
        mDialog = new AlertDialog.Builder(ChallengeSendActivity.this).setTitle("提示").setMessage(mWords)
                    .setNegativeButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
        mPkSendGuideWindow = new PkSendGuideWindow(this);
        // The guide's start action goes through the real start button, so it passes the same
        // checks.
        mPkSendGuideWindow.setPkListener(new PkSendGuideWindow.PkGuideListener() {
            @Override
            public void startPk() {
                mTvStart.performClick();
            }
        });
        // Screen positions are only valid after layout. Removing the listener on its first call
        // makes this measurement run once.
        mRippleLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                BadoUtil.removeOnGlobalLayoutListener(mRippleLayout, this);
                int[] location = new int[2];
                mTvStart.getLocationOnScreen(location);
                // The circle centres on the start button with radius half its width. Example: x
                // 100 and width 80 give centre x 140 and radius 40.
                mPkSendGuideWindow.setCircle(location[0] + mTvStart.getWidth()/2, location[1] + mTvStart.getHeight()/2, mTvStart.getWidth()/2);
                mLayoutReward.getLocationOnScreen(location);
                // The second guide area covers the reward row and the reward-add row plus 10dp. It
                // spans the screen width minus a 10px margin on each side, so right is screenWidth
                // - 10.
                int height = mLayoutReward.getHeight() + mLayoutRewardAdd.getHeight() + DensityUtil.dip2px(getContext(), 10.0f);
                int width = BadoApplication.getInstance().getScreenWidth() - 20;
                int left = 10;
                int top = location[1];
                int right = left + width;
                int bottom = location[1] + height;
                mPkSendGuideWindow.setGuide02Rect(left, top, right, bottom);
                // Third guide area covers the game list at the bottom of the screen
                top = BadoApplication.getInstance().getScreenHeight() - mHorizontalGame.getHeight();
                left = 0;
                right = BadoApplication.getInstance().getScreenWidth();
                bottom = BadoApplication.getInstance().getScreenHeight();
                mPkSendGuideWindow.setGuide03Rect(left, top, right, bottom);
            }
        });
    }

    private void initListeners() {
        setTitleLeftOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mImgGoldReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetGoldAmount();
            }
        });
        mImgGoldAdd10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addGoldAmount(10);
            }
        });
        mImgGoldAdd100.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addGoldAmount(100);
            }
        });
        mHorizontalGame.setExchangeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LoadRecentGame().execute(new Boolean[] {Boolean.TRUE});
            }
        });
        mLayoutFirstSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        mTvStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: network, forbidden, unregistered user (userType < 0),
                // reward amount, then game selection. The first that fails shows its message and
                // stops.
                if (!NetWorkTypeUtils.isNetAvailable(getContext())) {
                    Toast.makeText(getContext(), getString(R.string.homepage_failed_tip), Toast.LENGTH_SHORT).show();
                    return;
                }
                else if (mForbidden == 1) {
                    mDialog.setMessage(mWords);
                    mDialog.show();
                    return;
                } else if (DataManager.userType < 0) {
                    ChallengeUnregisterTip mPopupView = new ChallengeUnregisterTip(mContext);
                    mPopupView.showChallengeTip(ChallengeSendActivity.this);
                    return;
                } else {
                    // verifyAmount only caps the upper bound; a reset to 0 is caught here.
                    if (currentGoldAmount <= 0) {
                        Toast.makeText(getContext(), "悬赏金额要大于0", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        //停止点击涟漪动画
                        if (mRippleLayout.isRippleAnimationRunning()) {
                            mRippleLayout.stopRippleAnimation();
                        }
                        // recentList is set to a new empty list on every parsed response, even an
                        // error one. A failed load therefore lands here through the size check,
                        // not through null.
                        if (recentList == null || recentList.size() <= mHorizontalGame.lastChickedIndex) {
                            Toast.makeText(getContext(), "非常抱歉，连接服务器碰到问题，请尝试其他游戏", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ChallengeData challengeData = new ChallengeData();
                        challengeData.gameScene = 1;
                        // An empty declaration falls back to defaultWords, which is the server's
                        // text when one was sent.
                        challengeData.words = (mEtDeclaration.getText().toString().length() > 0) ? mEtDeclaration.getText().toString() : defaultWords;
                        challengeData.coins = String.valueOf(currentGoldAmount);
                        Util.startGame(ChallengeSendActivity.this, recentList.get(mHorizontalGame.lastChickedIndex), challengeData, PreferencesUtil.getInstance().getUID(), "挑战");
                        // Finishing after the launch keeps Back from returning to this screen.
                        finish();
                    }
                }
            }
        });
    }

    /**
     * Only an amount that passes verifyAmount changes both the field and the label; a rejected one
     * leaves both untouched.
     */
    private void setGoldAmount(int goldAmount) {
        if(verifyAmount(goldAmount)) {
            currentGoldAmount = goldAmount;
            mTvGoldAmount.setText(String.format("%d巴朵币", currentGoldAmount));
        }
    }

    private void addGoldAmount(int addAmount) {
        setGoldAmount(currentGoldAmount + addAmount);
    }

    /**
     * Routes through setGoldAmount so the label is refreshed with the same format.
     */
    private void resetGoldAmount() {
        currentGoldAmount = RESET_GOLD_AMOUNT;
        setGoldAmount(currentGoldAmount);
    }

    /**
     * Accepts any target up to totalCoins. Example: balance 50 and current 10; adding 100 gives
     * 110 > 50, so a toast shows and the amount stays 10.
     */
    private boolean verifyAmount(int target) {
        boolean verify = false;
        if(totalCoins < target) {
            Toast.makeText(getApplicationContext(), "悬赏金额不能超过你当前拥有的最大金额", Toast.LENGTH_SHORT).show();
        } else {
            verify = true;
        }
        return verify;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the ripple whenever the screen becomes visible; onStop and the start tap stop
        // it.
        if (mRippleLayout != null && !mRippleLayout.isRippleAnimationRunning()) {
            mRippleLayout.startRippleAnimation();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mRippleLayout != null && mRippleLayout.isRippleAnimationRunning()) {
            mRippleLayout.stopRippleAnimation();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling the guide lets onPostExecute skip showing it if the load finishes after
        // destruction.
        if (mPkSendGuideWindow != null) {
            if (mPkSendGuideWindow.isShowing()) {
                mPkSendGuideWindow.dismiss();
            }
            mPkSendGuideWindow = null;
        }
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * The single Boolean argument is needRandom. doInBackground returns the raw response as a
     * string, and onPostExecute parses it on the UI thread.
     */
    class LoadRecentGame extends AsyncTask<Boolean, Integer, String> {
        @Override
        protected String doInBackground(Boolean... mBoolean) {
            boolean needRandom = true;
            // With no argument, needRandom defaults to true.
            if (mBoolean != null && mBoolean.length > 0) {
                needRandom = mBoolean[0];
            }
            List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
            paramsList.add(new BasicNameValuePair("uid", String.valueOf(PreferencesUtil.getInstance()
                    .getUID())));
            paramsList.add(new BasicNameValuePair("token", PreferencesUtil.getInstance().getToken()));
            // Sends "1" while the stored first-send flag is set, so the server can answer with
            // tutorial content.
            paramsList.add(new BasicNameValuePair("isTutorial", (PreferencesUtil.getInstance().getFirstSendChallenge()) ? "1" : "0"));
            if(needRandom){
                paramsList.add(new BasicNameValuePair("needRandom", "1"));
            }
            JSONObject json = Util.HttpRequest("https://www.api-host.example/app/game/getpkgamelist", paramsList, null);
            // Returns an empty string rather than null, so onPostExecute always reaches parsing.
            if(json == null){
                return "";
            }
            return json.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(result != null){
                try {
                    JSONObject json = new JSONObject(result);
                    recentList = new ArrayList<GameData>();
                    // "code" is read before "status"; if either key is missing, getInt throws and
                    // the catch shows the failure tip.
                    if(ServerData.ILLEGAL_TOKEN == json.getInt("code")){
                        Util.handlerTokenFailed(ChallengeSendActivity.this);
                    }else if(ServerData.STATUS_SUCCESS == json.getInt("status")){
                        JSONObject data = json.getJSONObject("data");
                        if (data.has("pkList")) {
                            JSONArray pkList = data.getJSONArray("pkList");
                            for(int j = 0; j < pkList.length(); j++) {
                                JSONObject recentData = pkList.getJSONObject(j);
                                Util.setGameData(recentData, recentList);
                            }
                        }
                        if (data.has("forbidden")) {
                            mForbidden = data.getInt("forbidden");
                        }
                        if (data.has("words")) {
                            mWords = data.getString("words");
                        }
                        if (data.has("coins")) {
                            totalCoins = data.getInt("coins");
                        }
                        if (data.has("defaultWords")) {
                            defaultWords = data.getString("defaultWords");
                        }
                        if (data.has("isTutorial")) {
                            String tutorial = data.getString("isTutorial");
                            // The server's flag overwrites the stored one before the check below
                            // decides whether to show the guide.
                            PreferencesUtil.getInstance().setFirstSendChallenge(tutorial.equals("1"));
                        }
                        // Moves the last game to the front. Example: [A, B, C] becomes [C, A, B].
                        if(recentList.size() > 0){
                            GameData mCGameData = recentList.get(recentList.size() - 1);
                            recentList.remove(recentList.size() - 1);
                            recentList.add(0, mCGameData);
                        }
                        if (mHorizontalGame != null) {
                            mHorizontalGame.updateGameView(recentList);
                        }
                        // The loading tip is hidden only on success; error paths switch it to a
                        // no-network or error view instead.
                        mTipView.setVisibility(View.GONE);
                        if(PreferencesUtil.getInstance().getFirstSendChallenge() && mPkSendGuideWindow != null){ // null once the screen is destroyed
                            //弹出新手引导
                            mPkSendGuideWindow.showGuide();
                        }
                    }else{
                        if(!NetWorkTypeUtils.isNetAvailable(getContext())){
                            mTipView.showNoInternet();
                        }else{
                            mTipView.showErrorTextView();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // no answer (the request failed) or a malformed one: the failure tips as above
                    if(!NetWorkTypeUtils.isNetAvailable(getContext())){
                        mTipView.showNoInternet();
                    }else{
                        mTipView.showErrorTextView();
                    }
                }
            }
        }
    }
}
