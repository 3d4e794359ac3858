/*
 * Builds the home screen as an expandable list under a header of advertisement covers. Each group
 * is a hot-games group shown as one child, or a daily-pick group with one child per pick.
 * requestGameList fetches one page on the executor and parses its optional sections into a map
 * keyed "advertList", "dailyPickList" and "mostList". HomeHandler, on the UI thread, turns that
 * map into ChildrenBox groups, appends them to the adapter and expands every group.
 * Pull-to-refresh sets currentPage to 1 and load-more increments it, and hasMore tracks whether
 * paging may continue. Pressing back twice within two seconds sends the user to the launcher.
 */
package com.ixvalio.gamecenter.homepage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.AdvertiseData;
import com.ixvalio.gamecenter.data.DailyPick;
import com.ixvalio.gamecenter.data.GameData;
import com.ixvalio.gamecenter.data.ServerData;
import com.ixvalio.gamecenter.main.HomeActivity;
import com.ixvalio.gamecenter.util.DateUtil;
import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.ixvalio.gamecenter.util.Util;
import com.ixvalio.gamecenter.view.DailyRecommendItem;
import com.ixvalio.gamecenter.view.PullToRefreshView;
import com.ixvalio.gamecenter.view.TipView;
import com.ixvalio.gamecenter.view.game.HotGameView;
import com.ixvalio.gamecenter.view.loadmore.LoadMoreContainer;
import com.ixvalio.gamecenter.view.loadmore.LoadMoreHandler;
import com.ixvalio.gamecenter.view.loadmore.LoadMoreListViewContainer;
import com.umeng.analytics.MobclickAgent;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页主界面
 */
public class HomePageActivity extends Activity {

    /**
     * 精选内容
     */
    private PullToRefreshView mPtrFrame;
    private ExpandableListView mExpandableListView;
    private HomePageAdapter mAdapter;
    private LoadMoreListViewContainer mMoreListViewContainer;
    private HomePageHeaderView mHeaderView;
    /**
     * Number of the page most recently requested. It starts at 1, load-more increments it before
     * requesting, and pull-to-refresh resets it to 1.
     */
    private int currentPage = 1;
    private TipView mTipView;
    /**
     * Set back to true when a reply contains mostList, set to false when a reply's daily-pick list
     * is empty, and passed to loadMoreFinish.
     */
    private boolean hasMore = true;

    /**
     * When true, a successful parse is posted with what 1, which HomeHandler does not act on.
     */
    private boolean noDataFlag;
    private RelativeLayout mLayoutHomePage;
    private boolean hasHintNoWifi = false;

