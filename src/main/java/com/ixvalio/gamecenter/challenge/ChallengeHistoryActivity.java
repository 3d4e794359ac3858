/*
 * Shows the signed-in user's past challenges as a paged list that grows as the user scrolls.
 * onCreate builds the views and an empty adapter, then asks for page 1. requestList runs the HTTP
 * call on a shared executor and hands the raw JSON text back through mHandler on the main thread.
 * The handler parses the text, appends rows to HistoryAdapter and tells the load-more container
 * whether more pages may follow. currentPage and hasMore are shared by the load-more callback, the
 * handler and loadMoreFailed: the page counter is raised before each request and lowered again
 * when that request fails.
 */
package com.ixvalio.gamecenter.challenge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.ChallengeHistoryData;
import com.ixvalio.gamecenter.data.CommonDeserializer;
import com.ixvalio.gamecenter.data.DataManager;
import com.ixvalio.gamecenter.data.ServerData;
import com.ixvalio.gamecenter.util.DateUtil;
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

public class ChallengeHistoryActivity extends Activity{
    /**
     * Page last asked for, starting at 1; raised before each load-more request and lowered by
     * loadMoreFailed, so after a failure it names the last page that loaded.
     */
    private int currentPage = 1;
    /**
     * Cleared once a page returns no rows and never set back, so the footer is told no further
     * page follows.
     */
    private boolean hasMore = true;
    private LoadMoreListViewContainer mMoreListViewContainer;
    private ListView listview;
    private RelativeLayout header;
    private HistoryAdapter adapter;
    private ImageView mImgBack;
    private TipView mTipView;
    private View challengeBackground;
    private Context mContext;

