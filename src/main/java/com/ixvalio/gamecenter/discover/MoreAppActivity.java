/*
 * Shows a server-paged list of apps and lets the user download, install or launch each one.
 * onCreate requests page 1 on the shared executor; each non-null response is cached merged with
 * the earlier pages and posted as a JSON string to mHandler, which parses it on the main thread
 * and appends its entries to AppAdapter. The load-more footer bumps currentPage and repeats the
 * request, and failedPage rolls the page back on failure. A download click reads the
 * DownloadManager id stored for the app to decide whether to restart, wait, install or start a
 * download, and startDownload records each observer and receiver it registers so onDestroy can
 * unregister them.
 */
package com.ixvalio.gamecenter.discover;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.AppListData;
import com.ixvalio.gamecenter.data.CommonDeserializer;
import com.ixvalio.gamecenter.data.ServerData;
import com.ixvalio.gamecenter.interfaces.DownloadListener;
import com.ixvalio.gamecenter.util.ACache;
import com.ixvalio.gamecenter.util.DownloadUtil;
import com.ixvalio.gamecenter.util.ImageUtil;
import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.ixvalio.gamecenter.util.Util;
import com.ixvalio.gamecenter.view.TipView;
import com.ixvalio.gamecenter.view.loadmore.LoadMoreContainer;
import com.ixvalio.gamecenter.view.loadmore.LoadMoreHandler;
import com.ixvalio.gamecenter.view.loadmore.LoadMoreListViewContainer;
import com.dd.CircularProgressButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreAppActivity extends Activity {
	private ListView mListView;
	private ImageView mBtnBack;
	private TextView mTvTitle;
	private LoadMoreListViewContainer mMoreListViewContainer;
	/**
	 * One-based page index. It is raised before each load-more request and lowered again by
	 * failedPage, so a page that failed is requested again.
	 */
	private int currentPage = 1;
	/**
	 * Set to false once a page comes back empty and never set back; loadMoreFinish receives it.
	 */
	private boolean hasMore = true;

	/**
	 * startDownload adds every content observer and broadcast receiver it registers to these
	 * lists, and onDestroy unregisters exactly what the lists hold.
	 */
	private List<DownloadUtil.DownloadChangeObserver> observers = new ArrayList<>();
	private List<DownloadUtil.DownloadCompleteReceiver> receivers=new ArrayList<>();

	private AppAdapter mAdapter;
	private TipView mTipView;
	private MoreAppActivity mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext=this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_more_app);
		initViews();
		initAction();
		// initAction must run before this call because mHandler appends to mAdapter, which
		// initAction creates.
		requestAPPList(currentPage,mHandler);
	}

	private void initViews(){
		mListView = (ListView) findViewById(R.id.app_list);
		mTvTitle= (TextView) findViewById(R.id.tv_title);
		mBtnBack= (ImageView) findViewById(R.id.img_back);
		mTipView= (TipView) findViewById(R.id.tipview);
		mMoreListViewContainer = (LoadMoreListViewContainer) findViewById(R.id.load_more_list_view_container);
	}

	private void initAction(){
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTvTitle.setText("更多APP");
		mTipView.setEmptyText(getResources().getString(R.string.empty_tip_recent));
		mMoreListViewContainer.useBadoFooter();
		mMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {
			@Override
			public void onLoadMore(LoadMoreContainer loadMoreContainer) {
				// The page is raised before the request so the request asks for the next page;
				// failedPage undoes the raise if loading fails.
				currentPage++;
				requestAPPList(currentPage,mHandler);
			}
		});
		// The adapter keeps this mutable list as its backing store, and addAll appends every later
		// page to it.
		List<AppListData.AppListEntity> list=new ArrayList<>();
		mAdapter=new AppAdapter(this,list);
		mListView.setAdapter(mAdapter);
	}

	/**
	 * Runs on the shared executor. Only a non-null response is cached and posted from here;
	 * Util.HttpRequest also receives the handler.
	 */
	private void requestAPPList(final int page,final Handler handler){
		ServerData.executorService.submit(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> paramList=new ArrayList<>();
				NameValuePair param=new BasicNameValuePair("page",String.valueOf(page));
				paramList.add(param);
				JSONObject json=Util.HttpRequest("https://www.gamehub.example/app/store/getapplist", paramList, handler);
				if(json!=null){
					// The cache is written before the message is posted, and withEarlierApps reads
					// the previous cache entry, so each page builds on the list stored for the
					// page before it.
					ACache.getMoreAppCache(getApplicationContext()).put("moreApp",withEarlierApps(page,json));
					Message msg=Message.obtain();
					// Sent as a string; mHandler turns it into AppListData with Gson.
					msg.obj=json.toString();
					handler.sendMessage(msg);
				}
			}
		});
	}

	/**
	 * 缓存的应用列表带上前面各页的应用，安装任一页的应用后BadoService都能在缓存中找到它
	 */
	private JSONObject withEarlierApps(int page,JSONObject json){
		// For page n above 1 this entry holds the merged list stored while page n-1 was loading.
		JSONObject cached=ACache.getMoreAppCache(getApplicationContext()).getAsJSONObject("moreApp");
		try {
			// A re-parsed copy, so the appends below leave json untouched, and the handler still
			// receives only the current page.
			JSONObject all=new JSONObject(json.toString());
			JSONArray apps=all.getJSONObject("data").getJSONArray("appList");
			// Page 1, or a missing cache entry, gets an empty array, so the cache restarts with
			// that page alone. Example: page 1 with [a] caches [a]; page 2 with [b] caches [b, a];
			// page 3 with [c] caches [c, b, a], with the newest page first.
			JSONArray earlier=page>1&&cached!=null?cached.getJSONObject("data").getJSONArray("appList"):new JSONArray();
			for(int i=0;i<earlier.length();i++){
				apps.put(earlier.get(i));
			}
			return all;
		}catch (JSONException e){
			return json;
		}
	}

	/**
	 * Fire-and-forget on the executor. The response is ignored and no handler is passed.
	 */
	private void reportDownload(final String appId){
		ServerData.executorService.submit(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> paramList=new ArrayList<>();
				NameValuePair param=new BasicNameValuePair("appId",String.valueOf(appId));
				paramList.add(param);
				param=new BasicNameValuePair("uid",String.valueOf(PreferencesUtil.getInstance().getUID()));
				paramList.add(param);
				Util.HttpRequest("https://www.gamehub.example/app/store/downloadapp", paramList, null);
			}
		});
	}

	/**
	 * Wraps the list given to its constructor without copying it; addAll appends and refreshes the
	 * rows.
	 */
	class AppAdapter extends BaseAdapter{
		Context context;
		List<AppListData.AppListEntity> list;
		public AppAdapter(Context context,List<AppListData.AppListEntity> list){
			this.context=context;
			this.list=list;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			AppHolder viewHolder;
			// A new row is inflated only when there is no recycled view; its child views are
			// cached in an AppHolder tag for reuse.
			if (convertView == null) {
				viewHolder = new AppHolder();
				convertView=LayoutInflater.from(mContext).inflate(R.layout.view_app_item,null);
				viewHolder.name= (TextView) convertView.findViewById(R.id.app_name);
				viewHolder.icon= (ImageView) convertView.findViewById(R.id.app_icon);
				viewHolder.reward= (TextView) convertView.findViewById(R.id.app_reward);
				viewHolder.desc= (TextView) convertView.findViewById(R.id.app_desc);
				viewHolder.download= (CircularProgressButton) convertView.findViewById(R.id.app_download);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (AppHolder) convertView.getTag();
			}
			// Captured as final so the click listener set below acts on this position's entry. The
			// listener is replaced on every bind, so a recycled row never keeps the previous
			// entry.
			final AppListData.AppListEntity data=list.get(position);
			ImageUtil.displayImage(data.getImage(),viewHolder.icon);
			viewHolder.name.setText(data.getName());
			viewHolder.desc.setText(data.getDescription());
			viewHolder.reward.setText("+"+data.getAward());
			// The label shows only whether the app is installed, read from the full
			// installed-package list on each bind.
			if(isAPPAvailable(mContext,data.getPackageName())){
				viewHolder.download.setText(getString(R.string.downloadComplete));
			}else {
				viewHolder.download.setText(getString(R.string.downloadStart));
			}
			final AppHolder finalViewHolder = viewHolder;
			viewHolder.download.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Checked again at click time because the app may have been installed since
					// the row was bound.
					if(isAPPAvailable(mContext,data.getPackageName())){
						startAPP(data.getPackageName());
					}else {
						// The id startDownload stored under this appId; DownloadUtil.status maps
						// it to a DownloadManager status constant.
						final long downloadId = PreferencesUtil.getInstance().getDownloadId(String.valueOf(data.getAppId()));
						int status = DownloadUtil.getInstance().status(downloadId);
						switch (status) {
							case DownloadManager.STATUS_FAILED:
								startDownload(data, finalViewHolder.download);
								break;
							case DownloadManager.STATUS_PAUSED:
							case DownloadManager.STATUS_PENDING:
							case DownloadManager.STATUS_RUNNING:
								Toast.makeText(mContext, getString(R.string.downloadingTip), Toast.LENGTH_SHORT).show();
								break;
							case DownloadManager.STATUS_SUCCESSFUL:
								// isExist gives a file path or null; null means the downloaded
								// file is gone, so the app is downloaded again.
								String fileUri = DownloadUtil.getInstance().isExist(downloadId);
								if (fileUri == null) {
									startDownload(data, finalViewHolder.download);
								} else {
									installApk(fileUri);
									finalViewHolder.download.setText(getString(R.string.downloadComplete));
								}
								break;
							// -1 and any status not listed above start a new download.
							case -1:
							default:
								startDownload(data, finalViewHolder.download);
								break;
						}
					}
				}
			});
			return convertView;
		}

		public void addAll(List<AppListData.AppListEntity> list){
			this.list.addAll(list);
			notifyDataSetChanged();
		}
		public void clear(List<AppListData.AppListEntity> list){
			this.list.clear();
		}
	}

	class AppHolder{
		ImageView icon;
		TextView name;
		TextView reward;
		TextView desc;
		CircularProgressButton download;
	}

	/**
	 * Scans every installed package and compares names without regard to case; a null packageName
	 * matches nothing and returns false.
	 */
	private boolean isAPPAvailable(Context context,String packageName){
		final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
		for(int i=0;i < pinfo.size();i++){
			String pn = pinfo.get(i).packageName;
			if(pn.equalsIgnoreCase(packageName)){
				return true;
			}
		}
		return false;
	}

	private void installApk(String file){
		Intent intent = new Intent("android.intent.action.VIEW");
		// The path becomes a file Uri with the APK MIME type, so the system package installer
		// handles it.
		intent.setDataAndType(Uri.fromFile(new File(file)), "application/vnd.android.package-archive");
		startActivity(intent);
	}

	private void startAPP(String packageName){
		final PackageManager manager=mContext.getPackageManager();
		// Null when the package has no launchable activity; the click then does nothing.
		Intent start=manager.getLaunchIntentForPackage(packageName);
		if(start==null){
			return;
		}
		start.setFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		mContext.startActivity(start);
	}

	private void startDownload(final AppListData.AppListEntity data,final CircularProgressButton button){
		// The file is named after the package, and the returned id is stored under appId so later
		// clicks and binds can find this download.
		final long reference = DownloadUtil.getInstance().start(data.getUrl(), data.getPackageName() + ".apk", 0);
		PreferencesUtil.getInstance().getDownloadSP().edit().putLong(data.getAppId(), reference).commit();
		reportDownload(data.getAppId());
		button.setText(getString(R.string.downloading));
		// The observer reports progress for this id only. Its handler sets the button percentage
		// as arg1*100/arg2 with the multiplication first, e.g. 512 of 2048 gives 51200/2048 = 25.
		final DownloadUtil.DownloadChangeObserver downloadChangeObserver = DownloadUtil.getInstance()
				.new DownloadChangeObserver(reference,
				new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (msg.what == DOWNLOAD_FINISH) {
						}
						if (msg.what == DOWNLOADING) {
							button.setProgress(msg.arg1*100 / msg.arg2);
						}
					}
				}
		);
		// With notifyForDescendants true, changes under child Uris of CONTENT_URI also reach the
		// observer.
		getContentResolver().registerContentObserver(DownloadUtil.CONTENT_URI, true,
				downloadChangeObserver);
		observers.add(downloadChangeObserver);
		// Listens for every ACTION_DOWNLOAD_COMPLETE broadcast and is given this id; when it
		// finishes it installs the file that isExist returns.
		DownloadUtil.DownloadCompleteReceiver downloadCompleteReceiver=DownloadUtil.getInstance().  new DownloadCompleteReceiver(reference, new DownloadListener() {
			@Override
			public void OnFinished() {
				installApk(
						DownloadUtil.getInstance().isExist(reference));
			}
		});
		registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		// Each download started adds another observer and receiver pair, and all of them stay
		// registered until onDestroy.
		receivers.add(downloadCompleteReceiver);
	}

	/**
	 * Message codes that the progress handler compares with msg.what.
	 */
	private static final int DOWNLOAD_FINISH = 0;
	private static final int DOWNLOADING = 1;
	private static final int DOWNLOAD_FAILED = 2;


	/**
	 * Runs on the main thread. A null or empty obj counts as a failure; otherwise the JSON goes
	 * through CommonDeserializer, and a non-null result is appended.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.obj != null && !msg.obj.equals("")){
				final GsonBuilder gsonBuilder = new GsonBuilder();
				gsonBuilder.registerTypeAdapter(AppListData.class, new CommonDeserializer<AppListData>());
				final Gson gson = gsonBuilder.create();
				AppListData data=gson.fromJson(String.valueOf(msg.obj), AppListData.class);
				if(data!=null){
					mTipView.setVisibility(View.GONE);
					mAdapter.addAll(data.getAppList());
					if( data.getAppList().isEmpty()){
						hasMore=false;
					}
					// The first argument tells the footer whether this page was empty.
					mMoreListViewContainer.loadMoreFinish(data.getAppList().isEmpty(),hasMore);
				}else{
					mTipView.showErrorTextView();
					failedPage();
				}
			}else{
				mTipView.showErrorTextView();
				failedPage();
			}
		}
	};

	/**
	 * 加载失败：结束加载状态，失败的那一页下次加载更多时再请求
	 */
	private void failedPage(){
		mMoreListViewContainer.loadMoreError(-1,null);
		// Page 1 is never lowered. Example: if loading page 3 fails, currentPage goes back to 2
		// and the next load-more asks for 3 again.
		if(currentPage>1){
			currentPage--;
		}
	}

	@Override
	public void onDestroy(){
		// Unregisters everything startDownload registered before the activity is torn down.
		for (int i=0;i<observers.size();i++){
			getContentResolver().unregisterContentObserver(observers.get(i));
		}
		for(int i=0;i<receivers.size();i++){
			unregisterReceiver(receivers.get(i));
		}
		super.onDestroy();
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
