/*
 * Builds a home screen fragment that shows a header, then expandable groups of games fetched page
 * by page from a server. requestGameList runs the HTTP call on a shared executor, parses the
 * response into a map of adverts, recent games and ChildrenBox groups, and posts it to
 * HomeHandler, which updates the header view and HomePageAdapter on the handler's thread.
 * Pull-to-refresh and the retry button reset currentPage to 1 and isFirstGood to true before
 * requesting, while load-more only increments currentPage, so isFirstGood decides whether a
 * response rebuilds the groups or appends daily picks to the existing good group. A separate
 * RefreshGuess task replaces only the guess group's rows, and the title bar toggles between the
 * title and a search box that opens SearchGameActivity.
 */
package com.ixvalio.gamecenter.homepage;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.AdvertiseData;
import com.ixvalio.gamecenter.data.DailyPick;
import com.ixvalio.gamecenter.data.GameData;
import com.ixvalio.gamecenter.data.HotGameData;
import com.ixvalio.gamecenter.data.ServerData;
import com.ixvalio.gamecenter.main.BaseFragment;
import com.ixvalio.gamecenter.main.RecentGameActivity;
import com.ixvalio.gamecenter.main.SearchGameActivity;
import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.ixvalio.gamecenter.util.Util;
import com.ixvalio.gamecenter.view.DailyRecommendItem;
import com.ixvalio.gamecenter.view.PullToRefreshView;
import com.ixvalio.gamecenter.view.TipView;
import com.ixvalio.gamecenter.view.game.HotGameItem;
import com.ixvalio.gamecenter.view.loadmore.LoadMoreContainer;
import com.ixvalio.gamecenter.view.loadmore.LoadMoreHandler;
import com.ixvalio.gamecenter.view.loadmore.LoadMoreListViewContainer;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment state is changed from UI callbacks and from HomeHandler; the background request returns
 * its results only through messages to the handler.
 */
public class HomePageFragment extends BaseFragment {
    private ExpandableListView mExpandableListView;
    private HomePageAdapter mAdapter;
    private PullToRefreshView mPtrFrame;
    private HomePageHeaderView mHeaderView;
    private TipView mTipView;
    /**
     * Page sent with the next request; starts at 1, grows by one per load-more and returns to 1 on
     * refresh or retry.
     */
    private int currentPage = 1;
    /**
     * Passed to loadMoreFinish; each successful response sets it false first and back to true only
     * when mostList or goodList arrived.
     */
    private boolean hasMore = true;
    private LoadMoreListViewContainer mMoreListViewContainer;
    private HomeHandler mHandler;
    private RelativeLayout mLayoutHomePage;
    /**
     * Group types stored in ChildrenBox.type; getChildView and getGroupView pick the row view and
     * header decoration by them.
     */
    private static final int ITEM_HOT = 1;
    private static final int ITEM_GOOD = 2;
    private static final int ITEM_GUESS = 3;
    private static final int ITEM_GOOD_NO_TITLE = -1;
    private boolean noDataFlag;
    /**
     * True until the first goodList of a load has been shown: while true, goodList creates fresh
     * groups; afterwards later pages only append daily picks to the good group.
     */
    private boolean isFirstGood = true;

    /**
     * True while the search box replaces the title; the right title button flips it.
     */
    private boolean searchFlag;
    private boolean isExit;

    @Override
    protected void setName() {
        name = "首页";
    }

    @Override
    protected View setContentView() {
        setTitle("首页");
        return inflaterViewByResId(R.layout.activity_homepage);
    }

