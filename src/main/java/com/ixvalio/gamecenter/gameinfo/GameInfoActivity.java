/*
 * Shows one game's information screen: a leaderboard tab and a detail tab under a shared header
 * that holds the abstract, the title and the start button. onCreate reads the game id, source tag
 * and name from the Intent, shows the passed name, and starts requestGameInfo on the shared
 * executor. UpdateHandler gets the result on the main thread and either builds the tabs and fills
 * the views, or turns the tip view into a no-network or error notice. Each tab's list reports its
 * scrolling to onScroll, which slides the header up. onPageSelected then scrolls the newly shown
 * list to match the header's current offset.
 */
package com.ixvalio.gamecenter.gameinfo;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.GameData;
import com.ixvalio.gamecenter.data.ServerData;
import com.ixvalio.gamecenter.util.DensityUtil;
import com.ixvalio.gamecenter.util.LogUtils;
import com.ixvalio.gamecenter.util.NetWorkTypeUtils;
import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.ixvalio.gamecenter.util.Util;
import com.ixvalio.gamecenter.view.PagerSlidingTabStrip;
import com.ixvalio.gamecenter.view.TipView;
import com.ixvalio.gamecenter.view.scrollview.ScrollTabHolder;
import com.ixvalio.gamecenter.view.scrollview.ScrollTabHolderFragment;
import com.nineoldandroids.view.ViewHelper;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 游戏信息界面, 主要包含游戏描述及游戏排行榜两个界面的切换. (游戏描述, 排行榜界面需要来自从服务器获取的信息, 所以这部分也在该类管理.)
 */
