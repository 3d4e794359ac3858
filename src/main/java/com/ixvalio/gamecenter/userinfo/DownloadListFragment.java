/*
 * Shows the user's favourite games as a paged list under a placeholder header that a scroll-tab
 * host resizes. onActivityCreated creates the main-thread DownloadHandler that onResume then
 * needs. On first resume, or once GameData.hasNewCollection is set, initList does one of two
 * things: it loads page 1 from the server, or, offline, rebuilds the rows from the cached copy,
 * keeping only games in GameData.downloadList. Pages are fetched on ServerData.executorService and
 * handed to DownloadHandler. It replaces or appends rows according to currentPage, mirrors them in
 * favouriteList and caches that list. Taps open game details online and start the game offline.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.GameData;
import com.ixvalio.gamecenter.data.ServerData;
import com.ixvalio.gamecenter.util.ACache;
import com.ixvalio.gamecenter.util.NetWorkTypeUtils;
import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.ixvalio.gamecenter.util.Util;
import com.ixvalio.gamecenter.view.TipView;
import com.ixvalio.gamecenter.view.loadmore.LoadMoreContainer;
import com.ixvalio.gamecenter.view.loadmore.LoadMoreHandler;
import com.ixvalio.gamecenter.view.loadmore.LoadMoreListViewContainer;
import com.ixvalio.gamecenter.view.scrollview.ScrollTabHolderFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadListFragment extends ScrollTabHolderFragment
	implements AbsListView.OnScrollListener {

	private Activity mContext;
	private View mHeader;
	private TipView mTipView;
	private ACache mCache;
	private GameListAdapter mAdapter;
	/**
	 * Passed along with every game open or game start made from this list.
	 */
	private final String where = "收藏";
	private ListView mListView;
	private LoadMoreListViewContainer mMoreListViewContainer;
	private int downloadNum = 0;
	private DownloadHandler downloadHandler;
	/**
	 * Mirror of the rows the adapter shows, and the list cached under "favouriteGamedata", so it
	 * must be cleared and extended together with the adapter.
	 */
	private List<GameData> favouriteList = new ArrayList<GameData>();
	/**
	 * Page last requested; while it is 1, each onResume reloads the first page.
	 */
	private int currentPage = 1;
	private static final int UPDATE = 0;
	/**
	 * Passed to loadMoreFinish; reset to true on every page-1 load and cleared when a later page
	 * comes back short.
	 */
	private boolean hasMore = true;
	private View root, content;
	private ImageView noList;
	private int lastNum;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity();
		View v = inflater.inflate(R.layout.fragment_download, null);
		
		root = v.findViewById(R.id.download_root);
		
		mListView = (ListView) v.findViewById(R.id.download_listview);
		mTipView = new TipView(getActivity().getApplicationContext(),null);
		content = v.findViewById(R.id.download_content);
		
		noList = (ImageView) v.findViewById(R.id.no_download);
		
		// Row 0 of the list is this header, which reserves the space under the tab host;
		// addEmptyHeader sets its height, and adjustScroll therefore positions row 1.
		mHeader = inflater.inflate(R.layout.view_header_placeholder, mListView, false);
		mListView.addHeaderView(mHeader);
		mAdapter = new GameListAdapter(new ArrayList<GameData>());
		mListView.setAdapter(mAdapter);
		mCache = ACache.get(mContext);

		mMoreListViewContainer = (LoadMoreListViewContainer) v
				.findViewById(R.id.download_load_more);
		// The tip is created in code and appended last to the inflated root, so it is drawn above
		// the list; it stays GONE until a load finds no games.
		mTipView.setEmptyText(mContext.getString(R.string.empty_tip_download_list));
		mTipView.setTipImage(R.drawable.ic_tip_empty_free);
		mTipView.setVisibility(View.GONE);
		((ViewGroup) v).addView(mTipView);
	
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initList's offline filter and the play-button check in DownloadListItem both look ids up
		// in GameData.downloadList, which is initialised here only when it is empty.
		if(GameData.downloadList.size() == 0){
			Util.initDownLoadList();
			
		}
		downloadHandler = new DownloadHandler();
		mMoreListViewContainer.useBadoFooter();
		// Load-more is wired only if the network is up at this point; a list opened offline does
		// not request further pages.
		if(NetWorkTypeUtils.isNetAvailable(mContext)){
			
			mMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler(){
				@Override
				public void onLoadMore(LoadMoreContainer loadMoreContainer) {
					// currentPage is advanced before the request because DownloadHandler reads it
					// to choose between replacing and appending.
					requestFavouriteGameList(PreferencesUtil.getInstance().getUID(), ++currentPage, downloadHandler);
				}
			});
			
		}
		// Scroll events reach onScroll through the container and are forwarded from there to
		// mScrollTabHolder.
		mMoreListViewContainer.setExtraOnScrollListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int index,
					long id) {
				// Header taps also arrive here with a view that is not a DownloadListItem, and the
				// type check drops them.
				if (v instanceof DownloadListItem) {
					GameData data = ((DownloadListItem) v).getData();
					if(NetWorkTypeUtils.isNetAvailable(mContext)){
						Util.gotoGameInfo(getActivity(), data.getId(), where,data.getName());
					}else{
						Util.startGame(getActivity(), data, where);
					}
				}
			}
		});
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState ) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (mScrollTabHolder != null) {
			mScrollTabHolder.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount, 0);
		}
	
	}
	
	/**
	 * 添加空头
	 */
	@SuppressWarnings("deprecation")
	public void addEmptyHeader(int height){
		// Sizes the header and gives the empty-list image the rest of the root, e.g. a 1200-pixel
		// root with height 400 leaves noList 800 pixels; the tip view gets the same top margin so
		// it starts below the header area.
		if(mHeader != null){
			mHeader.getLayoutParams().height = height;
			mHeader.requestLayout();
			//填充空白列表
			noList.getLayoutParams().height = root.getHeight() - height;
		}
		
		if(mTipView != null){
			FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			rlp.setMargins(0, height, 0, 0);
			mTipView.setLayoutParams(rlp);
		}
		
	}
	
	@Override
	public void adjustScroll(int scrollHeight) {
		// If the host's scroll is 0 while the header is already off-screen (first visible position
		// 1 or more), the list keeps its place; otherwise row 1, the first game, is set
		// scrollHeight pixels from the top.
		if (scrollHeight == 0 && mListView.getFirstVisiblePosition() >= 1) {
			return;
		}
		mListView.setSelectionFromTop(1, scrollHeight);
	}
	
	/**
	 * Appends without clearing; used for pages after the first.
	 */
	public void updateAdapter(List<GameData> gameList){
		mAdapter.addGamelist(gameList);
		mAdapter.notifyDataSetChanged();
	}
	
	private void initList() {
		if(!NetWorkTypeUtils.isNetAvailable(mContext)) {
			// This reads the list that DownloadHandler cached after its last successful load.
			// downloadList is keyed by the game id as a string.
			List<GameData> gameList = (List<GameData>) mCache.getAsObject("favouriteGamedata");
			// favouriteList is emptied before the cache is read so it ends up holding only the
			// filtered rows; when the cache is empty the adapter keeps its rows and only the empty
			// tip is shown.
			favouriteList.clear();
			if (gameList == null || gameList.size() == 0) {
				mTipView.showEmptyTextView();
			}else{
				// Offline, only cached games still present in downloadList are shown, e.g. cached
				// ids 3, 5 and 8 with 5 and 8 downloaded give two rows, 5 and 8.
				for(int i = 0; i<gameList.size(); i++){
					if(GameData.downloadList.containsKey(String.valueOf(gameList.get(i).getId()))){
						favouriteList.add(gameList.get(i));
					}
				}
				mAdapter.clear();
				mAdapter.addAll(favouriteList);
			}
		}else{
			// Always page 1 here; onResume has already reset currentPage, which DownloadHandler
			// reads to replace rather than append.
			requestFavouriteGameList(PreferencesUtil.getInstance().getUID(), 1, downloadHandler);
		}
	}
	
	private void requestFavouriteGameList(final int uid, final int page, final Handler handler){
		
		// Runs on the shared executor. The result goes to the handler, which was built on the main
		// thread, so the views are only touched there. If parsing throws, the handler gets -1 as when
		// the request itself fails, and the list keeps its contents.
		ServerData.executorService.submit(new Runnable(){
			@Override
			public void run() {
		        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		        BasicNameValuePair nameValuePair = new BasicNameValuePair("uid",String.valueOf(uid));
		        paramList.add(nameValuePair);
		        nameValuePair = new BasicNameValuePair("page",String.valueOf(page));
		        paramList.add(nameValuePair);
				JSONObject json = Util.HttpRequest("https://www.gamecenter.example/app/game/getfavouritelist", paramList, handler);
				List<GameData> gameList = new ArrayList<GameData>();
				try {
					// A response without a "data" array ends in the catch; each element is passed
					// with gameList to Util.setGameData, and that list is what the handler
					// receives.
					JSONArray datas = json.getJSONArray("data");
					for (int j = 0; j < datas.length(); j++) {
						JSONObject searchData = datas.getJSONObject(j);
						Util.setGameData(searchData, gameList);
					}
					Message msg = Message.obtain();
					// 0 is the UPDATE case in DownloadHandler.
					msg.what = 0;
					msg.obj =gameList;
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					// A failed request has sent -1 already (Util.HttpRequest).
					if (json != null) {
						Message msg = Message.obtain();
						msg.what = -1;
						handler.sendMessage(msg);
					}
				}
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads from page 1 when the flag is set or only the first page has been loaded;
		// clearing the flag lets later resumes keep the pages already appended.
		if(GameData.hasNewCollection || currentPage == 1){
			currentPage = 1;
			initList();
			GameData.hasNewCollection = false;
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	 /**
	  * Created on the main thread in onActivityCreated, so results from requestFavouriteGameList
	  * touch views there; both cases read currentPage as it stands when the message is handled.
	  */
	 class DownloadHandler extends Handler {

	        @Override
	        public void handleMessage(Message msg) {
	            switch (msg.what) {
	                case UPDATE:
	                    List<GameData> gameList  = (List<GameData>) msg.obj;
	                    // empty goes to loadMoreFinish; the empty tip appears only for an empty
	                    // page 1, so an empty later page just ends the footer's loading.
	                    boolean empty = gameList.size() == 0;
	                    if(gameList.size()>0){
	                    	mTipView.setVisibility(View.GONE);
	                    }
	                    if (gameList.size() == 0 && currentPage == 1) {
	                        mTipView.showEmptyTextView();
	                    }
	                    // Page 1 replaces every row and resets hasMore; later pages append through
	                    // updateAdapter.
	                    if (currentPage == 1) {
	                    	
	                        favouriteList.clear();
	                        hasMore = true;
	                    	mAdapter.clear();
		        			mAdapter.addAll(gameList);
	                    }else{
	                    	updateAdapter(gameList);
	                    }
	                    favouriteList.addAll(gameList);
	                    // A short first page leaves hasMore alone: page 2 with 7 games sets it
	                    // false, while page 1 with 7 games keeps it true.
	                    if(gameList.size() < 10 && currentPage !=1){
	                    	hasMore = false;
	                    }
	                    mMoreListViewContainer.loadMoreFinish(empty, hasMore);
	                    // The whole accumulated list is cached after each successful page, which
	                    // is what initList reads offline.
	                    mCache.put("favouriteGamedata", (Serializable) favouriteList);
	                    break;
	                case -1:
	                    // A further page that failed is asked for again by the next load-more.
	                    if (currentPage > 1) {
	                    	// e.g. a failed page 3 moves currentPage back to 2, so the next
	                    	// ++currentPage asks for 3 again; a failed page 1 changes nothing
	                    	// here.
	                    	currentPage--;
	                    	mMoreListViewContainer.loadMoreFinish(false, hasMore);
	                    }
	                    break;

	            }
	        }
	    } 
	 
	 /**
	  * Keeps its own list, separate from favouriteList; rows are DownloadListItem views reused and
	  * rebound by position.
	  */
	 class GameListAdapter extends BaseAdapter {
			private List<GameData> itemDatas;
		    
		    public GameListAdapter(List<GameData> gameList){	
		        itemDatas = gameList;
		    }

		    @Override
			public int getCount() {
				return itemDatas.size();
			}

			@Override
			public Object getItem(int position) {
				return itemDatas.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {	
				
		        if (convertView == null) {
		            // Recycled views come from this adapter, so the cast below holds.
		            convertView = new DownloadListItem(mContext);
		        }
		        ((DownloadListItem) convertView).updateData(itemDatas.get(position));
		        return convertView;
			}


			private void addGamelist(List<GameData> gameList){
				itemDatas.addAll(gameList);
			}
			
			/**
			 * clear does not notify; callers follow it with addAll, which does.
			 */
			public void clear() {
				itemDatas.clear();
			}

			public void addAll(List<GameData> gameList) {
				itemDatas.addAll(gameList);
				notifyDataSetChanged();
			}	
	}
}