    @Override
    protected void onActivityCreatedAfter() {
        // Views must be looked up before the listeners below use them, and mHeaderView must exist
        // before it is attached to the list.
        initViews();
        setLeftImage(R.drawable.recent_play);
        setRightImage(R.drawable.search);
        isFirstGood = true;
        setTitleLeftOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), RecentGameActivity.class);
                getActivity().startActivity(intent);

            }
        });

        mHandler = new HomeHandler();
        mAdapter = new HomePageAdapter(new ArrayList<ChildrenBox>(), getContext());
        // Added before setAdapter: before API 19 ListView only accepts header views added ahead of
        // the adapter.
        mExpandableListView.addHeaderView(mHeaderView);
        mExpandableListView.setAdapter(mAdapter);
        mExpandableListView.setHeaderDividersEnabled(false);
        mExpandableListView.setDivider(null);
        mExpandableListView.setDividerHeight(0);
        // No group indicator is needed, since groups never collapse.
        mExpandableListView.setGroupIndicator(null);
        mExpandableListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Consuming every group click stops the list from toggling a group; expandAll opens all
        // groups after each load.
        mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // groups always stay expanded
                return true;
            }
        });

        mMoreListViewContainer = (LoadMoreListViewContainer) findContentViewById(R.id.load_more_list_view_container);
        mMoreListViewContainer.useBadoFooter();
        mMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer loadMoreContainer) {
                // The page number is advanced before the request and a failed request does not
                // roll it back, so the next load-more asks for the page after it.
                currentPage++;
                requestGameList(PreferencesUtil.getInstance().getUID(), currentPage, mHandler);
            }
        });

        mMoreListViewContainer.setExtraOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // An empty adapter has no header row to measure.
                if (totalItemCount == 0) {
                    return;
                }
                // parallax effect on the header while the list is scrolled
                if (firstVisibleItem == 0 && view.getChildCount() > 0 && view.getChildAt(0) != null) {
                    int t = view.getChildAt(0).getTop();
                    mHeaderView.mLine1Box.setTranslationY((float) (-(t * 0.9)));
                    mHeaderView.mLine2Box.setTranslationY(-t / 2f);
                }
            }
        });

        mPtrFrame.setPtrHandler(new PtrHandler() {

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The spinner is dismissed after a fixed 1800 ms whether or not the request has
                // returned.
                mPtrFrame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPtrFrame.refreshComplete();
                    }
                }, 1800);
                // Resetting both fields makes the response rebuild the groups from page 1 instead
                // of appending to them.
                currentPage = 1;
                isFirstGood = true;
                requestGameList(PreferencesUtil.getInstance().getUID(), 1, mHandler);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A refresh can start only when the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mExpandableListView, header);
            }
        });

        final EditText searchContent = getSearch();
        searchContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus hides the keyboard; gaining it clears the hint, which the title
                // button sets again each time the box opens.
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchContent.getWindowToken(), 0);
                } else {
                    searchContent.setHint("");
                }
            }
        });
        // Hint text drawn at 12 across its whole length; the true argument makes that size dip
        // rather than pixels.
        final SpannableString ss = new SpannableString(getString(R.string.search_tip)); 
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(12,true); 
        ss.setSpan(ass,0,ss.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        searchContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Send from the keyboard or an Enter key event; event is null for plain IME
                // actions, hence the null check.
                if (actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // Closes the search box like the second title-button tap, but without
                    // animating the title back in.
                    searchFlag = false;
                    searchContent.clearAnimation();
                    searchContent.setVisibility(View.GONE);
                    
                    String keyword = searchContent.getText().toString().trim();
                    searchContent.setText("");
                    mTvTitle.setVisibility(View.VISIBLE);
                    handled = true;
                    // Blank or whitespace-only input just closes the box.
                    if (keyword.length() > 0) {
                        Intent intent = new Intent();
                        intent.putExtra("keyword", keyword);
                        intent.setClass(getActivity(), SearchGameActivity.class);
                        getActivity().startActivity(intent);
                    }

                }
                return handled;
            }
        });

        setTitleRightOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // First tap swaps the title for the search box and scales it in from its centre
                // over 400 ms; fillAfter keeps it at full size afterwards.
                if (!searchFlag) {
                    searchFlag = true;
                    mTvTitle.clearAnimation();
                    mTvTitle.setVisibility(View.GONE);
                    searchContent.setHint(new SpannedString(ss));
                    searchContent.setVisibility(View.VISIBLE);
                    ScaleAnimation inAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                    inAnimation.setFillAfter(true);
                    inAnimation.setDuration(400);
                    searchContent.startAnimation(inAnimation);
                } else {
                    // Second tap hides the box, scales the title back in and searches with
                    // whatever was typed.
                    searchFlag = false;
                    searchContent.clearAnimation();
                    searchContent.setVisibility(View.GONE);
                    mTvTitle.setVisibility(View.VISIBLE);
                    ScaleAnimation inAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                    inAnimation.setFillAfter(true);
                    inAnimation.setDuration(400);
                    mTvTitle.startAnimation(inAnimation);
                    String keyword = searchContent.getText().toString().trim();
                    searchContent.setText("");
                    if (keyword.length() > 0) {
                        Intent intent = new Intent();
                        intent.putExtra("keyword", keyword);
                        intent.setClass(getActivity(), SearchGameActivity.class);
                        getActivity().startActivity(intent);
                    }
                }
            }
        });

        // First load at page 1; results arrive through mHandler.
        requestGameList(PreferencesUtil.getInstance().getUID(), currentPage, mHandler);
    }

    /**
     * Only looks views up and creates mHeaderView, so onActivityCreatedAfter can attach it to the
     * list.
     */
    private void initViews() {
        mLayoutHomePage = (RelativeLayout) findContentViewById(R.id.homepage);
        mPtrFrame = (PullToRefreshView) findContentViewById(R.id.rotate_header_scrollview_frame);
        mExpandableListView = (ExpandableListView) findContentViewById(R.id.expandlistview);
        mTipView = (TipView) findContentViewById(R.id.tipview);
        mHeaderView = new HomePageHeaderView(getActivity());
    }

    /**
     * Runs on ServerData.executorService, so the network call and JSON parsing stay off the
     * calling thread. Each run ends in one message to handler: what 0 (or 1 when noDataFlag is
     * set) with a map keyed advertList, recentList, guessList, mostList and goodList for whichever
     * sections the response holds, or what -1 if anything throws.
     */
    private void requestGameList(final int uid, final int page, final Handler handler) {
        ServerData.executorService.submit(new Runnable() {

            @Override
            public void run() {
                List<NameValuePair> paramList = new ArrayList<NameValuePair>();
                BasicNameValuePair param = new BasicNameValuePair("uid", String.valueOf(uid));
                paramList.add(param);
                param = new BasicNameValuePair("page", String.valueOf(page));
                paramList.add(param);
                // page goes both in the query string and in the parameter list.
                JSONObject json = Util.HttpRequest("https://api.gamecenter.example/app/game/getmainpagegamelistv3?page="
                        + page, paramList, handler);
                Map<String, Object> map = new HashMap<String, Object>();
                // A null json from HttpRequest makes json.getJSONObject throw, which lands in the
                // catch and is reported as -1 like any parse error.
                try {
                    JSONObject datas = json.getJSONObject("data");

                    if (datas.has("advertList")) {
                        List<AdvertiseData> advertList = new ArrayList<AdvertiseData>();
                        JSONArray array = datas.getJSONArray("advertList");
                        for (int j = 0; j < array.length(); j++) {
                            advertList.add(AdvertiseData.parse(array.getJSONObject(j)));
                        }
                        map.put("advertList", advertList);
                    }

                    if (datas.has("recentList")) {
                        List<GameData> recentList = new ArrayList<GameData>();
                        JSONArray array = datas.getJSONArray("recentList");
                        JSONObject latestData;
                        // An empty recentList adds no key, so the handler treats it like a missing
                        // one and, on a first load, hides the recent strip.
                        if (array.length() != 0) {
                            for (int j = 0; j < array.length(); j++) {
                                latestData = array.getJSONObject(j);
                                Util.setGameData(latestData, recentList);
                            }
                            map.put("recentList", recentList);
                        }
                    }

                    if (datas.has("guessList")) {
                        List<GameData> guessList = new ArrayList<GameData>();
                        JSONArray most = datas.getJSONArray("guessList");
                        JSONObject mostData;
                        for (int j = 0; j < most.length(); j++) {
                            mostData = most.getJSONObject(j);

                            Util.setGameData(mostData, guessList);
                        }
                        // group the games into rows of four
                        List<GameData> gameDatas = new ArrayList<GameData>();
                        ChildrenBox box = new ChildrenBox();
                        for (int i = 0; i < guessList.size(); i++) {
                            gameDatas.add(guessList.get(i));
                            // i % 4 == 3 closes a row after every fourth game. With 10 games, rows
                            // close at i = 3 and i = 7, and the two left over form a shorter third
                            // row below; with 8 games nothing is left over.
                            if (i % 4 == 3) {
                                box.list.add(new HotGameData(gameDatas));
                                gameDatas = new ArrayList<GameData>();
                            }
                        }
                        // Only a non-empty remainder becomes a row, so no empty HotGameData is
                        // added.
                        if (gameDatas == null || gameDatas.size() == 0) {
                        } else {
                            box.list.add(new HotGameData(gameDatas));
                        }
                        box.title = getString(R.string.homepage_guess);
                        box.type = ITEM_GUESS;
                        map.put("guessList", box);
                    }

                    // isNull is true both when mostList is absent and when it is JSON null, so
                    // either case skips the hot group.
                    if (!datas.isNull("mostList")) {
                        List<GameData> mostList = new ArrayList<GameData>();
                        JSONArray most = datas.getJSONArray("mostList");
                        JSONObject mostData;
                        for (int j = 0; j < most.length(); j++) {
                            mostData = most.getJSONObject(j);

                            Util.setGameData(mostData, mostList);
                        }
                        List<GameData> gameDatas = new ArrayList<GameData>();
                        ChildrenBox box = new ChildrenBox();
                        for (int i = 0; i < mostList.size(); i++) {
                            gameDatas.add(mostList.get(i));
                            // Same four-per-row grouping as the guess list.
                            if (i % 4 == 3) {
                                box.list.add(new HotGameData(gameDatas));
                                gameDatas = new ArrayList<GameData>();
                            }
                        }
                        if (gameDatas == null || gameDatas.size() == 0) {
                        } else {
                            box.list.add(new HotGameData(gameDatas));
                        }
                        box.title = getString(R.string.homepage_hot_game);
                        box.type = ITEM_HOT;
                        map.put("mostList", box);
                    }

                    if (datas.has("goodList")) {
                        JSONArray array = datas.getJSONArray("goodList");
                        List<DailyPick> goodList = new ArrayList<DailyPick>();
                        for (int i = 0; i < array.length(); i++) {
                            DailyPick dailyPick = DailyPick.parse(array.getJSONObject(i));
                            goodList.add(dailyPick);
                        }
                        // The raw List cast lets the DailyPick list go into ChildrenBox's
                        // List<Object>; each pick stays one child row.
                        ChildrenBox box = new ChildrenBox().addAll((List) goodList);
                        box.title = getString(R.string.homepage_good);
                        box.type = ITEM_GOOD;
                        map.put("goodList", box);
                    }

                    // Sent after every section is parsed, so the handler receives one complete map
                    // per page.
                    Message msg = Message.obtain();
                    msg.what = 0;
                    msg.obj = map;
                    if (noDataFlag == true) {
                        msg.what = 1;
                    }
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    // The partly built map is dropped; the handler shows the no-connection tip for
                    // what -1.
                    Message msg = Message.obtain();
                    msg.what = -1;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Groups start collapsed when added and group clicks cannot open them, so this runs after each
     * successful load to show every child.
     */
    public void expandAll() {
        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
            mExpandableListView.expandGroup(i);
        }
    }

    /**
     * One list group: title labels its header, type chooses the child view, and list holds
     * HotGameData rows of up to four games or DailyPick entries.
     */
    class ChildrenBox {
        String title;
        List<Object> list = new ArrayList<Object>();
        int type;

        public Object getChildrenByIndex(int index) {
            return list.get(index);
        }

        /**
         * Returns this so a box can be created and filled in one expression.
         */
        public ChildrenBox addAll(List<Object> list) {
            this.list.addAll(list);
            return this;
        }

        public int getCount() {
            return list.size();
        }
    }

    /**
     * Adapter over mChildrenList; each change below is followed by notifyDataSetChanged except
     * clear, whose caller notifies.
     */
    class HomePageAdapter extends BaseExpandableListAdapter {

        List<ChildrenBox> mChildrenList;
        Context mContext;
        List<Integer> color;

        public HomePageAdapter(List<ChildrenBox> mChildrenList, Context mContext) {
            this.mChildrenList = mChildrenList;
            this.mContext = mContext;

            // Header accent colours, cycled by group position.
            color = new ArrayList<Integer>();
            color.add(getResources().getColor(R.color.yellow));
            color.add(getResources().getColor(R.color.red));
            color.add(getResources().getColor(R.color.green));
            color.add(getResources().getColor(R.color.blue));
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mChildrenList.get(groupPosition).getChildrenByIndex(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are constant, which is why hasStableIds reports false.
            return 0;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                ViewGroup parent) {
            // The child view is built by the group's type; any other type returns convertView as
            // passed.
            int flag = mChildrenList.get(groupPosition).type;
            if (flag == ITEM_GUESS) {
                convertView = initGuess(mChildrenList.get(groupPosition), childPosition, convertView);
            } else if (flag == ITEM_HOT) {
                convertView = initHotGame(mChildrenList.get(groupPosition), childPosition, convertView);
            } else if (flag == ITEM_GOOD) {
                convertView = initGood(mChildrenList.get(groupPosition), childPosition, convertView);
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
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {

            final int type = mChildrenList.get(groupPosition).type;
            HeaderViewHolder holder;
            // Header views are inflated once and their subviews cached in a HeaderViewHolder set
            // as the view's tag.
            if (convertView == null) {

                holder = new HeaderViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.view_divide_item, parent, false);
                holder.root = convertView.findViewById(R.id.layout_root);
                holder.text = (TextView) convertView.findViewById(R.id.type_content);
                holder.more = (TextView) convertView.findViewById(R.id.tv_more);
                holder.icon = convertView.findViewById(R.id.divider_icon);
                holder.arrow = (ImageView) convertView.findViewById(R.id.img_arrow);
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }
            // Every bind resets visibility first, because a recycled header may come from a group
            // of another type and would otherwise keep its arrow or more link.
            holder.root.setVisibility(View.VISIBLE);
            holder.arrow.setVisibility(View.GONE);
            holder.more.setVisibility(View.GONE);
            // Group 5 gets colour 5 % 4 = 1, the second entry.
            holder.icon.setBackgroundColor(color.get(groupPosition % color.size()));
            holder.text.setText(mChildrenList.get(groupPosition).title);
            if (type == ITEM_GUESS) {
                holder.arrow.setVisibility(View.VISIBLE);
                holder.arrow.setImageResource(R.drawable.ic_homepage_exchange);
                // The exchange arrow asks for a fresh guess list; RefreshGuess then replaces the
                // guess group's rows.
                holder.arrow.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        new RefreshGuess().execute(new String[] { String.valueOf(PreferencesUtil.getInstance().getUID()) });

                    }
                });
            } else if (type == ITEM_HOT) {
                holder.more.setVisibility(View.VISIBLE);
                // The more link opens HomePageMostActivity.
                holder.more.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), HomePageMostActivity.class);
                        startActivity(intent);
                    }
                });
            }
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Rows handle their own taps through listeners set by the init methods, so children
            // are not selectable list items.
            return false;
        }

        /**
         * Builds a daily-pick row, reusing convertView only when it is already a
         * DailyRecommendItem, since groups of different types share recycled views; a tap opens
         * the game's info page labelled with the dailypick string.
         */
        private View initRecommend(ChildrenBox box, final int childPosition, View convertView) {
            final DailyPick dailyPick = (DailyPick) box.getChildrenByIndex(childPosition);
            if (convertView == null) {
                convertView = new DailyRecommendItem(getActivity());
            } else {
                if (!(convertView instanceof DailyRecommendItem)) {
                    convertView = new DailyRecommendItem(getActivity());
                }
            }
            ((DailyRecommendItem) convertView).update(dailyPick);
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Util.gotoGameInfo(getActivity(), dailyPick.getGameData().getId(), getResources().getString(
                            R.string.dailypick),dailyPick.getGameData().getName());

                }
            });
            return convertView;

        }

        /**
         * Same row and tap behaviour as initRecommend.
         */
        private View initDailyPick(ChildrenBox box, final int childPosition, View convertView) {
            final DailyPick dailyPick = (DailyPick) box.getChildrenByIndex(childPosition);
            if (convertView == null) {
                convertView = new DailyRecommendItem(getActivity());
            } else {
                if (!(convertView instanceof DailyRecommendItem)) {
                    convertView = new DailyRecommendItem(getActivity());
                }
            }
            ((DailyRecommendItem) convertView).update(dailyPick);
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Util.gotoGameInfo(getActivity(), dailyPick.getGameData().getId(), getResources().getString(
                            R.string.dailypick),dailyPick.getGameData().getName());

                }
            });
            return convertView;
        }

        /**
         * Guess and hot rows share HotGameItem and differ only in the label string and the boolean
         * passed to update.
         */
        private View initGuess(ChildrenBox box, final int childPosition, View convertView) {
            HotGameData hotGameData = (HotGameData) box.getChildrenByIndex(childPosition);
            if (convertView == null) {
                convertView = new HotGameItem(getActivity());
            } else {
                if (!(convertView instanceof HotGameItem)) {
                    convertView = new HotGameItem(getActivity());
                }
            }
            ((HotGameItem) convertView).update(hotGameData, getString(R.string.homepage_guess), false);
            return convertView;
        }

        private View initHotGame(ChildrenBox box, final int childPosition, View convertView) {
            HotGameData hotGameData = (HotGameData) box.getChildrenByIndex(childPosition);
            if (convertView == null) {
                convertView = new HotGameItem(getActivity());
            } else {
                if (!(convertView instanceof HotGameItem)) {
                    convertView = new HotGameItem(getActivity());
                }
            }
            ((HotGameItem) convertView).update(hotGameData, getString(R.string.homepage_hot_game), true);
            return convertView;
        }

        /**
         * Good-group rows; the info page opened on tap is labelled with homepage_good instead of
         * dailypick.
         */
        private View initGood(ChildrenBox bo, final int childPosition, View convertView) {
            final DailyPick dailyPick = (DailyPick) bo.getChildrenByIndex(childPosition);
            if (convertView == null) {
                convertView = new DailyRecommendItem(getActivity());
            } else {
                if (!(convertView instanceof DailyRecommendItem)) {
                    convertView = new DailyRecommendItem(getActivity());
                }
            }
            ((DailyRecommendItem) convertView).update(dailyPick);
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Util.gotoGameInfo(getActivity(), dailyPick.getGameData().getId(), getResources().getString(
                            R.string.homepage_good),dailyPick.getGameData().getName());

                }
            });
            return convertView;
        }

        /**
         * Appends groups after the existing ones; an empty list or a null backing list changes
         * nothing.
         */
        public void addAll(List<ChildrenBox> list) {
            if (mChildrenList == null || list.size() == 0) {
                return;
            }
            mChildrenList.addAll(list);
            notifyDataSetChanged();
        }

        /**
         * Positions in mChildrenList of the good and guess groups, set by HomeHandler while it
         * builds the groups; both start at 0.
         */
        int goodIndex = 0;
        int guessIndex = 0;

        public void setGoodIndex(int goodIndex) {
            this.goodIndex = goodIndex;
        }

        public int getGoodIndex() {
            return goodIndex;
        }

        public void setGuessIndex(int guessIndex) {
            this.guessIndex = guessIndex;
        }

        public int getGuessIndex() {
            return guessIndex;
        }

        /**
         * Appends a later page's daily picks to the good group; an empty list or a goodIndex past
         * the end is ignored.
         */
        public void addGood(List<Object> box) {
            if (box == null || box.size() == 0 || mChildrenList == null) {
                return;
            }
            if (getGoodIndex() >= mChildrenList.size()) {
                return;
            }
            mChildrenList.get(getGoodIndex()).addAll(box);
            notifyDataSetChanged();

        }

        /**
         * Replaces the guess group's rows in place, so the group keeps its header and position; an
         * out-of-range guessIndex leaves everything unchanged.
         */
        public void updateGuess(List<Object> box) {
            if (mChildrenList != null && mChildrenList.size() > getGuessIndex() && getGuessIndex() >= 0) {
                mChildrenList.get(getGuessIndex()).list.clear();
                mChildrenList.get(getGuessIndex()).list.addAll(box);
                notifyDataSetChanged();
            }
        }

        /**
         * HomeHandler calls notifyDataSetChanged right after this.
         */
        public void clear() {
            mChildrenList.clear();
        }
    }

    /**
     * Fetches only the guess list for the given uid in doInBackground and hands the new rows to
     * the adapter in onPostExecute, which AsyncTask runs on the main thread.
     */
    class RefreshGuess extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            // Falls back to uid "0" when no argument is passed.
            String uid = "0";
            if (params != null && params.length >= 1) {
                uid = params[0];
            }

            List<NameValuePair> paramList = new ArrayList<NameValuePair>();
            paramList.add(new BasicNameValuePair("uid", uid));
            JSONObject json = Util.HttpRequest("https://api.gamecenter.example/app/game/getguesslist", paramList, null);
            // A failed request returns an empty string; parsing it in onPostExecute throws
            // JSONException, which is caught, so the guess group stays as it was.
            if (json == null) {
                return "";
            }
            return json.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result == null) {
                return;
            }
            try {
                JSONObject json = new JSONObject(result);
                // Only status 1 is applied; any other status leaves the guess group unchanged.
                int flag = json.getInt("status");
                if (1 == flag) {
                    JSONObject data = json.getJSONObject("data");
                    if (data.has("guessList")) {
                        List<Object> resultList = new ArrayList<Object>();
                        List<GameData> guessList = new ArrayList<GameData>();
                        JSONArray most = data.getJSONArray("guessList");
                        JSONObject mostData;
                        for (int j = 0; j < most.length(); j++) {
                            mostData = most.getJSONObject(j);

                            Util.setGameData(mostData, guessList);
                        }
                        // Same rows-of-four grouping as requestGameList, e.g. 6 games become a row
                        // of 4 and a row of 2.
                        List<GameData> gameDatas = new ArrayList<GameData>();
                        for (int i = 0; i < guessList.size(); i++) {
                            gameDatas.add(guessList.get(i));
                            if (i % 4 == 3) {
                                resultList.add(new HotGameData(gameDatas));
                                gameDatas = new ArrayList<GameData>();
                            }
                        }
                        if (gameDatas == null || gameDatas.size() == 0) {
                        } else {
                            resultList.add(new HotGameData(gameDatas));
                        }
                        // Runs on the main thread, so the adapter can be changed directly.
                        mAdapter.updateGuess(resultList);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Caches a group header's subviews so getGroupView skips findViewById on recycled views.
     */
    class HeaderViewHolder {
        View root;
        TextView text;
        TextView more;
        View icon;
        ImageView arrow;
    }

    /**
     * Applies request results; built in onActivityCreatedAfter, it is bound to that thread's
     * looper, so handleMessage runs there and can change views.
     */
    class HomeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // Stays false unless this page carried mostList or goodList.
                hasMore = false;
                @SuppressWarnings("unchecked")
                Map<String, Object> gameDataList = (Map<String, Object>) msg.obj;
                List<ChildrenBox> boxes = new ArrayList<ChildrenBox>();
                if (gameDataList.containsKey("advertList")) {
                    mHeaderView.updateCover((List<AdvertiseData>) gameDataList.get("advertList"));
                }
                if (gameDataList.containsKey("recentList")) {
                    mHeaderView.updateRecent((List<GameData>) gameDataList.get("recentList"));
                } else if (isFirstGood) {
                    mHeaderView.hideRecent();
                }
                if (gameDataList.containsKey("guessList")) {
                    ChildrenBox box = (ChildrenBox) gameDataList.get("guessList");
                    boxes.add(box);
                    // Guess is added first, so guessIndex is 0 whenever the guess group is
                    // present.
                    mAdapter.setGuessIndex(boxes.size() - 1);
                }
                if (gameDataList.containsKey("mostList")) {
                    ChildrenBox box = (ChildrenBox) gameDataList.get("mostList");
                    boxes.add(box);
                    // A mostList comes with a fresh main page, so existing groups are dropped
                    // here; the new boxes are added to the adapter only by the goodList branch
                    // below, on a first load.
                    mAdapter.clear();
                    mAdapter.notifyDataSetChanged();
                    hasMore = true;

                }
                if (gameDataList.containsKey("goodList")) {
                    ChildrenBox box = (ChildrenBox) gameDataList.get("goodList");
                    // On a first load all boxes go in at once in the order guess, hot, good, and
                    // goodIndex points at the last one. With all three present, guessIndex is 0
                    // and goodIndex is 2.
                    if (isFirstGood) {
                        boxes.add(box);
                        mAdapter.setGoodIndex(boxes.size() - 1);
                        mAdapter.addAll(boxes);
                        isFirstGood = !isFirstGood;
                    } else {
                        // Later pages only extend the existing good group.
                        mAdapter.addGood(box.list);
                    }
                    hasMore = true;
                }
                mTipView.setVisibility(View.GONE);
                mPtrFrame.setVisibility(View.VISIBLE);
                // Groups just added start collapsed; this opens them.
                expandAll();
                // Passes whether this response produced no new groups and whether more may follow.
                mMoreListViewContainer.loadMoreFinish(boxes.isEmpty(), hasMore);
            } 

            if (msg.what == -1) {
                // Hides the list and ends any pull-to-refresh animation on the next loop pass
                // before showing the no-connection tip.
                mPtrFrame.setVisibility(View.GONE);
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
                        // Retry restarts from page 1 as a fresh first load.
                        currentPage = 1;
                        isFirstGood = true;
                        requestGameList(PreferencesUtil.getInstance().getUID(), currentPage, mHandler);
                    }
                });
            }
        }
    }

    /**
     * Reports a homepage tab click through Util each time the fragment is entered.
     */
    @Override
    protected void enterFragment() {
        Util.sendTabClickInfo("homepage");
    }
}
