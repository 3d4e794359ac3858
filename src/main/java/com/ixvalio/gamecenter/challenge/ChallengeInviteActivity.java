/*
 * Lists pending challenge invitations page by page and lets the user accept or decline each one.
 * Paging works as in ChallengeHistoryActivity: requestList runs on the shared executor, mHandler
 * parses the JSON into InviteData on the main thread and appends to a ChallengeAdapter, and
 * currentPage, hasMore and loadMoreFailed keep the footer in step with failures. The left action
 * builds GameData and ChallengeData from the entry's string fields and opens
 * ChallengeMatchActivity; the right action sends a give-up request through sendGiveupChallenge.
 * Either way the row is removed at once, without waiting for the server.
 */
package com.ixvalio.gamecenter.challenge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.ChallengeData;
import com.ixvalio.gamecenter.data.CommonDeserializer;
import com.ixvalio.gamecenter.data.DataManager;
import com.ixvalio.gamecenter.data.GameData;
import com.ixvalio.gamecenter.data.InviteData;
import com.ixvalio.gamecenter.data.ServerData;
import com.ixvalio.gamecenter.util.ImageUtil;
import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.ixvalio.gamecenter.util.Util;
import com.ixvalio.gamecenter.view.TipView;
import com.ixvalio.gamecenter.view.loadmore.LoadMoreContainer;
import com.ixvalio.gamecenter.view.loadmore.LoadMoreHandler;
import com.ixvalio.gamecenter.view.loadmore.LoadMoreListViewContainer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ChallengeInviteActivity extends Activity {

    /**
     * Page in flight; raised before each load-more request and lowered again by loadMoreFailed
     * when that page fails.
     */
    private int currentPage = 1;
    /**
     * Set to false after the first empty later page and never reset.
     */
    private boolean hasMore = true;

    private LoadMoreListViewContainer mMoreListViewContainer;
    private ListView listview;
    private RelativeLayout header;
    private ChallengeAdapter adapter;
    private ImageView mImgBack;
    private TipView mTipView;
    private View challengeBackground;
    private Context mContext;


    /**
     * requestList sends its messages with what left at 0, so only obj is read here; a missing or
     * empty body counts as a failure.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.obj == null||msg.obj.equals("")){
                mTipView.showErrorTextView();
                loadMoreFailed();
                return;
            }
            Gson gsons = new GsonBuilder().registerTypeAdapter(InviteData.class, new CommonDeserializer<InviteData>())
                    .create();
            // Stored in the data field rather than in a local, so the last parsed reply stays on
            // the activity.
            data = gsons.fromJson(String.valueOf(msg.obj), InviteData.class);
            boolean canNext = (data != null && Util.verifyTokenLegal(data.getCode(), mContext));
            if(!canNext){
                mTipView.showErrorTextView();
                mTipView.showErrorTextView();
                loadMoreFailed();
                return;
            }
            // A code other than 1 also raises a short toast next to the error tip.
            if(data.getCode() != 1){
                Toast.makeText(mContext, "错误的请求,请稍后再尝试", Toast.LENGTH_SHORT).show();
                mTipView.showErrorTextView();
                loadMoreFailed();
            }else{
                mTipView.setVisibility(View.GONE);
                // An empty first page shows the empty tip and skips the footer; getInviteList()
                // must not be null here.
                if (data.getInviteList().isEmpty() && currentPage == 1) {
                    mTipView.showEmptyTextView();
                }else{
                    // Adding an empty later page changes nothing; it then clears hasMore, so an
                    // empty page 4 passes true, false to the footer.
                    adapter.addAll(data.getInviteList());
                    if (data.getInviteList().isEmpty()) {
                        hasMore = false;
                    }
                    mMoreListViewContainer.loadMoreFinish(data.getInviteList().isEmpty(), hasMore);
                }
            }


        }
    };
    private InviteData data;

    /** a later page that failed: asked for again at the list's end, the footer no longer loading */
    private void loadMoreFailed() {
        // Only pages after the first are rolled back, so a failed page 1 leaves currentPage at 1.
        if (currentPage > 1) {
            currentPage--;
            mMoreListViewContainer.loadMoreFinish(false, hasMore);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_challenge_invite);
        listview = (ListView) findViewById(R.id.listview);
        header = (RelativeLayout) findViewById(R.id.header);
        mImgBack = (ImageView) findViewById(R.id.img_back);
        mTipView = (TipView) findViewById(R.id.loading);
        challengeBackground = findViewById(R.id.challenge_invite_background);

        mImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mTipView.setWhiteProgress();
        mTipView.setBackgroundColor(getResources().getColor(R.color.transparence));
        mTipView.setTextColor(getResources().getColor(R.color.white));
        mTipView.setEmptyText(getString(R.string.empty_tip_invite));
        ImageUtil.loadSyncBackground(R.drawable.challenge_bg, challengeBackground);


        List<InviteData.InviteListEntity> list = new ArrayList<InviteData.InviteListEntity>();
        // The Invite type sets the row's button labels. Both callbacks get the entry as an Object
        // plus its position: the left one opens the match screen and the right one gives up.
        adapter = new ChallengeAdapter<InviteData.InviteListEntity>(getApplicationContext(), list, ChallengeItem.ChallengeItemType.Invite, new ChallengeAdapter.OnChallengeCallbackListener() {
            @Override
            public void onLeftClicked(Object obj,int position) {
                // The entry's numeric fields arrive as strings and are parsed with
                // Integer.valueOf, which throws on text that is not a whole number.
                InviteData.InviteListEntity data = (InviteData.InviteListEntity) obj;
                GameData gameData = new GameData();
                gameData.setName(data.getGname());
                gameData.setScoreType(Integer.valueOf(data.getScoreType()));
                gameData.setId(Integer.valueOf(data.getGid()));
                gameData.setVersion(Integer.valueOf(data.getVer()));
                gameData.setDivider(Integer.valueOf(data.getDivider()));
                gameData.setScreen(data.getGscreen());
                int score = Integer.valueOf(data.getScoreA());//发起人的最好成绩
                int divider = Integer.valueOf(data.getDivider());//分母

                ChallengeData challengeData = new ChallengeData();
                challengeData.gameScene = 2;
                // The A side of the invitation becomes the opponent, and the score passed on is
                // the A score combined with the divider by Util.getRealScore.
                challengeData.opponentUid = Integer.valueOf(data.getUidA());
                challengeData.opponentName = data.getUserNameA();
                challengeData.tid = Integer.valueOf(data.getTid());
                challengeData.opponentScore = Util.getRealScore(score,divider);
                challengeData.opponentAvatar = data.getAvatar();
                Intent intent = new Intent();
                intent.setClass(mContext,ChallengeMatchActivity.class);
                intent.putExtra("gameData",gameData);
                intent.putExtra("challengeData",challengeData);
                intent.putExtra("userName",data.getUserNameA());
                intent.putExtra("avatar",data.getAvatar());
                intent.putExtra("hasOpponent",true);
                intent.putExtra("invite",true);
                intent.putExtra("uidB",data.getUidA());
                mContext.startActivity(intent);
                // The row is dropped as soon as the match screen is started, whatever happens
                // there.
                adapter.remove(position);
            }

            @Override
            public void onRightClicked(Object obj, int index) {
               InviteData.InviteListEntity data = (InviteData.InviteListEntity) obj;
               // No handler is passed, so the give-up result is never reported, and the row
               // disappears straight away.
               sendGiveupChallenge(PreferencesUtil.getInstance().getUID(),Integer.valueOf(data.getTid()),null);
               adapter.remove(index);
            }
        });

        mMoreListViewContainer = (LoadMoreListViewContainer) findViewById(R.id.load_more_list_view_container);
        mMoreListViewContainer.useBadoFooter(Color.WHITE);
        mMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer loadMoreContainer) {
                currentPage++;
                requestList(PreferencesUtil.getInstance().getUID(), currentPage, mHandler);
            }
        });

        listview.setAdapter(adapter);

        // The first page is requested with currentPage already at 1.
        requestList(PreferencesUtil.getInstance().getUID(), 1, mHandler);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Static worker that sends uid, DataManager.token and page from the executor thread. On
     * success the JSON text goes back in obj, and what stays 0.
     */
    public static void requestList(final int uid, final int page, final Handler handler) {
        ServerData.executorService.submit(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> paramList = new ArrayList<NameValuePair>();
                paramList.add(new BasicNameValuePair("uid", String.valueOf(uid)));
                paramList.add(new BasicNameValuePair("token", DataManager.token));
                paramList.add(new BasicNameValuePair("page", String.valueOf(page)));
                JSONObject json = Util.HttpRequest("https://www.gamehub.example/app/challenge/getinvitelist", paramList, handler);
                if (json == null) // the request failed: HttpRequest has sent the handler what -1
                    return;
                Message msg = handler.obtainMessage();
                msg.obj = json.toString();
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Sends uid and tid, without a token, and maps the reply's code to what 0 for
     * ServerData.CODE_OK or to -1 for any other code. handler may be null.
     */
    public static void sendGiveupChallenge(final int uid, final int tid, final Handler handler){
        ServerData.executorService.submit(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> paramList = new ArrayList<NameValuePair>();
                NameValuePair param = new BasicNameValuePair("uid", String.valueOf(uid));
                paramList.add(param);
                param = new BasicNameValuePair("tid", String.valueOf(tid));
                paramList.add(param);
                JSONObject json = Util.HttpRequest("https://www.gamehub.example/app/challenge/giveup", paramList, handler);
                if (json == null) // the request failed (HttpRequest has told a handler given)
                    return;
                try {
                    Message msg = Message.obtain();
                    // A reply without an integer code is only logged, and no message is sent.
                    int code = json.getInt("code");
                    if(code==ServerData.CODE_OK){
                        msg.what = 0;
                    }else{
                        msg.what = -1;
                    }
                    // callers may pass no handler when they don't need the result
                    if (handler != null) {
                        handler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
