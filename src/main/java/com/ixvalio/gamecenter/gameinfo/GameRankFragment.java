/*
 * Shows one game's leaderboard as a ListView whose first row is a placeholder sized to the
 * activity's header, so the list scrolls beneath that header. onActivityCreated reads the gid and
 * page position arguments and requests the first ten entries in the background. RankHandler then,
 * on the main thread, fills RankAdapter or shows the empty text, and hides the loading mask in
 * every case. Scroll events are forwarded with the page position to the ScrollTabHolder, and
 * adjustScroll lets that holder realign the list when the page changes. The score divider is
 * static, so every instance shares it and the latest reply sets it.
 */
package com.ixvalio.gamecenter.gameinfo;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.ServerData;
import com.ixvalio.gamecenter.util.Util;
import com.ixvalio.gamecenter.view.scrollview.ScrollTabHolderFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 游戏排行榜
 *
 */
public class GameRankFragment extends ScrollTabHolderFragment implements AbsListView.OnScrollListener {
    // 游戏id
    private int gameID;
    // 显示排行列表
    private ListView mListView;
    // 提示信息
    private TextView mTextView;
    // 排行列表Adapter
    private RankAdapter mAdapter;
    // 分数除数, 用于换算显示的分数
    private static int divider;
    /**
     * Loading cover, hidden when any rank reply arrives.
     */
    private View mMask;
    /**
     * Placeholder header that is always the list's first row; addEmptyHeader sets its height.
     */
    private View header;
    // Fragment位置
    private int pagePosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gamerank, container, false);
        mListView = (ListView) view.findViewById(R.id.rank_list);
        mTextView = (TextView) view.findViewById(R.id.text);
        mMask = view.findViewById(R.id.mask);
        header = inflater.inflate(R.layout.view_header_placeholder, mListView, false);
        // Added here, before initAdapter sets an adapter; positions seen by RankAdapter do not
        // count this header.
        mListView.addHeaderView(header);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mListView.setOnScrollListener(this);
        // Both arguments come from initTab; a missing key yields 0.
        gameID = getArguments().getInt("gid");
        pagePosition = getArguments().getInt("position");
        // Requests board 1, starting at rank 1, ten entries, page 1.
        requestRank(gameID, 1, 1, 10, 1, new RankHandler(this));
    }
    /**
     *排行榜头部占位View
     * */
    public void addEmptyHeader(int height) {
        // Called once by the activity after layout; onCreateView must already have run, or header
        // is still null.
        header.getLayoutParams().height = height;
        header.requestLayout();
    }
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // When no holder has been set, scrolls are simply not reported.
        if (mScrollTabHolder != null)
            mScrollTabHolder.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, pagePosition);
    }

    @Override
    public void adjustScroll(int scrollHeight) {
        // Keeps the current position when the header is fully hidden and the list is already past
        // the placeholder, so switching tabs does not make it jump back.
        if (scrollHeight == 0 && mListView.getFirstVisiblePosition() >= 1) {
            return;
        }

        // Otherwise puts list item 1, the first ranking row after the placeholder, scrollHeight
        // pixels from the top, directly under the visible part of the header.
        mListView.setSelectionFromTop(1, scrollHeight);
    }
    /**
     * 初始化用于显示排行数据的ListAdapter.
     *
     * @param datas
     */
    public void initAdapter(List<RankData> datas) {
        // Each successful reply replaces the adapter with a new one.
        mAdapter = new RankAdapter(datas);
        mListView.setAdapter(mAdapter);
    }
    /**********************
     * 网络数据获取
     ***************************/
    /**
     * 向服务器请求游戏榜单信息
     *
     * @param gid        游戏ID
     * @param board      游戏主榜单ID
     * @param startRank  获取主榜单数据的位置参数
     * @param length     要获取主榜单数据的个数
     * @param page       页码
     * @param handler    用于处理UI更新事件的Handler
     */
    private void requestRank(final int gid, final int board, final int startRank, final int length, final int page, final Handler handler) {
        ServerData.executorService.submit(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<>();
                NameValuePair param1 = new BasicNameValuePair("gid", String.valueOf(gid));
                params.add(param1);
                NameValuePair param2 = new BasicNameValuePair("board", String.valueOf(board));
                params.add(param2);
                NameValuePair param3 = new BasicNameValuePair("startRank", String.valueOf(startRank));
                params.add(param3);
                NameValuePair param4 = new BasicNameValuePair("length", String.valueOf(length));
                params.add(param4);
                NameValuePair param5 = new BasicNameValuePair("page", String.valueOf(page));
                params.add(param5);
                try {
                    List<RankData> rankDatas = new ArrayList<>();
                    // No handler is passed here. A null reply or a missing "data" object makes
                    // this chain throw, which ends in the catch that posts -1.
                    JSONObject result = Util.HttpRequest("https://www.appserver.example/app/leaderboard/getboard", params,
                            null).getJSONObject("data");
                    // The list is read as a string and parsed separately. optString returns ""
                    // when the key is absent, and that is reported as an empty board (what 1).
                    String boardList = result.optString("boardInfoList").trim();
                    if (boardList.length() == 0) {
                        // 得到的排行为空的情况,发送消息给Handler
                        Message msg = Message.obtain();
                        msg.what = 1;
                        handler.sendMessage(msg);
                    } else {
                        // optInt yields 0 when the divider is absent.
                        int divider = result.optInt("divider");
                        JSONArray array = new JSONArray(boardList);
                        for (int i = 0; i < array.length(); i++) {
                            RankData rankData = new RankData();
                            // An entry missing any of these keys throws, and the whole page is
                            // reported as -1.
                            JSONObject temp = array.getJSONObject(i);
                            rankData.avatar = temp.getString("avatar");
                            rankData.date = temp.getString("date");
                            rankData.score = temp.getInt("score");
                            rankData.userID = temp.getInt("uid");
                            rankData.userName = temp.getString("user");
                            rankDatas.add(rankData);
                        }
                        Message msg = Message.obtain();
                        // The divider travels in arg1 and the entries in obj; RankHandler stores
                        // the divider in the static field.
                        msg.arg1 = divider;
                        msg.obj = rankDatas;
                        msg.what = 0;
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = Message.obtain();
                    msg.what = -1; // 网络请求错误.
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * 排行榜数据封装类.
     */
    class RankData {
        public String avatar;   //头像地址
        public String date;     //游戏时间
        public int score;       //分数
        public int userID;      //玩家ID
        public String userName; //用户名
    }

    /**
     * requestRank()方法返回时处理UI更新的回调接口的实现类.
     *
     */
    static class RankHandler extends Handler {
        WeakReference<GameRankFragment> reference;

        public RankHandler(GameRankFragment fragment) {
            this.reference = new WeakReference<GameRankFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            GameRankFragment fragment = reference.get();
            if (fragment == null)
                return;
            // For what 1 (empty) and -1 (failure) only the mask is hidden. The empty text is shown
            // only for a success with no rows, such as a boardInfoList of "[]".
            if (msg.what == 0) {
                // 成功获取到排行榜信息
                List<RankData> datas = (List<RankData>) msg.obj;
                // Stored before the adapter is built, so every row is formatted with this reply's
                // divider.
                divider = msg.arg1;
                if (datas.size() == 0)
                    fragment.mTextView.setVisibility(View.VISIBLE);
                else {
                    fragment.mTextView.setVisibility(View.GONE);
                    fragment.initAdapter(datas);
                }
            }
            fragment.mMask.setVisibility(View.GONE);
        }
    }

    /****************************** 排行信息列表 ******************************/

    /**
     * 排行列表的Adapter, 每项使用RankListItem布局.
     *
     */
    class RankAdapter extends BaseAdapter {
        private List<RankData> datas;

        public RankAdapter(List<RankData> datas) {
            this.datas = datas;
        }

        /**
         * Position 0 has its own view type, so the row showing the top entry is recycled only into
         * position 0; both types use RankListItem.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0)
                return 0;
            return 1;
        }

        @Override
        public int getCount() {
            return datas != null ? datas.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (datas != null) {
                // Positions here exclude the placeholder header, so position 0 is the first entry
                // and is shown as rank 1.
                RankData data = datas.get(position);
                if (convertView == null) {
                    // A reused row is refilled completely by setContent.
                    convertView = new RankListItem(getActivity());
                }
                ((RankListItem) convertView).setContent(position + 1, data.userName, data.score, divider, data.avatar);
            }
            return convertView;
        }
    }
}
