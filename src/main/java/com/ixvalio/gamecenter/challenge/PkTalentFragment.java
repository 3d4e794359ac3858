/*
 * Shows a paged ladder board with a season countdown and a header row for the user's own rank.
 * getTalentList fetches a page on a background executor and posts the JSON text to mHandler. A
 * reply for page 1 resets the list, the header, the countdown and the prize link, and a reply for
 * any later page is appended. The refresh button, pull-to-refresh and load-more handlers share
 * currentPage and hasMore, and loadMoreFailed steps currentPage back when a later page fails. A
 * broadcast receiver registered in onActivityCreated updates the header's talent value, and
 * onDestroy unregisters it and cancels the countdown.
 */
package com.ixvalio.gamecenter.challenge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.CommonDeserializer;
import com.ixvalio.gamecenter.data.ServerData;
import com.ixvalio.gamecenter.data.TalentListData;
import com.ixvalio.gamecenter.util.ImageUtil;
import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.ixvalio.gamecenter.util.Util;
import com.ixvalio.gamecenter.view.PullToRefreshView;
import com.ixvalio.gamecenter.view.TipView;
import com.ixvalio.gamecenter.view.loadmore.LoadMoreContainer;
import com.ixvalio.gamecenter.view.loadmore.LoadMoreHandler;
import com.ixvalio.gamecenter.view.loadmore.LoadMoreListViewContainer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PkTalentFragment extends Fragment {

	private TextView mDay, mHour, mMin, mSecond;
	private Time conferenceTime;
	/**
	 * The four display fields are rewritten on every countdown tick from the remaining
	 * milliseconds, then shown in mDay, mHour, mMin and mSecond.
	 */
	private int mDisplayDays;
	private int mDisplayHours;
	private int mDisplayMinutes;
	private int mDisplaySeconds;
	private ListView mTalentList;
	private PullToRefreshView mPtrFrame;
	private TipView mTipView;
	private LoadMoreListViewContainer mMoreListViewContainer;
	private TextView mCompaignReward;
	private View mCompaignArea;
	
	private TalentListHeadView mTalentHeadView;
	/**
	 * Page last requested: reset to 1 by refresh or retry, raised before each load-more request,
	 * and lowered again by loadMoreFailed.
	 */
	private int currentPage = 1;
	/**
	 * Cleared once a reply brings an empty board list, and passed to loadMoreFinish with each
	 * later page; only refresh or retry set it back to true.
	 */
	private boolean hasMore = true;
	private updateTalent updateReceiver;
	private CountDownTimer countDownTimer; // the season countdown running now
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view to
		// container itself.
		View view = LayoutInflater.from(getContext()).inflate(
				R.layout.fragment_pk_talent, container, false);
		initViews(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Sends the first page request and wires the list, using the views that onCreateView has
		// already looked up.
		initAction();
		if(updateReceiver != null){ // a view made again: the earlier registration goes
			getActivity().unregisterReceiver(updateReceiver);
		}
		updateReceiver = new updateTalent();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.ixvalio.gamecenter.updateuserinfo");
		getActivity().registerReceiver(updateReceiver, intentFilter);
	}

	/**
	 * Returns the application context, so this works only while the fragment is attached and
	 * getActivity is not null.
	 */
	public Context getContext() {
		return getActivity().getApplicationContext();
	}

	private void initViews(View view) {
		mDay = (TextView)view.findViewById(R.id.day);
		mHour = (TextView)view.findViewById(R.id.hour);
		mMin = (TextView)view.findViewById(R.id.min);
		mSecond = (TextView)view.findViewById(R.id.second);
		mCompaignReward = (TextView)view.findViewById(R.id.campaign_reward);
		mCompaignArea = view.findViewById(R.id.campaign_area);
		mPtrFrame = (PullToRefreshView) view
				.findViewById(R.id.rotate_header_scrollview_frame);
		mMoreListViewContainer = (LoadMoreListViewContainer) view
				.findViewById(R.id.load_more_list_view_container);
		mTalentList = (ListView)view.findViewById(R.id.talent_list_view);
		mTipView = (TipView) view.findViewById(R.id.tip_view);
		// The header is built in code rather than found in the layout, and initAction adds it to
		// the list.
		mTalentHeadView = new TalentListHeadView(getContext());
	}

	private void initAction() {
		mTipView.setWhiteProgress();
		mTipView.setBackgroundColor(getResources().getColor(
				R.color.transparence));
		mTipView.setTextColor(getResources().getColor(R.color.white));
		final TextView button = mTipView.getRefreshButton();
		// The button stays hidden but still gets a listener, so it works whenever TipView shows
		// it.
		mTipView.setRefreshButtonVisibility(View.GONE);
		button.setBackgroundResource(R.drawable.login_button_background);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Retrying from page 1 makes the reply replace the list rather than append to it.
				currentPage = 1;
				hasMore = true;
				getTalentList(PreferencesUtil.getInstance()
						.getUID(), 1,mHandler);
			}
		});
		getTalentList(PreferencesUtil.getInstance().getUID(), 1, mHandler);
		mPtrFrame.setPtrHandler(new PtrHandler() {

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// The pull indicator is closed after a fixed 1800 ms, whether or not the reply has
				// arrived by then.
				mPtrFrame.postDelayed(new Runnable() {

					@Override
					public void run() {
						mPtrFrame.refreshComplete();
					}
				}, 1800);
				currentPage = 1;
				hasMore = true;
				getTalentList(PreferencesUtil.getInstance().getUID(), 1,
						mHandler);
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content,
					View header) {
				// A pull starts only when the list itself, not the frame's content view, is
				// scrolled to its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						mTalentList, header);
			}
		});
		// The adapter keeps this list and changes it in place through clear and addAll.
		List<TalentListData.BoardListEntity> list = new ArrayList<TalentListData.BoardListEntity>();
		adapter = new TalentAdapter(getContext(),list);
		mMoreListViewContainer.useBadoFooter(-1);
		mMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {
			@Override
			public void onLoadMore(LoadMoreContainer loadMoreContainer) {
				// The page is advanced before the request is sent. The reply carries the page it
				// answers, and any page other than 1 is appended.
				currentPage++;
				getTalentList(PreferencesUtil.getInstance().getUID(),
						currentPage,mHandler);
			}
		});

		// ListView checks the wrapped adapter when deciding if it is empty, so mTipView shows
		// while TalentAdapter has no rows, even though the header is present.
		mTalentList.setEmptyView(mTipView);
		// The header is added before setAdapter, which older Android versions require.
		mTalentList.addHeaderView(mTalentHeadView);
		mTalentList.setAdapter(adapter);
	}
	
	private TalentAdapter adapter;
	/**
	 * Each page 1 reply replaces the click listener, so the prize link always follows the latest
	 * reply.
	 */
	private void initCompaign(final String url){
		mCompaignArea.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), ChallengeAwardActivity.class);
				intent.putExtra("talentCompaign", url);
				startActivity(intent);
			}
		});
	}
	

	/**
	 * SimpleDateFormat and both Time objects use the device's default time zone, so the season end
	 * text is read as local time.
	 */
	private void setCountDownTime(String date) {
		conferenceTime = new Time();
		try {
			Date targetData = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.parse(date);
			conferenceTime.set(targetData.getTime());
		} catch (ParseException e) {
			// If parsing fails, conferenceTime keeps the value new Time() gave it.
			e.printStackTrace();
		}
		conferenceTime.normalize(true);

		long confMillis = conferenceTime.toMillis(true);

		Time nowTime = new Time(Time.getCurrentTimezone());
		nowTime.setToNow();
		nowTime.normalize(true);
		long nowMillis = nowTime.toMillis(true);

		// For example, an end time one day, two hours, three minutes and four seconds ahead gives
		// milliDiff 93,784,000. A zero or negative difference makes CountDownTimer call onFinish
		// at once, which leaves the labels as they were.
		long milliDiff = confMillis - nowMillis;

		if (countDownTimer != null) { // a page 1 shown again replaces the countdown
			countDownTimer.cancel();
		}
		countDownTimer = new CountDownTimer(milliDiff, 1000) {

			// Splits the remaining time into days, hours, minutes and seconds
			public void onTick(long millisUntilFinished) {
				// Tracing 93,784,000 ms: 93,784 s gives days 1 (86,400 s). Then (93,784 − 86,400)
				// / 3600 gives hours 2. Then (93,784 − 86,400 − 7,200) / 60 gives minutes 3, and
				// 93,784 % 60 gives seconds 4.
				mDisplayDays = (int) (millisUntilFinished / 1000 / 60 / 60 / 24);
				mDisplayHours = (int) (millisUntilFinished / 1000 - mDisplayDays * 60 * 60 * 24) / 3600;
				mDisplayMinutes = (int) (millisUntilFinished / 1000 - (mDisplayDays * 60 * 60 * 24 + mDisplayHours * 60 * 60)) / 60;
				mDisplaySeconds = (int) (millisUntilFinished / 1000 % 60);
				mDay.setText(mDisplayDays+"");
				mHour.setText(mDisplayHours+"");
				mMin.setText(mDisplayMinutes+"");
				mSecond.setText(mDisplaySeconds+"");
			}

			public void onFinish() {

			}
		}.start();

	}
	
	/**
	 * Runs on ServerData.executorService, off the calling thread. The JSON reply comes back to the
	 * handler as text in a what 0 message, its page in arg1.
	 */
	private void getTalentList(final int uid, final int page, final Handler handler) {
		// Overlapping requests are not ordered here. Each reply is applied when it reaches the
		// handler, and it is told apart by its own page.
		ServerData.executorService.submit(new Runnable() {
			@Override
			public void run() {

				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				// uid and page go to the server as decimal text form parameters.
				BasicNameValuePair param = new BasicNameValuePair("uid", uid
						+ "");
				paramList.add(param);
				BasicNameValuePair param1 = new BasicNameValuePair("page",page+"");
				paramList.add(param1);
				JSONObject json = Util.HttpRequest(
						"https://www.app-server.example/app/challenge/getladderboard", paramList, handler);
				if (json == null) // the request failed: HttpRequest has sent the handler what -1
					return;
				// Message.obtain takes a message from Android's pool instead of allocating a new
				// one.
				Message msg = Message.obtain();
				msg.what = 0x0;
				msg.arg1 = page; // the page this reply answers
				msg.obj = json.toString();
				handler.sendMessage(msg);
			}
		});
	}
	
	// Parses the ladder board response and fills the header and list
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// msg.what is never checked. A message counts as a reply only if obj holds non-empty
			// text; any other message goes to the error branch.
			if (msg.obj != null && !msg.obj.equals("")) {
				// A new Gson with CommonDeserializer for TalentListData is built for each message.
				Gson gson = new GsonBuilder().registerTypeAdapter(
						TalentListData.class, new CommonDeserializer<TalentListData>())
						.create();
				TalentListData list = gson.fromJson(msg.obj.toString(),
						TalentListData.class);
				if (list != null) {
					// Any code other than 1 is treated as an error, like an unparsable reply.
					if (list.getCode() != 1) {
						mTipView.showErrorTextView();
						loadMoreFailed();
					} else {
						mTipView.setVisibility(View.GONE);
						// A missing board list and an empty one are handled the same way.
						boolean empty = list.getBoardList() == null || list.getBoardList().isEmpty();
						if (msg.arg1 == 1) {
							// clear empties the adapter's own list whatever list is passed in.
							adapter.clear(adapter.list);
							
							mTalentHeadView.initData(list);
							setCountDownTime(list.getSeasonEndTime());
							initCompaign(list.getPrizeImg());
							// An empty page 1 shows the empty tip and returns before
							// loadMoreFinish, so hasMore is left as it was.
							if (empty) {
								mTipView.showEmptyTextView();
								return;
							}
						}
						
						if (!empty) {
							adapter.addAll(list.getBoardList());
						}
						// An empty later page is taken as the end of the board, and no more pages
						// are offered.
						if (empty) {
							hasMore = false;
						}
						mMoreListViewContainer.loadMoreFinish(empty, hasMore);
					}
				} else {
					mTipView.showErrorTextView();
					loadMoreFailed();
				}

			} else {
				mTipView.showErrorTextView();
				loadMoreFailed();
			}
		};
	};

	/** a later page that failed: asked for again at the list's end, the footer no longer loading */
	private void loadMoreFailed() {
		// Page 1 failures leave currentPage at 1 and the footer alone, and the tip view shows the
		// error instead. For example, if page 3 fails, currentPage goes back to 2, so the next
		// load-more asks for page 3 again.
		if (currentPage > 1) {
			currentPage--;
			mMoreListViewContainer.loadMoreFinish(false, hasMore);
		}
	}

	/**
	 * Rows come from the list passed in at construction. Row views are reused through a TalentItem
	 * holder kept in each view's tag.
	 */
	class TalentAdapter extends BaseAdapter {

		Context context;
		List<TalentListData.BoardListEntity> list;

		int currentIndex = -1;

		public TalentAdapter(Context context,
				List<TalentListData.BoardListEntity> list) {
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
			// Row ids are simply positions, so they change when rows are inserted or removed.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			TalentItem holder;
			
			// A view is inflated and its children are looked up only when no recycled view is
			// given; otherwise the cached holder is used.
			if (convertView == null) {
				holder = new TalentItem();
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.view_talent_item, parent, false);
				holder.talentTitle = (TextView) convertView
						.findViewById(R.id.talent_rank_title);
				holder.talentRankTop = convertView
						.findViewById(R.id.talent_rank_top);
				holder.talentRankImg = (ImageView) convertView
						.findViewById(R.id.talent_rank_img);
				holder.talentIcon = (ImageView) convertView
						.findViewById(R.id.talent_icon);
				holder.talentRank = (TextView) convertView
						.findViewById(R.id.talent_rank);
				holder.talentName = (TextView) convertView
						.findViewById(R.id.tv_talent_name);
				holder.talentValue = (TextView) convertView
						.findViewById(R.id.talent_value);
				holder.ratio = (TextView) convertView
						.findViewById(R.id.win_ratio);
				convertView.setTag(holder);
			} else {
				holder = (TalentItem) convertView.getTag();
			}
			TalentListData.BoardListEntity data = list.get(position);
			int rank = Integer.valueOf(data.getRank());
			// Ranks 1 to 3 show the top badge with its own image, and other ranks show plain rank
			// text. Each branch sets both visibilities because a recycled view may come from the
			// other kind of row.
			if(rank == 1){
				holder.talentRankTop.setVisibility(View.VISIBLE);
				holder.talentTitle.setText(data.getRank());
				ImageUtil.displayImage(R.drawable.ic_talent_rank1, holder.talentRankImg);
				holder.talentRank.setVisibility(View.GONE);
			}else if(rank == 2){
				holder.talentRankTop.setVisibility(View.VISIBLE);
				holder.talentTitle.setText(data.getRank());
				ImageUtil.displayImage(R.drawable.ic_talent_rank2, holder.talentRankImg);
				holder.talentRank.setVisibility(View.GONE);
			}else if(rank == 3){
				holder.talentRankTop.setVisibility(View.VISIBLE);
				holder.talentTitle.setText(data.getRank());
				ImageUtil.displayImage(R.drawable.ic_talent_rank3, holder.talentRankImg);
				holder.talentRank.setVisibility(View.GONE);
			}else{
				holder.talentRank.setVisibility(View.VISIBLE);
				holder.talentRank.setText(data.getRank());
				holder.talentRankTop.setVisibility(View.GONE);
			}
			ImageUtil.displayImage(data.getAvatar(), holder.talentIcon);
			holder.talentName.setText(data.getName());
			holder.talentValue.setText(String.format(
					getString(R.string.talentValue), data.getExpert()+""));
			holder.ratio.setText(String.format(getString(R.string.winRatio),
					data.getPercent()));
			return convertView;
		}

		public void addAll(List<TalentListData.BoardListEntity> list) {
			this.list.addAll(list);
			notifyDataSetChanged();
		}
		
		public void clear(List<TalentListData.BoardListEntity> list){
			this.list.clear();
			notifyDataSetChanged();
		}
		
		public void remove(int position){
			list.remove(position);
			notifyDataSetChanged();
		}
		
		/**
		 * Inserts at the top of the list; a null entity is ignored.
		 */
		public void add(TalentListData.BoardListEntity entity){
			if(entity != null){
				list.add(0, entity);
				notifyDataSetChanged();
			}
		}

	}

	class TalentItem {
		View talentRankTop;
		ImageView talentRankImg;
		TextView talentTitle;

		ImageView talentIcon;
		TextView talentRank;
		TextView talentName;
		TextView talentValue;
		TextView ratio;
	}
	
	private class updateTalent extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.ixvalio.gamecenter.updateuserinfo")){
				// If the broadcast has no talentValue extra, the value stored in preferences is
				// used.
				int value = intent.getIntExtra("talentValue", PreferencesUtil.getInstance().getTalentValue());
				mTalentHeadView.updateTalentValue(value);
			}
		}
	}

	@Override
	public void onDestroy() {
		if(updateReceiver != null){
			getActivity().unregisterReceiver(updateReceiver);
		}
		// The countdown would otherwise keep ticking and writing to this fragment's text views
		// after destruction.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		super.onDestroy();
	}
}