    /**
     * True during the two-second window after the first back press.
     */
    private boolean isExit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homepage);
        initViews();
        // The adapter starts with an empty list that it owns and changes in place through addAll
        // and clear.
        mAdapter = new HomePageAdapter(new ArrayList<ChildrenBox>(), this);
        // The header is added before setAdapter, because ListView on older platform versions
        // requires that order.
        mExpandableListView.addHeaderView(mHeaderView);
        mExpandableListView.setAdapter(mAdapter);
        mExpandableListView.setHeaderDividersEnabled(false);
        mExpandableListView.setDivider(null);
        mExpandableListView.setDividerHeight(0);
        mExpandableListView.setGroupIndicator(null);
        mExpandableListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Returning true consumes group clicks, so groups cannot be collapsed and stay open after
        // expandAll.
        mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });

        mMoreListViewContainer = (LoadMoreListViewContainer) findViewById(R.id.load_more_list_view_container);
        mMoreListViewContainer.useBadoFooter();
        mMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer loadMoreContainer) {
                // The page counter advances before the request, and the reply is appended below
                // the groups already shown.
                currentPage++;
                requestGameList(PreferencesUtil.getInstance().getUID(), currentPage , new HomeHandler());
            }
        });

        mMoreListViewContainer.setExtraOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (totalItemCount == 0) {
                } else {
                    // Position 0 is the header view, so this runs only while the header is on
                    // screen. Its top t is 0 or negative as it scrolls away.
                    if (firstVisibleItem == 0) {
                        // Before layout there may be no child at index 0, and reading its top
                        // would fail.
                        if (view.getChildCount() <= 0 || view.getChildAt(0) == null) {
                            return;
                        }
                        int t = view.getChildAt(0).getTop();
                        mHeaderView.mLine1Box.setTranslationY((float) (-t * 0.9));
                        mHeaderView.mLine2Box.setTranslationY(-t / 2.0f);
                        return;
                    }
                }
            }
        });

        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The refresh indicator is closed after 1800 ms whether or not the request has
                // finished.
                mPtrFrame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPtrFrame.refreshComplete();
                    }
                }, 1800);
                // Refresh restarts from page 1. HomeHandler clears the old groups when the reply
                // carries mostList.
                currentPage = 1;
                requestGameList(PreferencesUtil.getInstance().getUID(), currentPage, new HomeHandler());
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // The library helper allows a pull only when the list cannot scroll further up, so
                // dragging down in mid-list scrolls instead of refreshing.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mExpandableListView, header);
            }
        });

        // First load of page 1 when the screen opens.
        requestGameList(PreferencesUtil.getInstance().getUID(), currentPage, new HomeHandler());
    }

    private void initViews() {
        mLayoutHomePage = (RelativeLayout) findViewById(R.id.homepage);
        mPtrFrame = (PullToRefreshView) findViewById(R.id.rotate_header_scrollview_frame);
        mExpandableListView = (ExpandableListView) findViewById(R.id.expandlistview);
        mTipView = (TipView) findViewById(R.id.tipview);
        // The header is built in code rather than found in the layout, and onCreate attaches it to
        // the list.
        mHeaderView = new HomePageHeaderView(this);
    }

    /**
     * Sends uid and page as form parameters, parses the sections present in the "data" object into
     * a map, and posts it to the handler. Any failure is posted as what -1.
     */
    private void requestGameList(final int uid, final int page, final Handler handler) {
        ServerData.executorService.submit(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> paramList = new ArrayList<NameValuePair>();
                BasicNameValuePair param1 = new BasicNameValuePair("uid", String.valueOf(uid));
                paramList.add(param1);
                BasicNameValuePair param2 = new BasicNameValuePair("page", String.valueOf(page));
                paramList.add(param2);
                // The page number is sent both in the query string and as a body parameter.
                JSONObject json = Util.HttpRequest("https://www.app-server.example/app/game/getmainpagegamelistv2" + "?page=" + page, paramList, handler);
                Map<String, Object> map = new HashMap<String, Object>();
                try {
                    JSONObject datas = json.getJSONObject("data");
                    // Each section is optional. Missing keys are left out of the map, and
                    // HomeHandler checks for each key before using it.
                    if (datas.has("advertList")) {
                        List<AdvertiseData> advertList = new ArrayList<AdvertiseData>();
                        JSONArray array = datas.getJSONArray("advertList");
                        for (int j = 0; j < array.length(); j++) {
                            advertList.add(AdvertiseData.parse(array.getJSONObject(j)));
                        }
                        map.put("advertList", advertList);
                    }

                    if (datas.has("dailyPickList")) {
                        JSONArray array = datas.getJSONArray("dailyPickList");
                        List<ChildrenBox> boxs = new ArrayList<ChildrenBox>();
                        // Each array element is one day. An element without "pickList" adds no
                        // group.
                        for (int i = 0; i < array.length(); i++) {
                            List<DailyPick> dailyPickList = new ArrayList<DailyPick>();
                            JSONObject jsonObject = array.getJSONObject(i);
                            if (jsonObject.has("pickList")) {
                                JSONArray pickArray = jsonObject.getJSONArray("pickList");
                                // The title stays "" when the day has no "day" key or its pick
                                // list is empty.
                                String title = "";
                                for (int j = 0; j < pickArray.length(); j++) {
                                    DailyPick dailyPick = DailyPick.parse(pickArray.getJSONObject(j));
                                    // The day string becomes both the group title and a field on
                                    // each pick, and getGroupView later formats it through
                                    // DateUtil.
                                    if (jsonObject.has("day")) {
                                        title = jsonObject.getString("day");
                                        dailyPick.setDay(jsonObject.getString("day"));
                                    }
                                    dailyPickList.add(dailyPick);
                                }
                                // The raw cast lets a List<DailyPick> pass into addAll, which
                                // takes List<Object>.
                                ChildrenBox box = new ChildrenBox().addAll((List) dailyPickList);
                                box.title = title;
                                // Type 2 marks a daily-pick group, which shows one child per pick.
                                box.type = 2;
                                boxs.add(box);
                            }
                        }
                        map.put("dailyPickList", boxs);
                    }

                    // isNull is true both for a missing key and for an explicit JSON null, so
                    // either one skips this section.
                    if (!datas.isNull("mostList")) {
                        List<GameData> mostList = new ArrayList<GameData>();
                        JSONArray most = datas.getJSONArray("mostList");
                        for (int j = 0; j < most.length(); j++) {
                            Util.setGameData(most.getJSONObject(j), mostList);
                        }
                        ChildrenBox box = new ChildrenBox().addAll((List) mostList);
                        box.title = getString(R.string.homepage_hot_game);
                        // Type 1 makes getCount return 1, so the whole list is drawn by a single
                        // HotGameView child.
                        box.type = 1;
                        map.put("mostList", box);
                    }

                    Message msg = Message.obtain();
                    msg.what = 0;
                    msg.obj = map;
                    if (noDataFlag) {
                        msg.what = 1;
                    }
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    Message msg = Message.obtain();
                    msg.what = -1;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 将GroupView全部展开
     */
    public void expandAll() {
        // Called after every append so newly added groups open, since group clicks cannot expand
        // them.
        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
            mExpandableListView.expandGroup(i);
        }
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
        // Reports a visit to the home tab each time the screen resumes.
        Util.sendTabClickInfo("homepage");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);

    }

    /**
     * 使用handler将网络请求获得的数据填充到视图上
     */
    class HomeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Map<String, Object> gameDataList = (Map<String, Object>) msg.obj;
                List<ChildrenBox> boxes = new ArrayList<ChildrenBox>();

                // A reply carrying mostList replaces the old content. The adapter is cleared and
                // refreshed, hasMore is reset, and the hot group becomes the first group.
                if (gameDataList.containsKey("mostList")) {
                    ChildrenBox box =  (ChildrenBox) gameDataList.get("mostList");
                    boxes.add(box);

                    mAdapter.clear();
                    mAdapter.notifyDataSetChanged();
                    hasMore = true;
                }
                if (gameDataList.containsKey("recommendList")) {
                    ChildrenBox box = (ChildrenBox) gameDataList.get("recommendList");
                    boxes.add(box);
                }

                // Daily groups keep the server's order after the hot group.
                if (gameDataList.containsKey("dailyPickList")) {
                    List<ChildrenBox> dailyBox = (List) gameDataList.get("dailyPickList");
                    for (ChildrenBox box:dailyBox) {
                        boxes.add(box);
                    }
                    // An empty daily list ends paging. A non-empty one hides any tip shown by an
                    // earlier failure.
                    if (dailyBox.size() == 0) {
                        hasMore = false;
                    } else {
                        mTipView.setVisibility(View.GONE);
                    }
                }
                if (gameDataList.containsKey("advertList")) {
                    mHeaderView.updateCover((List) gameDataList.get("advertList"));
                }

                // Shows the list frame again in case an earlier failure hid it.
                mPtrFrame.setVisibility(View.VISIBLE);
                mAdapter.addAll(boxes);
                expandAll();
                // Tells the container whether this reply added no groups and whether more pages
                // may follow, so the footer can update its state.
                mMoreListViewContainer.loadMoreFinish(boxes.isEmpty(), hasMore);
            }

            if (msg.what == -1) {
                // Failure path: the list is hidden, the refresh indicator is closed, and the
                // no-internet tip with a retry button is shown.
                mPtrFrame.setVisibility(View.GONE);
                // A 0 ms post runs refreshComplete on the next pass of the UI message loop, after
                // this message has been handled.
                mPtrFrame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPtrFrame.refreshComplete();
                    }
                }, 0);
                mTipView.showNoInternet();
                TextView button = mTipView.getRefreshButton();
                button.setBackgroundResource(R.drawable.login_button_background_black);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retry restarts the whole home flow. It finishes the activity held in
                        // HomeActivity.instance, starts a new HomeActivity, and finishes this one.
                        HomeActivity.instance.finish();
                        Intent intent = new Intent();
                        intent.setClass(HomePageActivity.this, HomeActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        }
    }

    /**
     * Caches a group header's subviews in the view's tag so recycled headers skip findViewById.
     */
    class HeaderViewHolder {
        TextView text;
        ImageView arrow;
        View icon;
    }


    /**
     * One list group. type chooses the renderer (1 hot games, 2 daily pick, 3 recommend), title is
     * the header text, and list holds the items.
     */
    class ChildrenBox {

        int type;

        String title;

        List<Object> list = new ArrayList<Object>();

        public Object getChildrenByIndex(int i) {
            return list.get(i);
        }

        public ChildrenBox addAll(List<Object> list) {
            this.list.addAll(list);
            return this;
        }

        public int getCount() {
            // Example: a hot box of 8 games reports 1 child, drawn by one view, while a daily box
            // of 3 picks reports 3 children.
            return type != 1 ? list.size() : 1;
        }


    }

    class HomePageAdapter extends BaseExpandableListAdapter {
        List<ChildrenBox> mChildrenList;
        Context mContext;

        public HomePageAdapter(List<ChildrenBox> childrenList, Context mContext) {
            this.mChildrenList = childrenList;
            this.mContext = mContext;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // For a type 1 group only index 0 is requested, so this returns the box's first game.
            return mChildrenList.get(groupPosition).getChildrenByIndex(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Every id is 0, and hasStableIds returns false so the list does not depend on them.
            return 0;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // The group's type decides which renderer binds the child. The list mixes HotGameView
            // and DailyRecommendItem rows.
            if (mChildrenList.get(groupPosition).type == 1) {
                convertView = initHotGame(mChildrenList.get(groupPosition), childPosition, convertView);
            } else if (mChildrenList.get(groupPosition).type == 2) {
                convertView = initDailyPick(mChildrenList.get(groupPosition), childPosition, convertView);
            } else if (mChildrenList.get(groupPosition).type == 3) {
                convertView = initRecommend(mChildrenList.get(groupPosition), childPosition, convertView);
            }

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return mChildrenList.get(groupPosition).getCount();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mChildrenList.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return mChildrenList.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            HeaderViewHolder holder;
            if (convertView == null) {
                holder = new HeaderViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.view_divide_item, parent, false);
                holder.text = (TextView) convertView.findViewById(R.id.type_content);
                holder.icon = convertView.findViewById(R.id.divider_icon);
                holder.arrow = (ImageView) convertView.findViewById(R.id.img_arrow);
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }
            // Daily groups hold a day string, which DateUtil turns into the header text and icon
            // color. Other groups show their title as it is.
            if (mChildrenList.get(groupPosition).type == 2) {
                holder.text.setText(DateUtil.dailyContent(mContext, mChildrenList.get(groupPosition).title));
                holder.icon.setBackgroundColor(DateUtil.dailyColor(mContext, mChildrenList.get(groupPosition).title));
            } else {
                holder.text.setText(mChildrenList.get(groupPosition).title);
            }
            // The arrow stays hidden because groups never collapse.
            holder.arrow.setVisibility(View.GONE);
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        private View initRecommend(ChildrenBox box, int childPosition, View convertView) {
            final DailyPick dailyPick = (DailyPick) box.getChildrenByIndex(childPosition);

            // A recycled view is reused only if it is already a DailyRecommendItem, because the
            // view handed back may be a HotGameView from another group.
            if (convertView == null) {

                convertView = new DailyRecommendItem(mContext);
            } else if (!(convertView instanceof DailyRecommendItem)) {
                convertView = new DailyRecommendItem(mContext);
            }

            ((DailyRecommendItem) convertView).update(dailyPick);
            // The listener is set again on every bind so it captures the pick now shown, not the
            // one from an earlier use of the view.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.gotoGameInfo(mContext, dailyPick.getGameData().getId(), getResources().getString(R.string.dailypick), dailyPick.getGameData().getName());
                }
            });

            return convertView;
        }

        private View initDailyPick(ChildrenBox box, int childPosition, View convertView) {
            // Each child of a daily group is one DailyPick, bound to a DailyRecommendItem that
            // opens that game's info page on click.
            final DailyPick dailyPick = (DailyPick) box.getChildrenByIndex(childPosition);

            if (convertView == null) {
                convertView = new DailyRecommendItem(mContext);
            } else if (!(convertView instanceof DailyRecommendItem)) {
                convertView = new DailyRecommendItem(mContext);
            }

            ((DailyRecommendItem) convertView).update(dailyPick);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.gotoGameInfo(mContext, dailyPick.getGameData().getId(), getResources().getString(R.string.dailypick), dailyPick.getGameData().getName());
                }
            });

            return convertView;
        }

        private View initHotGame(ChildrenBox box, int childPosition, View convertView) {
            if (convertView == null) {
                convertView = new HotGameView(mContext);
            } else if (!(convertView instanceof HotGameView)) {
                convertView = new HotGameView(mContext);
            }
            ((HotGameView) convertView).update((List<GameData>) (Object) box.list);

            return convertView;
        }


        public void addAll(List<ChildrenBox> list) {
            // An empty list leaves the adapter untouched and sends no change notice.
            if (mChildrenList != null && list.size() != 0) {
                mChildrenList.addAll(list);
                notifyDataSetChanged();
            }
        }

        public void clear() {
            // Sends no change notice itself, so HomeHandler calls notifyDataSetChanged right
            // after.
            mChildrenList.clear();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A back press is routed to the two-press exit, while the method returns false for
            // every key.
            exitByDoubleClick();
        }

        return false;
    }

    /**
     * The first press sets isExit and shows a hint. A second press within 2000 ms opens the
     * launcher's home screen and finishes this activity.
     */
    private void exitByDoubleClick() {
        if (!isExit) {
            isExit = true;
            Toast.makeText(HomePageActivity.this, getString(R.string.moreClickTip), Toast.LENGTH_SHORT).show();
            Timer tExit = new Timer();
            tExit.schedule(new TimerTask() {
                // Runs on the Timer's own thread and clears the flag, so a later back press starts
                // the cycle again.
                @Override
                public void run() {
                    isExit = false; // 取消退出
                }
            }, 2000); // 2秒后重置退出标志

        } else {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);

            finish();
        }
    }
}
