/*
 * Shows up to four advertisement images in a ViewPager with a row of dot indicators and turns the
 * page every four seconds. initADs pulls the ads from DataManager and caps the page count. setADs
 * then builds one ImageView per page and attaches the adapter and listeners. A single-thread
 * scheduled executor advances currentPage and sends an empty message to a Handler that moves the
 * pager on the thread that built the view. The executor starts when the window becomes visible and
 * restarts after each touch release. currentPage is shared by that executor and the page-change
 * listener, which both lock on viewPager.
 */
package com.ixvalio.gamecenter.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.campaign.GameCampaignActivity;
import com.ixvalio.gamecenter.data.AdvertiseData;
import com.ixvalio.gamecenter.data.DataManager;
import com.ixvalio.gamecenter.util.ImageUtil;
import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.ixvalio.gamecenter.util.Util;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ADViewer extends LinearLayout {
	/**
	 * Starts at 4 so the dots array below gets four slots, since field initializers run in order;
	 * initADs then sets it to the page count.
	 */
	private int MAX_COUNT = 4;
	private static int GAME_TYPE = 1;
	private static int CAMPAIGN_TYPE = 2;
	private ViewPager viewPager;
	private ScheduledExecutorService scheduledExecutorService;
	private int currentPage = 0;
	private ArrayList<AdvertiseData> ADDatas;
	private View[] dots = new View[MAX_COUNT];
	private List<ImageView> images = new ArrayList<ImageView>();
	private Context mContext;
	private Handler handler;
	private String where = "广告";

	@SuppressLint("HandlerLeak")
	public ADViewer(final Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_image_viewer, this);
		
		dots[0] = findViewById(R.id.v_dot0);
		dots[1] = findViewById(R.id.v_dot1);
		dots[2] = findViewById(R.id.v_dot2);
		dots[3] = findViewById(R.id.v_dot3);

		// The Handler is bound to the Looper of the constructing thread, normally the UI thread.
		// ScrollTask runs on the executor thread, so it changes the page only through this
		// message.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				viewPager.setCurrentItem(currentPage);
			}

		};

	}

	public void initADs() {
		ADDatas = DataManager.Instance().getAdvertiseDatas();
		// Caps the page count at the ad count and the four dots, e.g. 3 ads gives 3 pages; a later
		// call with more ads raises it again.
		MAX_COUNT = ADDatas.size() < dots.length ? ADDatas.size() : dots.length;
		images.clear();
		setADs(ADDatas);
	}

	public void setADs(ArrayList<AdvertiseData> ADDatas) {

		// Reads the first MAX_COUNT entries of the list passed in, so the list must hold at least
		// that many. images is not cleared here; initADs clears it.
		for (int i = 0; i < MAX_COUNT; i++) {
			final AdvertiseData data = ADDatas.get(i);
			final int gid = data.getGameData().getId();
			final int type = data.getAdType();

			ImageView imageView = new ImageView(mContext);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					getResources().getDimensionPixelOffset(
							R.dimen.ADView_height));
			imageView.setLayoutParams(params);
			ImageLoader.getInstance().displayImage(data.getPic(), imageView,
					ImageUtil.options);
			// 点击图片响应
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Type 1 opens the game page with where as the source label. Type 2 opens the
					// campaign page with the stored uid appended, e.g. uid 42 gives ...?uid=42,
					// and -1 when none is stored. Other types do nothing. The transition call
					// needs mContext to be an Activity.
					if (type == GAME_TYPE)
						Util.gotoGameInfo(mContext, gid, where);
					else if (type == CAMPAIGN_TYPE) {
						Intent intent = new Intent();
						String url = "http://www.games.example/activity/detail.html?uid="
								+ PreferencesUtil.getInstance().getUID();
						intent.putExtra("URL", url);
						intent.setClass(mContext, GameCampaignActivity.class);
						mContext.startActivity(intent);
						((Activity) mContext).overridePendingTransition(
								R.anim.activity_in_right,
								R.anim.activity_out_left);
					}
				}
			});
			images.add(imageView);
		}

		viewPager = (ViewPager) findViewById(R.id.image_pager);
		viewPager.setAdapter(new ViewerAdapter());
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// Index of the highlighted dot, so the next selection can reset it before lighting the
			// new one.
			private int lastIndex = 0;

			@Override
			public void onPageSelected(int position) {
				synchronized (viewPager) {
					currentPage = position;
				}
				dots[lastIndex].setBackgroundResource(R.drawable.dot_normal);
				dots[position].setBackgroundResource(R.drawable.dot_focused);
				lastIndex = position;
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

		});
		viewPager.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				// Replacing the executor when the finger lifts restarts the four-second countdown,
				// so auto-scroll waits a full interval after a swipe. Returning false leaves the
				// touch to the ViewPager.
				case MotionEvent.ACTION_UP:
					scheduledExecutorService.shutdownNow();
					scheduledExecutorService = Executors
							.newSingleThreadScheduledExecutor();
					scheduledExecutorService.scheduleAtFixedRate(
							new ScrollTask(), 4, 4, TimeUnit.SECONDS);
					break;
				default:
					break;
				}
				return false;
			}
		});
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// A fresh executor is made each time the window becomes visible, with the first turn after
		// 4 seconds. Hiding calls shutdown, which stops further runs.
		if (visibility == View.VISIBLE) {
			scheduledExecutorService = Executors
					.newSingleThreadScheduledExecutor();
			scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 4,
					4, TimeUnit.SECONDS);
		} else {
			scheduledExecutorService.shutdown();
		}
	}

	private class ScrollTask implements Runnable {
		@Override
		public void run() {
			synchronized (viewPager) {
				// No ads, no pages to scroll; returning keeps the task for ads set later.
				if (images.isEmpty()) {
					return;
				}
				// Wraps to the first page, e.g. with 3 pages page 2 becomes (2+1)%3 = 0. The
				// message carries nothing because handleMessage reads currentPage.
				currentPage = (currentPage + 1) % images.size();
				handler.obtainMessage().sendToTarget();
			}
		}

	}

	class ViewerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// The page count follows MAX_COUNT, which matches the number of ImageViews setADs
			// built.
			return MAX_COUNT;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page's key object is its own ImageView, so comparing identities is enough.
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Reuses the ImageView built in setADs instead of creating one, and returns it as the
			// page key.
			container.addView(images.get(position));
			return images.get(position);
		}

	}
}
