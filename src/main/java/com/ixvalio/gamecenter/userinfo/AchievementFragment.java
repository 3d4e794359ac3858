/*
 * Lists the signed-in user's game achievements page by page inside a scroll-tab host, and opens a
 * game's info screen when a row is tapped. requestAchievements runs on ServerData.executorService:
 * it posts uid and page to the achievements endpoint, parses data.rankList into AchievementData
 * objects, and reports to a main-thread Handler with code 0 and the list, or with -1.
 * onActivityCreated fetches page 1. After that, onScroll notes when the end of a long enough list
 * is visible, and onScrollStateChanged calls loadMore once scrolling stops. The fields page,
 * needToLoadMore and isNotLoading are shared by these paths; they keep load-more requests one at a
 * time and stop them after the last page.
 */
package com.ixvalio.gamecenter.userinfo;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.AchievementData;
import com.ixvalio.gamecenter.data.ServerData;
import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.ixvalio.gamecenter.util.Util;
import com.ixvalio.gamecenter.view.LoadMoreView;
import com.ixvalio.gamecenter.view.TipView;
import com.ixvalio.gamecenter.view.scrollview.ScrollTabHolderFragment;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class AchievementFragment extends ScrollTabHolderFragment implements AbsListView.OnScrollListener {
    private AchievementAdapter mAdapter;
    private ListView mListView;
    /**
     * Overlay for the empty and no-network states, added on top of the fragment's root view.
     */
    private TipView mTipView;

    /**
     * Blank header row whose height addEmptyHeader sets, so the achievement rows start that many
     * pixels down.
     */
    private View header;

    /**
     * The last page requested. loadMore raises it before the request and lowers it again when the
     * page comes back short or fails.
     */
    private int page = 1;
    /**
     * Cleared once a page comes back short or the end of the data is signalled; nothing in this
     * class sets it back to true.
     */
    private boolean needToLoadMore = true;
    private LoadMoreView loadMoreView;
    /**
     * Expected page size: a page with fewer rows than this is taken as the last one.
     */
    private final int onePageNum = 10;

    /**
     * Set by onScroll when the final row is on screen, and read by onScrollStateChanged.
     */
    private boolean isLastRow;
    /**
     * False while a loadMore request is in flight, so further scrolling cannot start a second one.
     */
    private boolean isNotLoading = true;

	private Activity mContext;
	/**
	 * Passed unchanged to Util.gotoGameInfo as its third argument.
	 */
	private String where = "成就";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	mContext = getActivity();
        View view = inflater.inflate(R.layout.fragment_achievement, container, false);
        mListView = ((ListView) view.findViewById(R.id.achievement_list));
        mTipView = new TipView(getActivity().getApplicationContext(), null);
        loadMoreView = new LoadMoreView(mContext);
        
        // The header and footer are added before setAdapter, which older ListView versions
        // require.
        header = inflater.inflate(R.layout.view_header_placeholder, mListView, false);
        mListView.addHeaderView(header);
        mListView.addFooterView(loadMoreView);
        mAdapter = new AchievementAdapter(new ArrayList<AchievementData>());
        mListView.setAdapter(mAdapter);
        
		mTipView.setEmptyText(mContext.getString(R.string.empty_tip_achievement));
        ((ViewGroup) view).addView(mTipView);
       
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header and footer rows are not AchievementItem views, so this check skips them;
                // reading the data from the row itself avoids shifting position by one for the
                // header.
                if (view instanceof AchievementItem) {
                	AchievementData data = ((AchievementItem) view).getData();
                	Util.gotoGameInfo(mContext, data.getGid(), where);
                }
            }
        });

        // Always the first page; the page field is still 1 here.
        requestAchievements(1, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        List<AchievementData> datas = (List<AchievementData>) msg.obj;
                        // Fewer than ten rows means there is no second page, so the footer is
                        // removed and load-more is switched off.
                        if (datas.size() < onePageNum) {
                            needToLoadMore = false;
                            mListView.removeFooterView(loadMoreView);
                        }
                        if (datas.size() > 0) {
                            mTipView.setVisibility(View.GONE);
                        } else {
                            mTipView.setVisibility(View.VISIBLE);
                        }
                        // An empty first page shows the empty-state text instead of touching the
                        // adapter.
                        if (datas.size() == 0 && page == 1 ) {
                        	mTipView.showEmptyTextView();
                        } else {
                        	updateAdapter(datas);
                        }

                        break;
                    // Sent when the request fails or the response has no rankList.
                    case -1:
                    	mTipView.showNoInternet();
                        break;
                }
            }
        });
    }

    /**
     * Asks for the next page. Example: after a full first page of 10 rows, page becomes 2. If page
     * 2 returns 4 rows, they are appended, the footer is removed and page drops back to 1, while
     * needToLoadMore becomes false so no further request starts.
     */
    private void loadMore() {
        isNotLoading = false;
        loadMoreView.startAnim();
        requestAchievements(++page, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        List<AchievementData> datas = (List<AchievementData>) msg.obj;
                        loadMoreView.stopAnim();
                        if (datas.size() < onePageNum) {
                            mListView.removeFooterView(loadMoreView);
                            needToLoadMore = false;
                            --page;
                        }
                        updateAdapter(datas);
                        isNotLoading = true;
                        break;
                    // Treated as the end of the data: the footer is removed, load-more is turned
                    // off and a no-more toast is shown.
                    case 1:
                        loadMoreView.stopAnim();
                        mListView.removeFooterView(loadMoreView);
                        mAdapter.notifyDataSetChanged();
                        needToLoadMore = false;
                        isNotLoading = true;
                        Toast.makeText(mContext, mContext.getString(R.string.noMoreGame), Toast.LENGTH_SHORT).show();
                        break;
                    // Unlike the short-page case, needToLoadMore stays true, so a later idle
                    // scroll at the end of the list can try the same page again.
                    case -1:
                    	loadMoreView.stopAnim();
                        mListView.removeFooterView(loadMoreView);
                        mAdapter.notifyDataSetChanged();
                        isNotLoading = true;
                        // The failed page is asked for again by the next load-more.
                        --page;
                        Toast.makeText(mContext, mContext.getString(R.string.noMoreError), Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });
    }
    
    /**
     * Sizes the blank header to mPlaceholderHeight and pushes the tip overlay down by the same top
     * margin. Both views are null-checked, so a call before onCreateView has built them does
     * nothing.
     */
    public void addEmptyHeader(int mPlaceholderHeight) {
    	if(header!=null){
    		header.getLayoutParams().height = mPlaceholderHeight;
    		header.requestLayout();
    	}
    	if(mTipView!=null){
    		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
    				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    		rlp.setMargins(0, mPlaceholderHeight, 0, 0);
    		mTipView.setLayoutParams(rlp);
    	}
    }
    
    /**
     * The page argument shadows the field, so the value sent is the one given at call time.
     * Example: page 3 sends uid and page=3 as name-value pairs.
     */
    private void requestAchievements(final int page, final Handler handler) {
    	ServerData.executorService.submit(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				BasicNameValuePair param = new BasicNameValuePair("uid", String.valueOf(PreferencesUtil.getInstance().getUID()));
		        paramList.add(param);
	            param = new BasicNameValuePair("page", String.valueOf(page));
	            paramList.add(param);
	            JSONObject object = Util.HttpRequest("https://www.share-host.example/app/user/getachievements", paramList, handler);
				try{
					// A null response object throws here and lands in the catch; a response
					// without a data object does too.
					JSONObject datas = object.getJSONObject("data");
					List<AchievementData> achievementDatas = new ArrayList<AchievementData>();
					// A null or missing rankList is reported as -1, the same code the first-page
					// handler shows as no network.
					if(!datas.isNull("rankList")){
						JSONArray array = datas.getJSONArray("rankList");
						for (int j = 0; j < array.length(); j++) {
	                        JSONObject latestData = array.getJSONObject(j);
	                        achievementDatas.add(AchievementData.parse(latestData));
	                    }
						
						Message msg = Message.obtain();
		                msg.what = 0;
		                msg.obj = achievementDatas;
						handler.sendMessage(msg);
					}else{
						Message msg = Message.obtain();
		                msg.what = -1;
						handler.sendMessage(msg);
					}
				 
				} catch (Exception e) {
					e.printStackTrace();
					// A failed request has sent -1 already (Util.HttpRequest).
					if (object != null) {
						Message msg = Message.obtain();
						msg.what = -1;
						handler.sendMessage(msg);
					}
				}
			}
		});
    }

    /**
     * Appends to the adapter's list rather than replacing it, then redraws the list.
     */
    public void updateAdapter(List<AchievementData> list) {
        mAdapter.addAchievementList(list);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads only when all four hold: the last row is visible, scrolling has stopped, more
        // pages may exist and no load is running.
        if (isLastRow && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && needToLoadMore && isNotLoading) {
            loadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        isLastRow = false;
        // totalItemCount also counts the header and footer. A full first page of 10 rows gives 12,
        // which passes. A short page of 9 rows loses its footer and gives 10, which does not.
        if ((firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > onePageNum)) { //只有大于十条信息时才有 加载更多功能
            isLastRow = true;
        }

        if (mScrollTabHolder != null)
            mScrollTabHolder.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, 1);
    }

    @Override
    public void adjustScroll(int scrollHeight) {
        // Leaves the list where it is when asked for a zero offset and the header has already
        // scrolled off.
        if (scrollHeight == 0 && mListView.getFirstVisiblePosition() >= 1) return;

        // Row 1 is the first achievement after the header placeholder; it is placed scrollHeight
        // pixels from the top.
        mListView.setSelectionFromTop(1, scrollHeight);
    }

    /**
     * Adapter over one growing list: rows are only appended, through addAchievementList, and each
     * position doubles as the item id.
     */
    class AchievementAdapter extends BaseAdapter {
        private List<AchievementData> datas;

        public AchievementAdapter(List<AchievementData> datas) {
            this.datas = datas;
        }

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int position) {
            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (datas != null) {
                AchievementData data = datas.get(position);
                // Rows are recycled: a new AchievementItem is made only when there is no view to
                // reuse, and update rebinds it to this position's data.
                if (convertView == null) {
                    convertView = new AchievementItem(getActivity());
                }
                ((AchievementItem) convertView).update(data);
            }
            return convertView;
        }

        private void addAchievementList(List<AchievementData> Achievement) {
            datas.addAll(Achievement);
        }
    }
}
