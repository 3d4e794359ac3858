/*
 * Shows a paged list of open PK challenges with the user's coins, win ratio and talent, and lets
 * the user accept a challenge, practise its game or see results come back. Network work runs on
 * ServerData.executorService and reports to mHandler through Message codes (0 page loaded, -1
 * failure, HANDLER_ADD_ITEM queued row), so every list and header change happens on the main
 * thread. Paging state (currentPage, hasMore) and the filters (typeId, isSimilar) are shared
 * fields that each request reads, and every refresh path resets paging before it calls
 * requestPkList. Accepting a challenge goes through CheckAcceptTask, then an optional confirmation
 * dialog, then startPk. Results and new rows arrive later as broadcasts to UpdatePkReceiver. The
 * host must call setTitleLeft and setTitleRight before the list lays out, because the guide
 * windows measure those views.
 */
package com.ixvalio.gamecenter.challenge;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.app.BadoApplication;
import com.ixvalio.gamecenter.data.ChallengeData;
import com.ixvalio.gamecenter.data.DataManager;
import com.ixvalio.gamecenter.data.GameData;
import com.ixvalio.gamecenter.data.PkInfoData;
import com.ixvalio.gamecenter.data.PkListData;
import com.ixvalio.gamecenter.data.ServerData;
import com.ixvalio.gamecenter.data.TypeModel;
import com.ixvalio.gamecenter.util.BadoUtil;
import com.ixvalio.gamecenter.util.DensityUtil;
import com.ixvalio.gamecenter.util.ImageUtil;
import com.ixvalio.gamecenter.util.LogUtils;
import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.ixvalio.gamecenter.util.Util;
import com.ixvalio.gamecenter.view.PullToRefreshView;
import com.ixvalio.gamecenter.view.TagGroup;
import com.ixvalio.gamecenter.view.TipView;
import com.ixvalio.gamecenter.view.loadmore.LoadMoreContainer;
import com.ixvalio.gamecenter.view.loadmore.LoadMoreHandler;
import com.ixvalio.gamecenter.view.loadmore.LoadMoreListViewContainer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PkChallengeFragment extends Fragment {
    private TextView money;
    private TextView mRatio;
    private View pkBackground;

    private Context mContext;

    /**
     * Page number sent to the server, starting at 1. Load-more raises it before requesting, every
     * refresh sets it back to 1, and mHandler tests it when a response arrives to decide whether
     * to reset the header and the list.
     */
    private int currentPage = 1;
    /**
     * Turned off once a page comes back with no rows, and passed to loadMoreFinish. Every refresh
     * path turns it back on so paging can resume.
     */
    private boolean hasMore = true;
    private boolean isLoaded = false;

    /**
     * Guards the tag row of the header view: only the first successful page response supplies the
     * tags, and later pages and refreshes leave them unchanged.
     */
    private boolean hasLoadedHeadView;

    private PullToRefreshView mPtrFrame;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_pk_challenge, container, false);
        mContext = getContext();
        // initViews must run before initAction, which attaches listeners to the views, the guide
        // windows and the head view that initViews creates. Registration comes last, so the
        // receiver can only fire once the adapter and windows exist.
        initViews(view);
        initAction();
        initBroadcast();

        // Styles the tip view for the dark background. Its refresh button is hidden here; when
        // pressed it resets paging and reloads page 1 into mHandler.
        mTipView.setWhiteProgress();
        mTipView.setBackgroundColor(getResources().getColor(R.color.transparence));
        mTipView.setTextColor(getResources().getColor(R.color.white));
        TextView button = mTipView.getRefreshButton();
        mTipView.setRefreshButtonVisibility(View.GONE);
        button.setBackgroundResource(R.drawable.login_button_background);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same reset as pull-to-refresh: page 1 with hasMore restored, so a later empty
                // page can stop paging again.
                currentPage = 1;
                hasMore = true;
                requestPkList(PreferencesUtil.getInstance().getUID(), 1, mHandler);
            }
        });
        return view;
    }

    /**
     * Overrides the fragment's getContext to return the application context. Receiver
     * registration, toasts, the adapter and the head view all go through it. It dereferences
     * getActivity, so it must only be called while the fragment is attached.
     */
    public Context getContext() {
        return getActivity().getApplicationContext();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // First load of page 1, reported to mHandler. It runs after onCreateView, so the adapter
        // and views that the handler touches already exist.
        requestPkList(PreferencesUtil.getInstance().getUID(), 1);
    }

    private void initViews(View view) {
        pkBackground = view.findViewById(R.id.pk_background);
        mPtrFrame = (PullToRefreshView) view.findViewById(R.id.rotate_header_scrollview_frame);
        mListView = (ListView) view.findViewById(R.id.pk_listview);
        mTipView = (TipView) view.findViewById(R.id.tipview);
        mMoreListViewContainer = (LoadMoreListViewContainer) view.findViewById(R.id.load_more_list_view_container);
        mLayoutInfo = (RelativeLayout) view.findViewById(R.id.pk_info);
        money = (TextView) view.findViewById(R.id.money);
        mTvTalent = (TextView) view.findViewById(R.id.tv_talent);
        mRatio = (TextView) view.findViewById(R.id.win_ratio);
        mChangeMoney = (TextView) view.findViewById(R.id.change_money);
        mResultAnim = (LinearLayout) view.findViewById(R.id.result_anim);
        // The guide windows are built on the activity because they are shown over it. The head
        // view becomes the ListView header in initAction.
        mPkGuideWindow = new PkGuideWindow(getActivity());
        mPkGuide2Window = new PkGuide2Window(getActivity());
        mPkGuide3Window = new PkGuide3Window(getActivity());
        mPkChallengeHeadView = new PkChallengeHeadView(getContext());

        // One-shot listener: after the first layout it removes itself and selects position 1.
        // Index 0 is the header view, so this puts the first challenge row at the top and scrolls
        // the header out of view.
        mListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                BadoUtil.removeOnGlobalLayoutListener(mListView, this);
                mListView.setSelection(1);
            }
        });
    }

    /**
     * Accept-confirmation dialog. showCheckDialog builds it lazily and reuses it for every later
     * confirmation, and onDestroy dismisses it.
     */
    private AlertDialog mCheckDialog;

    private void initAction() {
        // Toggling the head view's check box switches the similar-only filter. The list is
        // replaced by the loading placeholder and page 1 is fetched again; the worker picks up the
        // new value of isSimilar when it runs.
        mPkChallengeHeadView.setCheckListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isSimilar = isChecked;
                adapter.showLoading();
                currentPage = 1;
                hasMore = true;
                requestPkList(PreferencesUtil.getInstance().getUID(), currentPage, mHandler);
            }
        });
        mPkGuide2Window.setPkListener(new PkGuide2Window.PkGuideListener() {
            @Override
            public void startPk() {
                // Starting the PK from the second guide acts as a tap on the title-right view
                // given through setTitleRight.
                mLayoutRight.performClick();
            }
        });
        // After the info layout first lays out, the second guide window gets a circle centred on
        // mLayoutRight. The x centre is its left edge plus half its width, the y centre is the
        // status bar height plus its top plus half its height, and the radius is half its width.
        // For a 100 px wide view at x 600, that gives centre x 650 and radius 50. setTitleRight
        // must already have been called.
        mLayoutInfo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                BadoUtil.removeOnGlobalLayoutListener(mLayoutInfo, this);
                mPkGuide2Window.setShade(mLayoutRight.getX() + mLayoutRight.getWidth() / 2, Util.getStatusBarHeight(mContext) + mLayoutRight.getY() + mLayoutRight.getHeight() / 2, mLayoutRight.getWidth() / 2);
            }
        });
        ImageUtil.loadSyncBackground(R.drawable.challenge_bg, pkBackground);
        // Choosing a type tag stores its typeId as the list filter and reloads page 1 behind the
        // loading placeholder. requestPkList sends typeId as typeFilter.
        mPkChallengeHeadView.setTagClick(new TagGroup.OnTagClickListener() {
            @Override
            public void onTagClick(View v, int index, String tag, String typeId) {
                adapter.showLoading();
                currentPage = 1;
                hasMore = true;
                PkChallengeFragment.this.typeId = typeId;
                requestPkList(PreferencesUtil.getInstance().getUID(), currentPage, mHandler);
            }
        });
        // Pull-to-refresh reloads page 1. A fixed 1800 ms timer closes the header, not the
        // response, so it closes whether or not the request has finished.
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                mPtrFrame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPtrFrame.refreshComplete();
                    }
                }, 1800);
                currentPage = 1;
                hasMore = true;
                requestPkList(PreferencesUtil.getInstance().getUID(), 1, mHandler);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mListView, header);
            }
        });
        // The adapter starts empty and works on this list in place; later loads add to it and
        // clear it rather than replacing it.
        List<PkListData.PkListEntity> list = new ArrayList<PkListData.PkListEntity>();
        adapter = new PkAdapter(getContext(), list);

        mMoreListViewContainer.useBadoFooter(-1);
        mMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer loadMoreContainer) {
                // currentPage is raised before the request, so after the first page the next call
                // fetches page 2 with the current filters.
                currentPage++;
                requestPkList(PreferencesUtil.getInstance().getUID(), currentPage, mHandler);
            }
        });
        // Adding the header makes adapter row 0 become list position 1, which is why
        // setSelection(1) is used to show the first challenge.
        mListView.addHeaderView(mPkChallengeHeadView);
        mListView.setAdapter(adapter);

        // One progress dialog is shared by every accept attempt. A play-button tap shows it, and
        // CheckAcceptTask.onPostExecute dismisses it. requestFeature has to come before the dialog
        // is first shown.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        progressDialog.setMessage("确认信息中...");
        progressDialog.setCanceledOnTouchOutside(false);
    }

    private PkAdapter adapter;

    private ListView mListView;


    /**
     * Broadcast actions handled by UpdatePkReceiver: queuing the user's new challenge, showing the
     * first guide, applying a PK result to a row, and showing the history guide.
     */
    public static final String BROADCAST_ADD_ITEM = "com.ixvalio.gamecenter.pk.additem";
    public static final String BROADCAST_FIRST_GUIDE = "com.ixvalio.gamecenter.first.guide";
    public static final String BROADCAST_UPDATE_STATUS = "com.ixvalio.gamecenter.pk.updatestatus";
    public static final String BROADCAST_FIRST_HISTORY_GUIDE = "com.ixvalio.gamecenter.first.hisotryguide";

    /**
     * mHandler message code for inserting one queued row, kept distinct from 0 (page loaded) and
     * -1 (load failed).
     */
    private static final int HANDLER_ADD_ITEM = 1;

    /**
     * Title view supplied by the host. getView uses it to place the circle of the third guide
     * window, so it must be set before the first challenge row lays out.
     */
    public void setTitleLeft(RelativeLayout layoutLeft) {
        mLayoutLeft = layoutLeft;
    }

    /**
     * Title view supplied by the host. The second guide's shade circles it, and performClick on it
     * starts a PK from that guide, so it must be set before mLayoutInfo lays out.
     */
    public void setTitleRight(RelativeLayout layoutRight) {
        mLayoutRight = layoutRight;
    }

    private RelativeLayout mLayoutInfo;
    private RelativeLayout mLayoutLeft;
    private RelativeLayout mLayoutRight;
    private TextView mTvTalent;


    private TipView mTipView;

    private LoadMoreListViewContainer mMoreListViewContainer;

    private PkChallengeHeadView mPkChallengeHeadView;

    private boolean isGuide = true;

    private PkGuideWindow mPkGuideWindow;
    private PkGuide2Window mPkGuide2Window;
    private PkGuide3Window mPkGuide3Window;

    /**
     * Lets the first guide appear at most once for this fragment instance while the first-game
     * guide preference stays on.
     */
    private boolean firstGuidePending = true;

    /**
     * Stake of the challenge last tapped to play. The play-button handler sets it, and
     * startCoinAnim shows it when the result broadcast arrives.
     */
    private int currentReward;
    private TextView mChangeMoney;
    private LinearLayout mResultAnim;

    /**
     * Shows "+N" or "-N", where N is the last stake, then animates the result view. The view rises
     * by 1.2 times its own height over 1000 ms, while a fade from alpha 1 to 0 starts at 1000 ms
     * and lasts 2000 ms, so the effect ends after 3000 ms. setFillAfter keeps it faded at the end
     * instead of snapping back. Example: a stake of 20 and a loss shows "-20".
     */
    private void startCoinAnim(boolean isAdd) {
        if (isAdd) {
            mChangeMoney.setText("+" + currentReward);
        } else {
            mChangeMoney.setText("-" + currentReward);
        }
        mResultAnim.setVisibility(View.VISIBLE);
        AnimationSet animationSet = new AnimationSet(true);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0);
        alphaAnimation.setDuration(2000);
        alphaAnimation.setStartOffset(1000);

        TranslateAnimation translate_animation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF,
                0,
                TranslateAnimation.RELATIVE_TO_SELF,
                0,
                TranslateAnimation.RELATIVE_TO_SELF,
                0,
                TranslateAnimation.RELATIVE_TO_SELF,
                -1.2f);
        translate_animation.setDuration(1000);

        animationSet.addAnimation(translate_animation);
        animationSet.addAnimation(alphaAnimation);
        animationSet.setFillAfter(true);
        mResultAnim.startAnimation(animationSet);
    }

    /**
     * Fetches coins, talent and win counts from the server, redraws the header texts and
     * broadcasts the new talent value. The Handler is created on the calling thread, so this must
     * be called from a thread with a Looper, normally the main thread. Only what 0 is handled;
     * requestPkInfo sends nothing on failure, so the header keeps its old values.
     */
    public void updatePkInfo() {
        requestPkInfo(PreferencesUtil.getInstance().getUID(), PreferencesUtil.getInstance().getToken(), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    PkInfoData pkInfoData = (PkInfoData) msg.obj;
                    currentCoins = pkInfoData.getCoins();
                    talent = pkInfoData.getExpert();
                    // talent is the server's expert value as text; Integer.valueOf requires it to
                    // be a decimal integer.
                    PreferencesUtil.getInstance().setTalentValue(Integer.valueOf(talent));
                    mTvTalent.setText(Html.fromHtml(String.format(getString(R.string.pk_challenge_talent), pkInfoData.getExpert() + "")));
                    mRatio.setText(Html.fromHtml(String.format(getString(R.string.pk_challenge_win_ratio), getRatio(pkInfoData.getWinCount(), pkInfoData.getTotalCount()) + "")));
                    money.setText(Html.fromHtml(String.format(getString(R.string.pk_challenge_ixvalio_conis), pkInfoData.getCoins() + "")));
                    Intent intent = new Intent("com.ixvalio.gamecenter.updateuserinfo");
                    intent.putExtra("talentValue", talent);
                    mContext.sendBroadcast(intent);
                }
            }
        });
    }

    /**
     * Win percentage rounded to the nearest whole number. Win 3 and total 7 gives 3/7*100 = 42.86,
     * rounded to 43, so "43%". A total of 0 or less returns "0%" without dividing.
     */
    public String getRatio(int win, int total) {
        String ratio = "0%";
        if (total > 0) {
            ratio = Math.round((float) win / (float) total * 100.0f) + "%";
        }
        return ratio;
    }

    /**
     * Coins from the latest page-1 or info response. A play tap is refused when a challenge's
     * stake is larger than this.
     */
    private int currentCoins;
    /**
     * Talent value as text, "0" by default. It is parsed with Integer.valueOf when stored in
     * preferences and when a new own row is built.
     */
    private String talent = "0";
    /**
     * Filters read by every list request. typeId is sent as typeFilter and stays "0" until a tag
     * is picked; isSimilar adds isSimilar=1 only when it is true.
     */
    private String typeId = "0";
    private boolean isSimilar = false;

    /**
     * Public entry point; it always reports to mHandler.
     */
    public void requestPkList(final int uid, final int page) {
        requestPkList(uid, page, mHandler);
    }

    /**
     * Builds the request on an executor thread. It posts a PkListData with what 0, or what -1 if
     * anything in the response handling throws. typeId, isSimilar and the tutorial preference are
     * read when the task runs, not when it is submitted. Fields that are absent or null in the
     * JSON keep their PkListData and entity defaults.
     */
    private void requestPkList(final int uid, final int page, final Handler handler) {
        ServerData.executorService.submit(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> paramList = new ArrayList<NameValuePair>();
                NameValuePair param = new BasicNameValuePair("uid", String.valueOf(uid));
                paramList.add(param);
                NameValuePair param1 = new BasicNameValuePair("page", String.valueOf(page));
                paramList.add(param1);
                paramList.add(new BasicNameValuePair("typeFilter", typeId));
                // Sends whether the first-game guide preference is still on; the response's
                // isTutorial writes that preference back below.
                paramList.add(new BasicNameValuePair("isTutorial", PreferencesUtil.getInstance().getFirstGameGuide() ? "1" : "0"));
                if (isSimilar) {
                    paramList.add(new BasicNameValuePair("isSimilar", "1"));
                }

                JSONObject json = Util.HttpRequest("https://www.pk-portal.example/app/challenge/getpklistv2", paramList, handler);
                try {
                    List<PkListData.PkListEntity> pkListEntities = new ArrayList<PkListData.PkListEntity>();
                    PkListData pkListData = new PkListData();
                    // A null json, a missing data object or a field of the wrong type throws here
                    // or below and lands in the catch. The catch sends -1, so mHandler shows the
                    // error view.
                    JSONObject datas = json.getJSONObject("data");
                    if (!datas.isNull("winCount")) {
                        pkListData.setWinCount(datas.getInt("winCount"));
                    }
                    if (!datas.isNull("totalCount")) {
                        pkListData.setTotalCount(datas.getInt("totalCount"));
                    }
                    if (!datas.isNull("coins")) {
                        pkListData.setCoins(datas.getInt("coins"));
                    }
                    if (!datas.isNull("expert")) {
                        pkListData.setExpert(datas.getInt("expert"));
                    }
                    if (!datas.isNull("isTutorial")) {
                        pkListData.setIsTutorial(datas.getString("isTutorial"));
                        PreferencesUtil.getInstance().setFirstGameGuide(datas.getString("isTutorial").equals("1"));
                    }
                    // Tested with has, unlike the other fields. Gson maps the array to TypeModel
                    // objects, using a TypeToken to carry the generic list type.
                    if (datas.has("typeList")) {
                        Gson gson = new Gson();
                        Type type = new TypeToken<List<TypeModel>>() {
                        }.getType();
                        List<TypeModel> typeModelList = gson.fromJson(datas.getJSONArray("typeList").toString(), type);
                        pkListData.setTypeModelList(typeModelList);
                    }
                    if (!datas.isNull("pkList")) {
                        JSONArray pkList = datas.getJSONArray("pkList");

                        for (int i = 0; i < pkList.length(); i++) {
                            JSONObject pkItemData = pkList.getJSONObject(i);
                            // Each entity is an inner-class instance created through this
                            // pkListData.
                            PkListData.PkListEntity entity = pkListData.new PkListEntity();
                            if (!pkItemData.isNull("tid")) {
                                entity.setTid(pkItemData.getString("tid"));
                            }
                            if (!pkItemData.isNull("gid")) {
                                entity.setGid(pkItemData.getString("gid"));
                            }
                            if (!pkItemData.isNull("score")) {
                                entity.setScore(pkItemData.getString("score"));
                            }
                            if (!pkItemData.isNull("words")) {
                                entity.setWords(pkItemData.getString("words"));
                            }
                            if (!pkItemData.isNull("coins")) {
                                entity.setCoins(pkItemData.getString("coins"));
                            }
                            if (!pkItemData.isNull("gname")) {
                                entity.setGname(pkItemData.getString("gname"));
                            }
                            if (!pkItemData.isNull("gicon")) {
                                entity.setGicon(pkItemData.getString("gicon"));
                            }
                            if (!pkItemData.isNull("gscreen")) {
                                entity.setGscreen(pkItemData.getString("gscreen"));
                            }
                            if (!pkItemData.isNull("gdesc")) {
                                entity.setGdesc(pkItemData.getString("gdesc"));
                            }
                            if (!pkItemData.isNull("divider")) {
                                entity.setDivider(pkItemData.getString("divider"));
                            }
                            if (!pkItemData.isNull("scoreType")) {
                                entity.setScoreType(pkItemData.getString("scoreType"));
                            }
                            if (!pkItemData.isNull("ver")) {
                                entity.setVer(pkItemData.getString("ver"));
                            }
                            if (!pkItemData.isNull("uid")) {
                                entity.setUid(pkItemData.getString("uid"));
                            }
                            if (!pkItemData.isNull("userName")) {
                                entity.setUserName(pkItemData.getString("userName"));
                            }
                            if (!pkItemData.isNull("userNameB")) {
                                entity.setUserNameB(pkItemData.getString("userNameB"));
                            }
                            if (!pkItemData.isNull("avatar")) {
                                entity.setAvatar(pkItemData.getString("avatar"));
                            }
                            if (!pkItemData.isNull("time")) {
                                entity.setTime(pkItemData.getString("time"));
                            }
                            if (!pkItemData.isNull("payable")) {
                                entity.setPayable(pkItemData.getString("payable"));
                            }
                            if (!pkItemData.isNull("color")) {
                                entity.setColor(pkItemData.getString("color"));
                            }
                            // activated and expert are read as ints and every other row field is
                            // kept as a string. Later code converts coins, gid, ver, scoreType,
                            // payable, divider, score and tid with Integer.valueOf, so those
                            // strings must hold decimal integers.
                            if (!pkItemData.isNull("activated")) {
                                entity.setActivated(pkItemData.getInt("activated"));
                            }
                            if (!pkItemData.isNull("expert")) {
                                entity.setExpert(pkItemData.getInt("expert"));
                            }
                            pkListEntities.add(entity);
                        }
                        pkListData.setPkList(pkListEntities);
                    }
                    Message msg = Message.obtain();
                    msg.what = 0;
                    msg.obj = pkListData;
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
     * Waits 500 ms before the request, then posts a PkInfoData with what 0. Exceptions are only
     * printed and the handler receives no message. Here expert is read as a string rather than an
     * int.
     */
    private void requestPkInfo(final int uid, final String token, final Handler handler) {
        ServerData.executorService.submit(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> paramList = new ArrayList<NameValuePair>();
                NameValuePair param = new BasicNameValuePair("uid", String.valueOf(uid));
                paramList.add(param);
                NameValuePair param1 = new BasicNameValuePair("token", token);
                paramList.add(param1);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                JSONObject json = Util.HttpRequest("https://www.pk-portal.example/app/challenge/refreshpkpage", paramList, handler);
                try {
                    PkInfoData pkData = new PkInfoData();
                    JSONObject datas = json.getJSONObject("data");
                    if (!datas.isNull("winCount")) {
                        pkData.setWinCount((datas.getInt("winCount")));
                    }
                    if (!datas.isNull("totalCount")) {
                        pkData.setTotalCount(datas.getInt("totalCount"));
                    }
                    if (!datas.isNull("coins")) {
                        pkData.setCoins(datas.getInt("coins"));
                    }
                    if (!datas.isNull("expert")) {
                        pkData.setExpert(datas.getString("expert"));
                    }

                    Message msg = Message.obtain();
                    msg.what = 0;
                    msg.obj = pkData;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Static, so it needs no fragment instance, and it sends DataManager.token rather than the
     * preference token. On success the handler gets what 0, with arg1 the unread challenge count
     * and arg2 the unread invite count; each is 0 when its field is null or missing. On failure
     * nothing is sent.
     */
    public static void getUnreadMessage(final int uid, final Handler handler) {
        ServerData.executorService.submit(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> paramList = new ArrayList<NameValuePair>();
                NameValuePair param1 = new BasicNameValuePair("uid", String.valueOf(uid));
                paramList.add(param1);
                NameValuePair param2 = new BasicNameValuePair("token", DataManager.token);
                paramList.add(param2);

                JSONObject json = Util.HttpRequest("https://www.pk-portal.example/app/message/getunreadnum", paramList, handler);
                try {
                    int unreadMessageNum = 0;
                    int unreadInviteNum = 0;
                    JSONObject datas = json.getJSONObject("data");
                    if (!datas.isNull("unreadChallengeNum")) {
                        unreadMessageNum = datas.getInt("unreadChallengeNum");
                    }
                    if (!datas.isNull("unreadInviteNum")) {
                        unreadInviteNum = datas.getInt("unreadInviteNum");
                    }
                    Message msg = Message.obtain();
                    msg.what = 0;
                    msg.arg1 = unreadMessageNum;
                    msg.arg2 = unreadInviteNum;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private ProgressDialog progressDialog;

    /**
     * Registered in initBroadcast on the application context and unregistered in onDestroy.
     */
    private UpdatePkReceiver mUpdatePkReceiver;

    // Adds queued items (HANDLER_ADD_ITEM), shows a loaded page (0) or the error view (-1)
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HANDLER_ADD_ITEM) {
                PkListData.PkListEntity entity = (PkListData.PkListEntity) msg.obj;
                adapter.add(entity);
            } else if (msg.what == 0) {
                PkListData data = (PkListData) msg.obj;
                mListView.setVisibility(View.VISIBLE);
                mTipView.setVisibility(View.GONE);
                if (!hasLoadedHeadView) {
                    hasLoadedHeadView = true;
                    mPkChallengeHeadView.setTags(data.getTypeModelList());
                }
                // For page 1 the header stats are redrawn and the adapter list is cleared before
                // rows are added, so a refresh replaces the rows rather than appending. An empty
                // page 1 shows the empty placeholder and returns early, which skips
                // loadMoreFinish.
                if (currentPage == 1) {
                    PreferencesUtil.getInstance().setTalentValue(data.getExpert());
                    currentCoins = data.getCoins();
                    talent = "" + data.getExpert();
                    money.setText(Html.fromHtml(String.format(getString(R.string.pk_challenge_ixvalio_conis), data.getCoins() + "")));
                    mRatio.setText(Html.fromHtml(String.format(getString(R.string.pk_challenge_win_ratio), data.getRatio() + "")));
                    mTvTalent.setText(Html.fromHtml(String.format(getString(R.string.pk_challenge_talent), data.getExpert() + "")));
                    adapter.clear(adapter.list);
                    if (data.getPkList().isEmpty()) {
                        adapter.showEmpty();
                        return;
                    }
                }
                // On later pages an empty result turns hasMore off. Example: page 3 with no rows
                // adds nothing, sets hasMore to false and tells the container the page was empty
                // with nothing more to load.
                adapter.addAll(data.getPkList());
                if (data.getPkList().isEmpty()) {
                    hasMore = false;
                }
                mMoreListViewContainer.loadMoreFinish(data.getPkList().isEmpty(), hasMore);
            } else if (msg.what == -1) {
                // The list is made invisible rather than gone, so it keeps its place in the layout
                // while the tip view shows the error text.
                mListView.setVisibility(View.INVISIBLE);
                mTipView.showErrorTextView(true);
            }
        }
    };

    /**
     * Own challenges waiting to be inserted. BROADCAST_ADD_ITEM fills it and addItem drains it,
     * one entity per call, first in first out.
     */
    Queue<PkListData.PkListEntity> waitAddQueue = new ArrayDeque<>();

    /**
     * View holder stored as the row's tag, so recycled rows skip the findViewById lookups.
     */
    class PkItemHolder {
        public RelativeLayout root;
        public ImageView gameIcon;
        public ImageView userIcon;
        public TextView name;
        public TextView slogan;
        public TextView reward;
        public TextView talent;
        public ImageView playButton;
        public ImageView practiceButton;
        public LinearLayout button;
    }

    /**
     * Adapter over the list it was given. state marks what the list holds: 0 for real rows, 1 for
     * the empty placeholder, 2 for the loading placeholder. Placeholders are entities whose uid is
     * "-2000" or "-3000". currentIndex is the row last tapped to play, and stays -1 until the
     * first tap.
     */
    class PkAdapter extends BaseAdapter {
        List<PkListData.PkListEntity> list;
        Context context;
        int currentIndex = -1;

        int state = 0;

        public PkAdapter(Context context, List<PkListData.PkListEntity> list) {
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

        /**
         * Placeholder rows always get a new PkChallengeEmptyView or PkChallengeLoadingView and
         * never reuse convertView. Real rows reuse convertView only when it is an inflated row. A
         * placeholder view carries no holder tag, so it is treated as if there were no view and a
         * new row is inflated.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            PkItemHolder holder;
            View view = null;

            if (list.get(position) != null && list.get(position).getUid().equals("-2000")) {
                view = new PkChallengeEmptyView(getContext());
            } else if (list.get(position) != null && list.get(position).getUid().equals("-3000")) {
                view = new PkChallengeLoadingView(getContext());
            } else {
                if (convertView == null || convertView instanceof PkChallengeEmptyView || convertView instanceof PkChallengeLoadingView) {
                    holder = new PkItemHolder();
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.view_challenge_item, null, false);
                    holder.root = (RelativeLayout) convertView.findViewById(R.id.challenge_item_root);
                    holder.gameIcon = (ImageView) convertView.findViewById(R.id.img_game_icon);
                    holder.userIcon = (ImageView) convertView.findViewById(R.id.img_user_icon);
                    holder.name = (TextView) convertView.findViewById(R.id.tv_challenge_name);
                    holder.slogan = (TextView) convertView.findViewById(R.id.tv_challenge_slogan);
                    holder.reward = (TextView) convertView.findViewById(R.id.tv_challenge_info);
                    holder.talent = (TextView) convertView.findViewById(R.id.tv_challenge_talent);
                    holder.playButton = (ImageView) convertView.findViewById(R.id.tv_challenge_button);
                    holder.practiceButton = (ImageView) convertView.findViewById(R.id.tv_practice_button);
                    convertView.setTag(holder);
                } else {
                    holder = (PkItemHolder) convertView.getTag();
                }
                // Order matters: base texts first, then the activated state, then the PK status,
                // which overwrites the reward text and button for rows already won or lost.
                final PkListData.PkListEntity data = list.get(position);
                ImageUtil.load(context, data.getAvatar(), holder.userIcon);
                ImageUtil.load(context, data.getGicon(), holder.gameIcon);
                holder.name.setText(data.getUserName());
                holder.slogan.setText(data.getWords());

                // getRgb must yield at least three components; they become the reward text colour.
                List<Integer> rgb = data.getRgb();
                holder.reward.setTextColor(Color.rgb(rgb.get(0), rgb.get(1), rgb.get(2)));
                holder.reward.setText("赏金: " + data.getCoins() + "巴朵币");
                holder.playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The checks run in order. A row already won is refused. A stake above
                        // currentCoins is refused: coins "50" with currentCoins 30 shows the
                        // not-enough-money toast. A challenge the user posted is refused.
                        // Otherwise the stake and row index are recorded for startCoinAnim and
                        // updatePkStatus, the progress dialog opens, and CheckAcceptTask runs with
                        // uid, tid and the entity. With only three arguments, isAlert=0 is not
                        // sent and the reply decides whether to confirm.
                        if (data.status == PkStatus.WIN) {
                            Toast.makeText(mContext, "您已经KO了对方，请手下留情！", Toast.LENGTH_SHORT).show();
                        } else if (Integer.valueOf(data.getCoins()) > currentCoins) {
                            Toast.makeText(getContext(), getString(R.string.api_not_enough_money), Toast.LENGTH_SHORT).show();
                        } else if (data.getUid() != null && data.getUid().equals(String.valueOf(PreferencesUtil.getInstance().getUID())))
                            Toast.makeText(getContext(), "这是你自己发起的PK,不要左右互博哦(^_^)", Toast.LENGTH_SHORT).show();
                        else {
                            currentReward = Integer.valueOf(data.getCoins());
                            currentIndex = position;
                            progressDialog.show();
                            new CheckAcceptTask().execute(String.valueOf(PreferencesUtil.getInstance().getUID()), list.get(position).getTid(), list.get(position));
                        }
                    }
                });
                holder.practiceButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startGame(data);
                    }
                });

                // A non-zero activated marks a row already in a PK with userNameB: the play icon
                // is greyed, the reward line names that user and the talent is hidden. The click
                // listener is still attached, so the checks above still decide what a tap does.
                if (data.getActivated() != 0) {
                    ImageUtil.loadSyncImage(R.drawable.ic_pk_play_disable, holder.playButton);
                    holder.reward.setTextColor(getResources().getColor(R.color.white_alpha_30));
                    holder.reward.setText(String.format(getString(R.string.inPkTip), data.getUserNameB()));
                    holder.talent.setVisibility(View.GONE);
                } else {
                    holder.talent.setVisibility(View.VISIBLE);
                }
                // Holders are reused, so these branches set texts and visibility again. A row with
                // status DEFAULT or null and a non-zero activated matches no branch and keeps the
                // disabled icon set above.
                if (data.status == PkStatus.FAIL) {
                    holder.reward.setTextColor(0xFF00F8FF);
                    holder.reward.setText(PreferencesUtil.getInstance().getUserName() + "输给了TA，加油！");
                    holder.talent.setVisibility(View.GONE);
                } else if (data.status == PkStatus.WIN) {
                    ImageUtil.loadSyncImage(R.drawable.ic_pk_play_disable, holder.playButton);
                    holder.reward.setTextColor(0xFFF394F3);
                    holder.reward.setText(PreferencesUtil.getInstance().getUserName() + "战胜了TA，真棒！");
                    holder.talent.setVisibility(View.GONE);
                } else if ((data.status == null || data.status == PkStatus.DEFAULT) && data.getActivated() == 0) {
                    ImageUtil.loadSyncImage(R.drawable.ic_pk_play, holder.playButton);
                    holder.talent.setVisibility(View.VISIBLE);
                }

                ImageUtil.loadSyncImage(R.drawable.ic_pk_practice, holder.practiceButton);

                // Set on every row, but visible only when the branches above left the talent view
                // shown.
                holder.talent.setText("达人指数: " + list.get(position).getExpert());

                // One-shot slide-in from one row width to the left over 500 ms, for rows added
                // through addItem. The flag is cleared first, so rebinding the row during
                // scrolling does not replay it.
                if (data.isAnimation) {
                    data.isAnimation = false;
                    TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
                    ta.setDuration(500);
                    holder.root.setAnimation(ta);
                }
                view = convertView;

                // Adapter row 0 is the first challenge below the header. After its first layout
                // this positions the guide windows. The first guide gets the play button's
                // position, with y shifted by the status bar, 40 dp and the mLayoutInfo height; it
                // shows only while the first-game guide preference is on and firstGuidePending is
                // set. The third guide gets a full-width rectangle over the row and a circle on
                // mLayoutLeft with radius half its width.
                if (position == 0) {
                    final PkItemHolder holder1 = holder;
                    holder.playButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        public void onGlobalLayout() {
                            BadoUtil.removeOnGlobalLayoutListener(holder1.playButton, this);

                            float x = holder1.playButton.getX();
                            float y = holder1.playButton.getY() + Util.getStatusBarHeight(mContext) + DensityUtil.dip2px(mContext, 40) + mLayoutInfo.getHeight();
                            if (PreferencesUtil.getInstance().getFirstGameGuide() && firstGuidePending) {
                                firstGuidePending = false;
                                mListView.setSelection(1);
                                showFirstGuide(x, y, holder1.playButton.getWidth(), holder1.playButton.getHeight(), holder1.playButton);
                            }
                            // location is filled first with the row's screen position and then
                            // overwritten with mLayoutLeft's.
                            int[] location = new int[2];
                            holder1.root.getLocationOnScreen(location);
                            mPkGuide3Window.setRectangle(0, location[1], BadoApplication.getInstance().getScreenWidth(), location[1]  + holder1.root.getHeight());
                            mPkGuide3Window.showRectangle();

                            mLayoutLeft.getLocationOnScreen(location);
                            mPkGuide3Window.setCircle(location[0] + mLayoutLeft.getWidth() / 2, location[1] + mLayoutLeft.getHeight() / 2, mLayoutLeft.getWidth() / 2);
                        }
                    });
                }
            }
            return view;
        }

        /**
         * Applies a result to the row last tapped to play. It does nothing while currentIndex is
         * -1 or lies beyond the end of the list.
         */
        public void updatePkStatus(PkStatus status) {
            if (currentIndex >= 0 && currentIndex < list.size()) {
                list.get(currentIndex).status = status;
                notifyDataSetChanged();
            }
        }

        /**
         * Appends rows and marks the list as holding real rows. It does not remove a placeholder
         * entity; mHandler does that through clear on page 1.
         */
        public void addAll(List<PkListData.PkListEntity> list1) {
            state = 0;
            list.addAll(list1);
            notifyDataSetChanged();
        }

        /**
         * Always empties the adapter's own list and does not notify. mHandler follows it with
         * showEmpty or addAll, which both notify.
         */
        public void clear(List<PkListData.PkListEntity> list) {
            this.list.clear();
        }

        public void remove(int position) {
            list.remove(position);
            notifyDataSetChanged();
        }

        /**
         * Inserts a row at the top. If a placeholder is showing (state 1 or 2) the list is emptied
         * first, so the new row replaces it. A null entity still clears a placeholder, but adds
         * nothing and skips the notify.
         */
        public void add(PkListData.PkListEntity entity) {
            if (state > 0) {
                state = 0;
                list.clear();
            }
            if (entity == null) {
                return;
            }
            list.add(0, entity);
            notifyDataSetChanged();
        }

        /**
         * Replaces all rows with a single entity whose uid "-2000" makes getView draw the empty
         * view.
         */
        public void showEmpty() {
            state = 1;
            list.clear();
            PkListData listData = new PkListData();
            PkListData.PkListEntity data = listData.new PkListEntity();
            data.setUid("-2000");
            list.add(data);
            notifyDataSetChanged();
        }

        /**
         * Replaces all rows with a single entity whose uid "-3000" makes getView draw the loading
         * view.
         */
        public void showLoading() {
            state = 2;
            list.clear();
            PkListData listData = new PkListData();
            PkListData.PkListEntity data = listData.new PkListEntity();
            data.setUid("-3000");
            list.add(data);
            notifyDataSetChanged();
        }
    }

    /**
     * For a result, it stores the status on the tapped row and plays the coin animation: "+" on
     * WIN, "-" on FAIL; other statuses only update the row. For a new challenge, it builds an
     * entity from the extras and the current talent, flags it to animate, and queues it; the row
     * appears only when addItem is called. The two guide actions show the matching guide window.
     */
    class UpdatePkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BROADCAST_UPDATE_STATUS)) {
                PkStatus status = (PkStatus) intent.getSerializableExtra("status");
                // Both result and new-challenge broadcasts set the preference flag that asks for
                // the user info to be refreshed.
                PreferencesUtil.getInstance().setFlagToFreshUserinfo(true);
                if (adapter != null) {
                    adapter.updatePkStatus(status);
                    if (status == PkStatus.FAIL) {
                        startCoinAnim(false);
                    } else if (status == PkStatus.WIN) {
                        startCoinAnim(true);
                    }
                }
            } else if (intent.getAction().equals(BROADCAST_ADD_ITEM)) {
                PreferencesUtil.getInstance().setFlagToFreshUserinfo(true);
                LogUtils.d("demo", "BROADCAST_ADD_ITEM");
                PkListData listData = new PkListData();
                PkListData.PkListEntity data = listData.new PkListEntity();
                // The row carries the user's own uid, so tapping its play button gives the self-PK
                // toast.
                data.setUid(String.valueOf(PreferencesUtil.getInstance().getUID()));
                data.setAvatar(intent.getStringExtra("avatar"));
                data.setGicon(intent.getStringExtra("gameAvatar"));
                data.setUserName(intent.getStringExtra("username"));
                data.setWords(intent.getStringExtra("challengeWords"));
                // Parses talent, so talent must hold a decimal integer at this point.
                data.setExpert(Integer.valueOf(talent));
                // Reward colour given as three comma-separated components.
                data.setColor("247,249,0");
                data.setCoins(intent.getStringExtra("challengeCoins"));
                data.isAnimation = true;
                waitAddQueue.offer(data);
            } else if (intent.getAction().equals(BROADCAST_FIRST_GUIDE)) {
                mPkGuide2Window.showGuide();
            } else if (intent.getAction().equals(BROADCAST_FIRST_HISTORY_GUIDE)) {
                mPkGuide3Window.showGuide();
            }
        }
    }

    /**
     * Registers one receiver for all four actions on the application context.
     */
    private void initBroadcast() {
        IntentFilter intentFilter = new IntentFilter(BROADCAST_UPDATE_STATUS);
        intentFilter.addAction(BROADCAST_ADD_ITEM);
        intentFilter.addAction(BROADCAST_FIRST_GUIDE);
        intentFilter.addAction(BROADCAST_FIRST_HISTORY_GUIDE);
        if (mUpdatePkReceiver != null) { // a view made again: the earlier registration goes
            getContext().unregisterReceiver(mUpdatePkReceiver);
        }
        mUpdatePkReceiver = new UpdatePkReceiver();
        getContext().registerReceiver(mUpdatePkReceiver, intentFilter);
    }

    /**
     * Unregisters the receiver and dismisses the first and second guide windows and the
     * confirmation dialog when they are showing; each is set to null only in that case.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mUpdatePkReceiver != null) {
            getContext().unregisterReceiver(mUpdatePkReceiver);
        }
        if (mPkGuideWindow != null && mPkGuideWindow.isShowing()) {
            mPkGuideWindow.dismiss();
            mPkGuideWindow = null;
        }
        if (mPkGuide2Window != null && mPkGuide2Window.isShowing()) {
            mPkGuide2Window.dismiss();
            mPkGuide2Window = null;
        }
        if (mCheckDialog != null && mCheckDialog.isShowing()) {
            mCheckDialog.dismiss();
            mCheckDialog = null;
        }
    }

    /**
     * Moves one queued row into the list after a 1000 ms delay, through mHandler, where
     * adapter.add puts it at the top. Each call moves at most one row. With nothing queued, or no
     * adapter yet, it does nothing and the queue is left as it is.
     */
    public void addItem() {
        if (waitAddQueue.size() == 0 || adapter == null) {
            return;
        }
        PkListData.PkListEntity data = waitAddQueue.poll();
        mHandler.sendMessageDelayed(mHandler.obtainMessage(HANDLER_ADD_ITEM, data), 1000);
    }

    private void showFirstGuide(float x, float y, float w, float h, ImageView playButton) {
        mPkGuideWindow.showGuide(x, y, w, h, playButton);
    }

    /**
     * Maps a row to the GameData handed to the match screen. gid, ver, scoreType, payable and
     * divider must be decimal integer strings, or Integer.valueOf throws.
     */
    private GameData PkEntity2GameData(PkListData.PkListEntity entity) {
        GameData gameData = new GameData();
        gameData.setName(entity.getGname());
        gameData.setGiconUrl(entity.getGicon());
        gameData.setPayable(Integer.valueOf(entity.getPayable()));
        gameData.setDivider(Integer.valueOf(entity.getDivider()));
        gameData.setVersion(Integer.valueOf(entity.getVer()));
        gameData.setScoreType(Integer.valueOf(entity.getScoreType()));
        gameData.setScreen(entity.getGscreen());
        gameData.setId(Integer.valueOf(entity.getGid()));
        return gameData;
    }

    /**
     * Launches the row's game in practice mode with the tag "pkPractice", filling only id,
     * version, score type, payable and screen.
     */
    private void startGame(PkListData.PkListEntity entity) {
        GameData gameData = new GameData();
        gameData.setId(Integer.valueOf(entity.getGid()));
        gameData.setVersion(Integer.valueOf(entity.getVer()));
        gameData.setScoreType(Integer.valueOf(entity.getScoreType()));
        gameData.setPayable(Integer.valueOf(entity.getPayable()));
        gameData.setScreen(entity.getGscreen());
        Util.startGame(getActivity(), gameData, "pkPractice");
    }

    /**
     * Arguments are uid, tid, the entity, and an optional fourth. A fourth argument adds isAlert=0
     * to the request; showCheckDialog passes one after the user confirms. With more than four
     * arguments the request is still made, but null is returned. A uid or tid that is not a String
     * is sent as "0". The result pairs the raw reply text, or "" when there is none, with the
     * entity.
     */
    class CheckAcceptTask extends AsyncTask<Object, Integer, Object[]> {

        @Override
        protected Object[] doInBackground(Object... params) {
            String tid = "0";
            String uid = "0";
            Object entityObject = null;
            if (params != null && params.length >= 3) {
                if (params[0] instanceof String) {
                    uid = (String) params[0];
                } else {
                    uid = "0";
                }
                if (params[1] instanceof String) {
                    tid = (String) params[1];
                } else {
                    tid = "0";
                }
                entityObject = params[2];
            }

            List<NameValuePair> paramList = new ArrayList<NameValuePair>();
            NameValuePair param1 = new BasicNameValuePair("uid", uid);
            paramList.add(param1);
            NameValuePair param2 = new BasicNameValuePair("tid", tid);
            paramList.add(param2);
            NameValuePair param3 = new BasicNameValuePair("token", PreferencesUtil.getInstance().getToken());
            paramList.add(param3);
            if (params != null && params.length >= 4) {
                NameValuePair param4 = new BasicNameValuePair("isAlert", "0");
                paramList.add(param4);
            }
            JSONObject json = Util.HttpRequest("https://www.pk-portal.example/app/challenge/acceptpkv2", paramList, null);

            if (params != null && params.length > 4) return null;

            if (json == null) return new Object[] {"", entityObject};

            return new Object[] {json.toString(), entityObject};
        }

        @Override
        protected void onPostExecute(Object[] result) {
            super.onPostExecute(result);
            // A null result, which only comes from a call with more than four arguments, ends
            // here.
            if (result == null || result.length < 2) return;

            try {
                JSONObject json = new JSONObject((String) result[0]);
                String errmsg = getString(R.string.api_error_default);

                int code;
                // A reply without code is treated as code 20000 and goes through the error
                // branches below.
                if (json.has("code")) {
                    code = json.getInt("code");
                } else {
                    code = 20000;
                }

                // On success the entity supplies the opponent data. Its score is passed with its
                // divider to Util.getRealScore, and tid is parsed to an int. gameScene is 2 on
                // this path.
                if (code == 0) { // 正常
                    //成功
                    ChallengeData challengeData = new ChallengeData();
                    challengeData.gameScene = 2;
                    PkListData.PkListEntity entity;
                    if (result[1] instanceof PkListData.PkListEntity) {
                        entity = (PkListData.PkListEntity) result[1];
                    } else {
                        entity = null;
                    }
                    if (entity == null) {
                        Toast.makeText(getContext(), errmsg, Toast.LENGTH_SHORT).show();
                    } else {
                        challengeData.opponentName = entity.getUserName();
                        challengeData.opponentScore = Util.getRealScore(Integer.valueOf(entity.getScore()), Integer.valueOf(entity.getDivider()));
                        challengeData.opponentAvatar = entity.getAvatar();
                        challengeData.tid = Integer.valueOf(entity.getTid());
                        challengeData.time = entity.getTime();
                        challengeData.words = entity.getWords();
                        challengeData.opponentTalentValue = entity.getExpert();
                        // When data is present, the win and lose changes are copied if given, and
                        // then isAlert decides. 1 shows the confirmation dialog with the server's
                        // words; any other value starts the match at once. data must hold both
                        // isAlert and words, or a JSONException goes to the catch.
                        if (json.has("data")) {
                            JSONObject data = json.getJSONObject("data");

                            if (data.has("winChange")) {
                                JSONObject winData = data.getJSONObject("winChange");
                                if (winData.has("expertChange"))
                                    challengeData.winTalent = winData.getInt("expertChange");
                                if (winData.has("coinChange"))
                                    challengeData.winCoins = winData.getInt("coinChange");
                            }
                            if (data.has("loseChange")) {
                                JSONObject loseData = data.getJSONObject("loseChange");
                                if (loseData.has("expertChange"))
                                    challengeData.loseTalent = loseData.getInt("expertChange");
                                if (loseData.has("coinChange"))
                                    challengeData.loseCoins = loseData.getInt("coinChange");
                            }

                            int isAlert = data.getInt("isAlert");
                            String words = data.getString("words");
                            if (isAlert == 1) {
                                showCheckDialog(words, entity, challengeData);
                            } else {
                                startPk(entity, challengeData);
                            }
                        } else {
                            startPk(entity, challengeData);
                        }
                    }
                } else {
                    // An illegal token goes to Util.handlerTokenFailed, and a lack of coins shows
                    // the money toast. Codes above CODE_FAIL_DIVIDER show the server's errmsg when
                    // data carries one; anything else shows the default error text.
                    if (code == ServerData.ILLEGAL_TOKEN) {
                        Util.handlerTokenFailed(getActivity());
                    } else if (code == ServerData.NOT_ENOUGH_COIN) {
                        Toast.makeText(getContext(), getString(R.string.api_not_enough_money), Toast.LENGTH_SHORT).show();
                    } else if (code > ServerData.CODE_FAIL_DIVIDER) {
                        if (json.has("data") && json.getJSONObject("data").has("errmsg")) {
                            errmsg = json.getJSONObject("data").getString("errmsg");
                        }
                        Toast.makeText(getContext(), errmsg, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), errmsg, Toast.LENGTH_SHORT).show();
                    }
                }
                // Runs after every parsed reply, success or error, so the dialog opened by the
                // play tap closes before the next screen or dialog takes over.
                progressDialog.dismiss();
            } catch (JSONException e) {
                e.printStackTrace();
                // no answer (the request failed) or one without a field it needs
                Toast.makeText(getContext(), getString(R.string.api_error_default), Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        }
    }

    /**
     * The dialog is built once. Later calls update its message and rebind its "Yes" button to the
     * current entity, so confirming always accepts the challenge asked about last. "Yes" reruns
     * CheckAcceptTask with a fourth argument, which makes the request send isAlert=0; "NO" only
     * dismisses. The show call is posted to the UI thread.
     */
    private void showCheckDialog(String msg, final PkListData.PkListEntity entity, final ChallengeData challengeData) {
        if (mCheckDialog == null) {
            mCheckDialog = new AlertDialog.Builder(getActivity())
                    .setTitle("提示")
                    .setMessage(msg)
                    .setPositiveButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
        }
        mCheckDialog.setMessage(msg);
        mCheckDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                new CheckAcceptTask().execute("" + PreferencesUtil.getInstance().getUID(), entity.getTid(), entity, "");
            }
        });
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCheckDialog.show();
            }
        });

    }

    /**
     * Opens ChallengeMatchActivity with the game built from the row, the challenge data, and the
     * opponent's name, avatar and uid, with hasOpponent and invite both set to true.
     */
    private void startPk(PkListData.PkListEntity entity, ChallengeData challengeData) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), ChallengeMatchActivity.class);
        intent.putExtra("gameData", PkEntity2GameData(entity));
        intent.putExtra("challengeData", challengeData);
        intent.putExtra("userName", entity.getUserName());
        intent.putExtra("avatar", entity.getAvatar());
        intent.putExtra("hasOpponent", true);
        intent.putExtra("invite", true);
        intent.putExtra("uidB", entity.getUid());
        getActivity().startActivity(intent);
    }
}