    /**
     * Created on the main thread with no looper argument, so messages sent from the executor
     * thread are handled here on the UI thread. Every failure path both shows the error tip and
     * calls loadMoreFailed, so the footer does not stay in its loading state.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A message with no body counts as a failed request; the what -2 notice for an illegal
            // token has none.
            if(msg.obj == null||msg.obj.equals("")){
                mTipView.showErrorTextView();
                loadMoreFailed();
                return;
            }
            // CommonDeserializer is registered for the whole ChallengeHistoryData type, and a new
            // Gson is built for each message.
            Gson gsons = new GsonBuilder().registerTypeAdapter(ChallengeHistoryData.class, new CommonDeserializer<ChallengeHistoryData>())
                    .create();
            ChallengeHistoryData data = gsons.fromJson(String.valueOf(msg.obj), ChallengeHistoryData.class);
            // A null parse result, or a code that Util.verifyTokenLegal rejects, stops here before
            // getCode() is compared to 1.
            boolean canNext = (data != null && Util.verifyTokenLegal(data.getCode(), ChallengeHistoryActivity.this));
            if(!canNext){
                mTipView.showErrorTextView();
                loadMoreFailed();
                return;
            }

            // Only code 1 counts as success; any other code is shown as an error.
            if(data.getCode() != 1){
                mTipView.showErrorTextView();
                loadMoreFailed();
            }else{
                mTipView.setVisibility(View.GONE);
                boolean isEmptyResult = (data.getChallengeList() == null || data.getChallengeList().isEmpty());
                // An empty first page means there is no history at all, so the empty tip is shown
                // and the footer is left alone. An empty later page means the list has ended.
                if (isEmptyResult && currentPage == 1) {
                    mTipView.showEmptyTextView();
                } else {
                    if (!isEmptyResult) {
                        adapter.addAll(data.getChallengeList());
                    }
                    //if no result, mean no more data
                    if (isEmptyResult) {
                        hasMore = false;
                    }
                    // The first argument says whether this page was empty, the second whether
                    // another page may follow; for example, an empty page 3 passes true, false.
                    mMoreListViewContainer.loadMoreFinish(isEmptyResult, hasMore);
                }
            }
        }
    };

    /** a later page that failed: asked for again at the list's end, the footer no longer loading */
    private void loadMoreFailed() {
        // A failed page 1 leaves currentPage at 1. If page 3 fails, currentPage drops to 2, so the
        // next scroll asks for page 3 again.
        if (currentPage > 1) {
            currentPage--;
            mMoreListViewContainer.loadMoreFinish(false, hasMore);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_challenge_history);
        listview = (ListView) findViewById(R.id.listview);
        header = (RelativeLayout) findViewById(R.id.header);
        mImgBack = (ImageView) findViewById(R.id.img_back);
        // The adapter inflates rows and starts the detail screen with this activity context, while
        // it formats strings with the application context it is given.
        mContext = this;
        mTipView = (TipView) findViewById(R.id.loading);
        challengeBackground = findViewById(R.id.challenge_history_background);
        mTipView.setWhiteProgress();
        mTipView.setBackgroundColor(getResources().getColor(R.color.transparence));
        mTipView.setTextColor(getResources().getColor(R.color.white));
        mTipView.setEmptyText(getString(R.string.empty_tip_history));
        ImageUtil.loadSyncBackground(R.drawable.challenge_bg, challengeBackground);


        mImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // The adapter keeps this list and appends to it, so it is the only store of the rows
        // loaded so far.
        List<ChallengeHistoryData.ChallengeListEntity> list = new ArrayList<ChallengeHistoryData.ChallengeListEntity>();

        adapter = new HistoryAdapter(getApplicationContext(), list);

        mMoreListViewContainer = (LoadMoreListViewContainer) findViewById(R.id.load_more_list_view_container);
        mMoreListViewContainer.useBadoFooter(Color.WHITE);
        mMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer loadMoreContainer) {
                // Raised before the request, so the handler and loadMoreFailed see the page that
                // is in flight.
                currentPage++;
                requestList(PreferencesUtil.getInstance().getUID(), currentPage, mHandler);
            }
        });

        // While the adapter holds no rows, the tip view is shown in place of the list.
        listview.setEmptyView(mTipView);
        listview.setAdapter(adapter);

        // The first page is requested without touching currentPage, which already starts at 1.
        requestList(PreferencesUtil.getInstance().getUID(), 1, mHandler);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * Static and tied to no activity. It runs on ServerData.executorService, sends uid, the shared
     * DataManager.token and page as form parameters, and reports only through the given handler.
     * An illegal-token code yields a what -2 message with no body. Any other reply, success or
     * not, comes back as what 0 with the JSON text in obj.
     */
    public static void requestList(final int uid, final int page, final Handler handler) {
        ServerData.executorService.submit(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> paramList = new ArrayList<NameValuePair>();
                NameValuePair param = new BasicNameValuePair("uid", String.valueOf(uid));
                paramList.add(param);
                param = new BasicNameValuePair("token", DataManager.token);
                paramList.add(param);
                param = new BasicNameValuePair("page", String.valueOf(page));
                paramList.add(param);
                JSONObject json = Util.HttpRequest("https://www.gamehub.example/app/challenge/getuserchallengeresultv2", paramList, handler);
                if (json == null) // the request failed: HttpRequest has sent the handler what -1
                    return;

                try {
                    // A reply without an integer code is logged and still forwarded as text, which
                    // leaves the decision to the handler.
                    if (json.getInt("code") == ServerData.ILLEGAL_TOKEN) {
                        Message msg = Message.obtain();
                        msg.what = -2;
                        handler.sendMessage(msg);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Message msg = handler.obtainMessage();
                msg.what = 0;
                msg.obj = json.toString();
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Holds one row's child views, so a recycled row skips the findViewById lookups.
     */
    class HistoryItemHolder{
        public ImageView gameIcon;
        public ImageView userIcon;
        public TextView  name;
        public TextView content;
        public TextView result;
        public LinearLayout button;
        public TextView buttonText;
    }
    /**
     * Adapter over the list built in onCreate; the item id is just the position.
     */
    class HistoryAdapter extends BaseAdapter {
        List<ChallengeHistoryData.ChallengeListEntity> list;
        Context context;
        public HistoryAdapter(Context context,List<ChallengeHistoryData.ChallengeListEntity> list){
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            HistoryItemHolder holder;
            // A new row is inflated and its holder stored as the tag; a recycled row gets the
            // holder back from that tag.
            if (convertView == null) {
                holder = new HistoryItemHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.view_challenge_history,parent, false);
                holder.gameIcon = (ImageView)convertView.findViewById(R.id.img_game_icon);
                holder.userIcon = (ImageView)convertView.findViewById(R.id.img_user_icon);
                holder.name = (TextView)convertView.findViewById(R.id.tv_challenge_name);
                holder.content = (TextView) convertView.findViewById(R.id.tv_challenge_content);
                holder.result = (TextView) convertView.findViewById(R.id.tv_challenge_result);
                holder.button = (LinearLayout) convertView.findViewById(R.id.layout_challenge_button);
                holder.buttonText = (TextView) convertView.findViewById(R.id.tv_challenge_details);
                convertView.setTag(holder);
            }else{
                holder = (HistoryItemHolder)convertView.getTag();
            }

            ChallengeHistoryData.ChallengeListEntity data = list.get(position);
            String content;
            // getGiveup() must not be null. The value "1" replaces the result sentence with fixed
            // text.
            if(data.getGiveup().equals("1")){
                content = "Ta放弃了应战";
            }else{
                String state = data.isWins()?"战胜":"败给";
                // The resource template receives the day text first and the win or loss word
                // second. For example, diffDay 2 and isWins true give "2天前" and "战胜".
                content = String.format(context.getString(R.string.challenge_history_content),formatDay(DateUtil.diffDay(data.getTime())), state);
            }
            holder.name.setText(data.getUserName());
            holder.content.setText(content);
            // rgb must hold at least three values, read in order as red, green and blue for the
            // result text.
            List<Integer> rgb = data.getRgb();
            holder.result.setTextColor(Color.rgb(rgb.get(0),rgb.get(1),rgb.get(2)));
            holder.result.setText(data.getText());
            ImageUtil.load(context, data.getAvatar(), holder.userIcon);
            ImageUtil.load(context,data.getGicon(), holder.gameIcon);
            // The listener is replaced on every bind, so a recycled row opens the entry at its
            // current position.
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The entry is read again at click time. uidA is the signed-in user's id as
                    // text, and uidB is the entry's getOuid().
                    ChallengeHistoryData.ChallengeListEntity data = list.get(position);
                    Intent intent = new Intent();
                    intent.setClass(mContext,ChallengeDetailActivity.class);
                    intent.putExtra("uidB",data.getOuid());
                    intent.putExtra("uidA",String.valueOf(PreferencesUtil.getInstance().getUID()));
                    intent.putExtra("tid",data.getTid());
                    intent.putExtra("ko",data.getKo());
                    mContext.startActivity(intent);
                }
            });
            return convertView;
        }
        /**
         * Appends the rows and refreshes the list; the handler calls it once for each successful
         * page that has rows.
         */
        public void addAll(List<ChallengeHistoryData.ChallengeListEntity> list){
            this.list.addAll(list);
            notifyDataSetChanged();
        }
        public void clear(List<ChallengeHistoryData.ChallengeListEntity> list){
            this.list.clear();
        }
        /**
         * Removes by position and refreshes, so each later row moves up by one.
         */
        public void remove(int position){
            this.list.remove(position);
            notifyDataSetChanged();
        }
    }
    /**
     * Day 0 gives fixed text; any other count is followed by a suffix, so 3 gives "3天前".
     */
    private String formatDay(long day) {
        if(day==0){
            return "今天";
        }
        return day +"天前";
    }
}