public class GameInfoActivity extends FragmentActivity implements ScrollTabHolder, ViewPager.OnPageChangeListener {
    // 游戏id
    private int gid;
    // 游戏排行榜Fragment
    private GameRankFragment gameRank;
    // 游戏描述Fragment
    private GameDetailFragment gameDetail;
    // 游戏描述布局对象
    private GameAbstractView gameAbstract;
    // 返回按钮
    private View backButton;
    // 游戏标题
    private TextView title;
    // 游戏数据
    private GameData gameData;
    // 游戏开始按钮
    private View gameStart;
    // 上下文
    private Context context;
    // 提示布局对象
    private TipView mTipView;
    /**
     * Set on the first global layout after initTab, so the placeholder headers get the header area
     * height just once.
     */
    private boolean headersSized;
    private View root;
    private View mHeaderArea;
    private LocalActivityManager manager;
    private TabHost tabHost;
    private ImageView tabBackButton;
    //ViewPager
    private ViewPager viewPager;
    private PagerSlidingTabStrip mPagerSlidingTabStrip;
    private PagerAdapter mPagerAdapter;
    /**
     * Source tag passed to Util.startGame; onCreate replaces it with the "from" extra, which may
     * be null.
     */
    private String where = "where";
    private String gname = ""; // 从Intent传递过来的游戏名称
    /**
     * Pages in adapter order: the rank fragment at index 0 when a board exists, then the detail
     * fragment. PagerAdapter.getItem indexes into this list.
     */
    private ArrayList<ScrollTabHolderFragment> listViews;
    /**
     * Set by initTab when the game reports at least one board; it decides both the page count and
     * the titles in PagerAdapter.
     */
    private boolean boardFlag = false; //是否有排行榜

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved bundle means the superclass restores no fragments from
        // an earlier instance; the pages are always built anew by initTab once the request
        // returns.
        super.onCreate(null);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_gameinfo);
        this.context = this;
        Intent intent = this.getIntent();
        // Becomes -1 when the extra is absent; the value is sent unchanged as the gid request
        // parameter.
        gid = intent.getIntExtra("gid", -1);
        where = intent.getStringExtra("from");
        gname = intent.getStringExtra("gameName");

        backButton = this.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backButton.getVisibility() == View.VISIBLE) {
                    GameInfoActivity.this.finish();
                }
            }
        });
        this.title = (TextView) this.findViewById(R.id.game_title);
        this.gameAbstract = (GameAbstractView) this.findViewById(R.id.game_abstract);
        gameStart = this.findViewById(R.id.game_start_button);
        mTipView = (TipView) this.findViewById(R.id.mask);
        viewPager = (ViewPager) this.findViewById(R.id.view_pager);
        root = findViewById(R.id.root);
        mHeaderArea = findViewById(R.id.header_area);
        mPagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.gameinfo_tab);
        // 先显示传入的游戏名称, 请求返回后再更新
        if (gname != null) {
            title.setText(gname);
        }
        // The handler is created here on the main thread, so its handleMessage runs on that thread
        // and may touch views.
        requestGameInfo(gid, 0, new UpdateHandler(this));
    }

    /**
     * 初始化游戏标题及开始按钮
     *
     * @param gameData
     */
    private void init(final GameData gameData) {
        // Overwrites the provisional name set in onCreate with the name from the server reply.
        title.setText(gameData.getName());
        gameStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Launches the game with the source tag, then closes this screen.
                Util.startGame(context, gameData, where);
                GameInfoActivity.this.finish();
            }
        });
    }

    /**
     * 初始化排行榜及游戏描述标签页
     *
     * @param gameData
     */
    private void initTab(final GameData gameData) {
        // A board count of 0 or less leaves boardFlag false, so only the detail page is created.
        if (gameData.getBoardNum() >= 1)
            boardFlag = true;
        listViews = new ArrayList<>();
        if(boardFlag){
            gameRank = new GameRankFragment();
            Bundle args = new Bundle();
            args.putInt("gid", gid);
            // Position arguments match each fragment's index in listViews. The rank fragment
            // passes its value back as pagePosition, so onScroll can ignore a page that is not
            // current.
            args.putInt("position", 0);
            gameRank.setArguments(args);
            listViews.add(gameRank);
        }
        gameDetail = new GameDetailFragment();
        Bundle args2 = new Bundle();
        // Detail is page 1 after the leaderboard, or page 0 when it is the only page.
        if(boardFlag){
            args2.putInt("position", 1);
        }else{
            args2.putInt("position", 0);
        }
        gameDetail.setArguments(args2);
        listViews.add(gameDetail);

        // The header height is known only after layout, so the placeholder headers are sized on
        // the first layout pass. The headersSized flag makes every later pass do nothing.
        viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!headersSized) {
                    headersSized = true;
                    if(boardFlag) {
                        // 添加空页头,以保证排行榜界面向下滚动时,能把头部的游戏描述,游戏标题布局以及启动按钮布局向下滚动.
                        gameRank.addEmptyHeader(mHeaderArea.getHeight());
                    }
                    // Sized to the header area's measured height, so each list's first real row
                    // starts just below the overlaid header.
                    gameDetail.addEmptyHeader(mHeaderArea.getHeight());
                }
            }
        });
        mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
        // The activity becomes the ScrollTabHolder of each page handed out by getItem, which
        // routes list scrolls to onScroll.
        mPagerAdapter.setTabHolderScrollingContent(this);
        // There are at most two pages, so a limit of 2 keeps every page created once the adapter
        // is set.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(mPagerAdapter);
        mPagerSlidingTabStrip.setViewPager(viewPager);
        mPagerSlidingTabStrip.setOnPageChangeListener(this);
        mPagerSlidingTabStrip.setShouldExpand(true);
        mPagerSlidingTabStrip.setUnderlineColor(getResources().getColor(R.color.app_theme_main_color));
        mPagerSlidingTabStrip.setUnderlineHeight(1);
        mPagerSlidingTabStrip.setTextColor(getResources().getColor(R.color.black_alpha_50));
        mPagerSlidingTabStrip.setTextSize(DensityUtil.dip2px(getApplicationContext(), 12));
        mPagerSlidingTabStrip.setDividerColor(getResources().getColor(R.color.grey));
        mPagerSlidingTabStrip.setIndicatorColor(getResources().getColor(R.color.app_theme_main_color));
        mPagerSlidingTabStrip.setIndicatorHeight(DensityUtil.dip2px(this, 4));
        mPagerSlidingTabStrip.setIndicatorPadding(DensityUtil.dip2px(this, 12));
        // Opens on the first page: the leaderboard when it exists, otherwise the detail page.
        viewPager.setCurrentItem(0);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        SparseArrayCompat<ScrollTabHolder> scrollTabHolders = mPagerAdapter.getScrollTabHolders();
        ScrollTabHolder currentHolder = scrollTabHolders.valueAt(position);

        // The height passed is the still-visible part of the header. For example, a 600 px header
        // translated by -200 gives 400, and the selected list is scrolled so its rows line up
        // under that visible part.
        currentHolder.adjustScroll((int) (mHeaderArea.getHeight() + ViewHelper.getTranslationY(mHeaderArea)));
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void adjustScroll(int scrollHeight) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount, int pagePosition) {

        // Only the visible page moves the header, so scroll callbacks from the off-screen list are
        // ignored.
        if (viewPager.getCurrentItem() == pagePosition) {
            int scrollY = getScrollY(view);
            // The translation follows the list scroll but is clamped so the tab strip stays on
            // screen. With a 600 px header and a 100 px strip, the lower bound is -500: scrollY
            // 200 gives -200, and scrollY 800 gives -500.
            mHeaderArea.setTranslationY(Math.max(-scrollY, -(mHeaderArea.getHeight() - mPagerSlidingTabStrip.getHeight())));
        }
    }

    /**
     * Estimates how far the list has scrolled. Every item above the first visible child is counted
     * at that child's height, and the header area height is added once the placeholder at position
     * 0 has scrolled off.
     */
    private int getScrollY(AbsListView view) {
        View c = view.getChildAt(0);
        if (c == null) {
            // A list with no children counts as unscrolled.
            return 0;
        }

        int firstVisiblePosition = view.getFirstVisiblePosition();
        int top = c.getTop();

        int headerHeight = 0;
        if (firstVisiblePosition >= 1) {
            headerHeight = mHeaderArea.getHeight();
        }

        // Example: first visible position 2, child height 120, child top -30 and a 600 px header
        // give 30 + 240 + 600 = 870.
        return -top + firstVisiblePosition * c.getHeight() + headerHeight;
    }
    /**
     * Supplies the listViews fragments to the ViewPager and records each one as a ScrollTabHolder,
     * so onPageSelected can realign it.
     */
    public class PagerAdapter extends FragmentPagerAdapter {

        private final String[] TITLES = {"排行动态", "详细信息",};

        private ScrollTabHolder mListener;
        private SparseArrayCompat<ScrollTabHolder> mScrollTabHolders;

        public PagerAdapter(FragmentManager fm) {
            super(fm);
            this.mScrollTabHolders = new SparseArrayCompat<>();
        }

        public void setTabHolderScrollingContent(ScrollTabHolder listener) {
            mListener = listener;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Without a board the single page is the detail page, so its title is used whatever
            // the position.
            return !boardFlag ? TITLES[1] : TITLES[position];
        }

        @Override
        public int getCount() {
            return !boardFlag ? 1 : TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {
            ScrollTabHolderFragment fragment = listViews.get(position);
            // FragmentPagerAdapter calls getItem only when it must create a page's fragment, so
            // this map fills as pages are first built.
            mScrollTabHolders.put(position, fragment);
            if (mListener != null) {
                fragment.setScrollTabHolder(mListener);
            }
            return fragment;
        }

        public SparseArrayCompat<ScrollTabHolder> getScrollTabHolders() {
            return mScrollTabHolders;
        }
    }
    /**
     * 向服务器发送获取游戏信息的请求, 并以异步的方式进行请求.
     *
     * @param gid     游戏id
     * @param flag    为1时附带isFromBanner参数
     * @param handler 用于处理返回信息的Handler
     */
    public static void requestGameInfo(final int gid, final int flag, final Handler handler) {
        // Runs on the shared executor. The outcome is posted to the handler: what 0 with the
        // GameData in obj, or -1 when the request returned null or its reply could not be read.
        ServerData.executorService.submit(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<>();
                NameValuePair param1 = new BasicNameValuePair("gid", String.valueOf(gid));
                params.add(param1);
                // The stored user id is sent with every request alongside the game id.
                NameValuePair param2 = new BasicNameValuePair("uid", String.valueOf(PreferencesUtil.getInstance().getUID()));
                params.add(param2);
                if(flag == 1){
                    NameValuePair param3 = new BasicNameValuePair("isFromBanner", String.valueOf(flag));
                    params.add(param3);
                }
                // The handler is passed to Util.HttpRequest as well as used below to post the
                // result.
                JSONObject result = Util.HttpRequest("https://www.appserver.example/app/game/getgameinfo", params, handler);
                Message msg = Message.obtain();
                if (result == null) {
                    msg.what = -1; // 网络请求错误.
                    handler.sendMessage(msg);
                } else {
                    try {
                        // A missing "data" object, or a field of the wrong type, throws into the
                        // catch below, which posts -1 instead of a partial GameData.
                        JSONObject data = result.getJSONObject("data");
                        // Each field is copied only when present and non-null, so absent fields
                        // keep GameData's defaults; boardNum later decides whether initTab makes a
                        // leaderboard page.
                        GameData gameData = new GameData();
                        gameData.setId(gid);
                        if (!data.isNull("gname"))
                            gameData.setName(data.getString("gname"));
                        if (!data.isNull("gdesc"))
                            gameData.setDesc(data.getString("gdesc").trim());
                        if (!data.isNull("ver"))
                            gameData.setVersion(data.getInt("ver"));
                        if (!data.isNull("gicon"))
                            gameData.setGiconUrl(data.getString("gicon"));
                        if (!data.isNull("gnum"))
                            gameData.setNum(data.getInt("gnum"));
                        if (!data.isNull("divider"))
                            gameData.setDivider(data.getInt("divider"));
                        if (!data.isNull("boardNum"))
                            gameData.setBoardNum(data.getInt("boardNum"));
                        if (!data.isNull("gabstract"))
                            gameData.setAbstract(data.getString("gabstract").trim());
                        if (!data.isNull("gguide"))
                            gameData.setGuide(data.getString("gguide").trim());
                        if (!data.isNull("gscreen"))
                            gameData.setScreen(data.getString("gscreen"));
                        if (!data.isNull("scoreType"))
                            gameData.setScoreType(data.getInt("scoreType"));
                        if (!data.isNull("gplaypics")) {
                            JSONArray array = data.getJSONArray("gplaypics");
                            List<String> screenShots = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++)
                                screenShots.add(array.getString(i));
                            gameData.setScreenShots(screenShots);
                        }
                        if (!data.isNull("tabList")) {
                            JSONArray array = data.getJSONArray("tabList");
                            List<String> labels = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++)
                                labels.add(array.getString(i));
                            gameData.setLabelList(labels);
                        }
                        if (!data.isNull("isFavourite"))
                            gameData.setFavourite(data.getInt("isFavourite"));
                        if (!data.isNull("payable"))
                            gameData.setPayable(Integer.valueOf(data.getString("payable")));
                        msg.what = 0;
                        msg.obj = gameData;
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg.what = -1;
                        handler.sendMessage(msg);
                    }
                }
            }
        });
    }

    /**
     * 请求游戏信息的回调接口的实现类.
     */
    private static class UpdateHandler extends Handler {
        // 使用弱引用,不会造成内存泄漏
        WeakReference<GameInfoActivity> reference;

        public UpdateHandler(GameInfoActivity activity) {
            this.reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // A reply that arrives after the activity was collected finds null and changes
            // nothing.
            GameInfoActivity activity = reference.get();
            if (msg.what == 0) {
                if (activity != null) {
                    GameData gameData = (GameData) msg.obj;
                    // initTab must run first because it creates gameDetail, which the adapter
                    // check and update below use.
                    activity.initTab(gameData);
                    // This check only logs; the flow continues whether or not the detail adapter
                    // exists yet.
                    if(activity.gameDetail.mAdapter == null){
                        LogUtils.d("demo", "handleMessage---mAdapter is null");
                    }
                    activity.init(gameData);
                    activity.gameAbstract.init(gameData);
                    activity.gameDetail.update(gameData);
                    // The loading mask is hidden only after every view has been filled.
                    activity.mTipView.setVisibility(View.GONE);
                }
            } else if (msg.what == -1) {
                if (activity != null) {
                    // A failure while the network is reachable is shown as a generic error;
                    // otherwise it is shown as a no-connection notice.
                    if (!NetWorkTypeUtils.isNetAvailable(activity.getApplicationContext())) {
                        activity.mTipView.showNoInternet();
                    } else {
                        activity.mTipView.showErrorTextView();
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.finish();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Reports the page to the Umeng analytics SDK, paired with the call in onPause for session
        // tracking.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
