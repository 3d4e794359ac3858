/*
 * Shows the signed-in user's profile screen: a header with avatar and medals over two swipeable
 * list tabs, with the header sliding up as the active list scrolls. onCreate fetches the profile
 * on the shared executor through requestUserInfo. A main-thread Handler applies the result to the
 * header and caches it under "personalData" for offline starts. Each tab fragment reports list
 * scrolling back through the ScrollTabHolder callbacks: onScroll moves the header, and
 * onPageSelected tells the newly shown list how far the header has moved so the two line up.
 * Avatar changes run the camera or gallery through the parent activity and come back in
 * onActivityResult, which uploads the resulting image.
 */
package com.ixvalio.gamecenter.userinfo;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.AvatarData;
import com.ixvalio.gamecenter.data.CommonDeserializer;
import com.ixvalio.gamecenter.data.DataManager;
import com.ixvalio.gamecenter.data.PersonalData;
import com.ixvalio.gamecenter.data.ServerData;
import com.ixvalio.gamecenter.util.ACache;
import com.ixvalio.gamecenter.util.DensityUtil;
import com.ixvalio.gamecenter.util.NetWorkTypeUtils;
import com.ixvalio.gamecenter.util.PhotoUtil;
import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.ixvalio.gamecenter.util.Util;
import com.ixvalio.gamecenter.view.CircleImageView;
import com.ixvalio.gamecenter.view.PagerSlidingTabStrip;
import com.ixvalio.gamecenter.view.SelectPicPopupWindow;
import com.ixvalio.gamecenter.view.scrollview.ScrollTabHolder;
import com.ixvalio.gamecenter.view.scrollview.ScrollTabHolderFragment;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nineoldandroids.view.ViewHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserInfoActivity extends FragmentActivity implements
		ScrollTabHolder, ViewPager.OnPageChangeListener {

	private CircleImageView avatar;
	private UserinfoGuideTip userinfoGuideTip;
	/**
	 * Lets onResume skip the medal guide on the very first resume; it is cleared after that
	 * resume.
	 */
	boolean isFirstResume = true;
	/**
	 * Set once the medal guide has been shown, so it appears at most once per activity instance.
	 */
	boolean isShowTip = false;
	private TextView userName;
	private ViewPager viewPager;

	private PagerAdapter mPagerAdapter;
	/**
	 * Page fragments in tab order, with index 0 the download list and 1 the achievement list,
	 * matching PagerAdapter.TITLES.
	 */
	private ArrayList<ScrollTabHolderFragment> listViews;
	private DownloadListFragment downloadList;
	private AchievementFragment achievementList;

	private SelectPicPopupWindow selectPicPopupWindow;
	private ACache mCache;
	private PagerSlidingTabStrip mPagerSlidingTabStrip;
	private View mHeaderArea;
	private View medalInfo;
	private View root;
	private UserInfoHeadView personalInfo;
	private TextView gameNum;
	private TextView goldNum;
	private TextView silverNum;
	private TextView copperNum;
	/**
	 * Guards onGlobalLayout, which fires on every layout pass, so each list gets its header spacer
	 * only once.
	 */
	private boolean headersAdded = false;
	private ImageView mImgMedalGuide;
	private UnregisterUserHeadView unregisterPersonalInfo;
	private UserInfoActivity mContext;
	private UserQuestionPopupWindow mUserQuestionPopupWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_userinfo);
		mContext = this;
		viewPager = (ViewPager) findViewById(R.id.user_pager);
		root = findViewById(R.id.userinfo_root);
		mHeaderArea = findViewById(R.id.userinfo_header_area);
		mPagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tab_area);
		personalInfo = (UserInfoHeadView) findViewById(R.id.user_head);
		unregisterPersonalInfo = (UnregisterUserHeadView) findViewById(R.id.unregister_user_head);
		mImgMedalGuide = (ImageView) findViewById(R.id.img_medal_guide);
		userinfoGuideTip = new UserinfoGuideTip(getParent());
		mCache = ACache.get(this);
		mUserQuestionPopupWindow = new UserQuestionPopupWindow(getParent());
		
		initTab();
		if(NetWorkTypeUtils.isNetAvailable(mContext)){
		// The Handler is created here on the main thread, so handleMessage runs there and may
		// touch views; what 0 carries a fresh PersonalData and what -1 signals a failure.
		requestUserInfo(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					// A userType of 0 or more gets the full header and its data cached; a negative
					// one sees only the unregistered header.
					if(DataManager.userType>=0){
					PersonalData personalData = (PersonalData) msg.obj;
					personalInfo.init(personalData);
					unregisterPersonalInfo.setVisibility(View.GONE);
					mCache.put("personalData", personalData);
					}else{
						personalInfo.setVisibility(View.INVISIBLE);
						unregisterPersonalInfo.setVisibility(View.VISIBLE);
					}
				}
				if (msg.what == -1) {
					// as offline: the copy kept from the last answer; with none, the user is told the request failed
					PersonalData kept = (PersonalData) mCache.getAsObject("personalData");
					personalInfo.init(kept);
					if (kept == null)
						Toast.makeText(mContext, mContext.getString(R.string.api_error_default), Toast.LENGTH_SHORT).show();
				}
			}
		});
		}else{
			// Offline, the header is filled from the copy cached by an earlier successful request,
			// which is null on a first run; init leaves the views as they are on null.
			if(DataManager.userType>=0){
			PersonalData personalData = (PersonalData) mCache.getAsObject("personalData");
			personalInfo.init(personalData);
			unregisterPersonalInfo.setVisibility(View.GONE);
			}else{
				personalInfo.setVisibility(View.INVISIBLE);
				unregisterPersonalInfo.setVisibility(View.VISIBLE);
			}			
		}
		// The chooser dismisses itself first, then starts the camera or gallery flow through
		// getParent().
		selectPicPopupWindow = new SelectPicPopupWindow(
				getApplicationContext(), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectPicPopupWindow.dismiss();
						if (v.getId() == R.id.takePhotoBtn) {
							PhotoUtil.takePhoto(getParent());
						} else if (v.getId() == R.id.pickPhotoBtn) {
							PhotoUtil.pickPhoto(getParent());
						}
					}
				});

		personalInfo.avatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Changing the avatar needs the network, so offline only a toast appears; online
				// the chooser opens at the bottom centre of the root view.
				if(!NetWorkTypeUtils.isNetAvailable(mContext)){
					Toast.makeText(mContext, mContext.getString(R.string.avatarModifyTip), Toast.LENGTH_SHORT).show();
				}else{
					selectPicPopupWindow.showAtLocation(
							(View) findViewById(R.id.userinfo_root), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
				
			}
		});

	}

	/**
	 * Public relay into onActivityResult: photo flows are started through getParent(), so their
	 * results reach the parent activity, which can hand them on here.
	 */
	public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
		onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 1 with RESULT_OK moves on to startPhotoZoomDefaultUserIcon; any other
		// result code does nothing.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {

				PhotoUtil.startPhotoZoomDefaultUserIcon(getParent());
			}

		} else if (requestCode == 2) {
			// Code 2 hands the returned data and the avatar view to handlePhoto, with a task whose
			// params[0] is posted as the base64 file field together with the uid.
			if (data != null) {
				PhotoUtil.handlePhoto(data, personalInfo.avatar,
						new AsyncTask<String, String, String>() {

							@Override
							protected String doInBackground(String... params) {
								ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
								nameValuePairs.add(new BasicNameValuePair(
										"file_base64", params[0]));
								nameValuePairs.add(new BasicNameValuePair(
										"uid", String
												.valueOf(PreferencesUtil
														.getInstance().getUID())));
								// Runs off the main thread, and no Handler is passed, so the
								// outcome is judged only in onPostExecute.
								JSONObject obj = Util
										.HttpRequest(
												"https://www.gamehub.example/app/user/updateavatar",
												nameValuePairs, null);
								if (obj == null) // the upload failed: the toast below
									return null;
								return obj.toString();
							}

							@Override
							protected void onPostExecute(String s) {
								super.onPostExecute(s);
								Gson gson = new GsonBuilder()
										.registerTypeAdapter(AvatarData.class,
												new CommonDeserializer<AvatarData>())
										.create();
								// Gson returns null for a null string, so a failed upload ends in
								// the failure toast, as does an empty avatar field.
								AvatarData data = gson.fromJson(s,
										AvatarData.class);
								if (data == null || data.getAvatar().equals("")) {
									Toast.makeText(getApplicationContext(),
											"上传失败", Toast.LENGTH_SHORT).show();
								}
							}
						});
			}

		} else if (requestCode == 3) {
			// Code 3 passes the Uri of the chosen image on to startPhotoZoom; null data is
			// ignored.
			if (data != null) {
				Uri uri = data.getData();
				PhotoUtil.startPhotoZoom(getParent(), uri);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Runs on the shared executor and reports to handler: what 0 with a PersonalData on success,
	 * what -1 when a reply arrived but could not be read.
	 */
	private void requestUserInfo(final Handler handler) {
		ServerData.executorService.submit(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				BasicNameValuePair param = new BasicNameValuePair("uid",
						String.valueOf(PreferencesUtil.getInstance().getUID()));
				paramList.add(param);
				JSONObject object = Util
						.HttpRequest(
								"https://www.gamehub.example/app/user/openpersonalcenterv2",
								paramList, handler);
				// A null reply makes getJSONObject throw, and the catch below then sends nothing.
				try {
					JSONObject data = object.getJSONObject("data");
					PersonalData personalData = new PersonalData();
					personalData.setUserID(PreferencesUtil.getInstance()
							.getUID());
					// Each field is copied only when present and not JSON null, so PersonalData
					// keeps its defaults for the rest; the uid always comes from local
					// preferences.
					if (!data.isNull("userName")) {
						personalData.setUserName(data.getString("userName"));
					}
					if (!data.isNull("avatar")) {
						personalData.setUserPicUrl(data.getString("avatar")
								.trim());
					}
					if (!data.isNull("gamePlayed")) {
						personalData.setPlayedGameNum(data
								.getInt("gamePlayed"));
					}
					if (!data.isNull("lvName")) {
						personalData.setLevelName(data.getString("lvName"));
					}
					if (!data.isNull("lvPic")) {
						personalData.setLevelPic(data.getString("lvPic"));
					}
					if (!data.isNull("challengeWins")) {
						personalData.setChallengeWins(data
								.getString("challengeWins"));
					}
					// Medal counts keep the server's order; UserInfoHeadView reads index 0 as
					// copper, 1 as silver and 2 as gold.
					if (!data.isNull("medal")) {
						List<Integer> medalInfo = new ArrayList<Integer>();
						JSONArray medalDatas = data.getJSONArray("medal");
						for (int i = 0; i < medalDatas.length(); i++) {
							medalInfo.add(medalDatas.getInt(i));
						}
						personalData.setMedalInfo(medalInfo);
					}
					Message msg = Message.obtain();
					msg.what = 0;
					msg.obj = personalData;
					handler.sendMessage(msg);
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
	 * Builds both tab fragments, then wires the adapter and tab strip and styles the strip; the
	 * fragments must exist before the adapter asks for them by position.
	 */
	private void initTab() {
		listViews = new ArrayList<ScrollTabHolderFragment>();
		downloadList = new DownloadListFragment();
		listViews.add(downloadList);
		achievementList = new AchievementFragment();
		listViews.add(achievementList);

		// Header height is only known after layout, so the spacers that push each list below the
		// header are added on the first layout pass.
		viewPager.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						if (headersAdded == false) {
							headersAdded = true;
							achievementList.addEmptyHeader(mHeaderArea
									.getHeight());
							downloadList.addEmptyHeader(mHeaderArea
									.getHeight());
						}
					}
				});

		mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
		mPagerAdapter.setTabHolderScrollingContent(this);
		// A limit of 2 keeps both pages alive, so both fragments are registered in
		// getScrollTabHolders before a page is selected.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setAdapter(mPagerAdapter);

		mPagerSlidingTabStrip.setViewPager(viewPager);
		mPagerSlidingTabStrip.setOnPageChangeListener(this);

		mPagerSlidingTabStrip.setShouldExpand(true);
		mPagerSlidingTabStrip.setUnderlineColor(getResources().getColor(
				R.color.app_theme_main_color));
		mPagerSlidingTabStrip.setUnderlineHeight(1);
		mPagerSlidingTabStrip.setTextColor(getResources().getColor(
				R.color.black_alpha_50));
		mPagerSlidingTabStrip.setTextSize(DensityUtil.dip2px(
				getApplicationContext(), 14));
		mPagerSlidingTabStrip.setDividerColor(getResources().getColor(
				R.color.grey));
		mPagerSlidingTabStrip.setIndicatorColor(getResources().getColor(
				R.color.app_theme_main_color));
		mPagerSlidingTabStrip
				.setIndicatorHeight(DensityUtil.dip2px(this, 4));
		mPagerSlidingTabStrip.setIndicatorPadding(DensityUtil.dip2px(this, 12));

		viewPager.setCurrentItem(0);

	}

	/**
	 * Required by ScrollTabHolder; the activity has no list of its own to move, so nothing
	 * happens.
	 */
	@Override
	public void adjustScroll(int scrollHeight) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount, int pagePosition) {
		// Only the visible page moves the header; scrolls reported by an offscreen list are
		// ignored. The header slides up with the list but stops when only the tab strip remains:
		// with a 400 px header and a 50 px strip, a scroll of 100 gives -100 and one of 500 gives
		// -350.
		if (viewPager.getCurrentItem() == pagePosition) {
			int scrollY = getScrollY(view);
			mHeaderArea.setTranslationY(Math.max(
					-scrollY,
					-(mHeaderArea.getHeight() - mPagerSlidingTabStrip
							.getHeight())));
		}
	}

	/**
	 * Estimates how far the list has scrolled from its top, taking every row as tall as the first
	 * visible child and adding the header spacer once it has scrolled off. Row 0 with top -30
	 * gives 30; row 2 with top -10, rows of 100 and a 300 px header give 10 + 200 + 300 = 510.
	 */
	private int getScrollY(AbsListView view) {
		View c = view.getChildAt(0);
		// An empty list counts as unscrolled.
		if (c == null) {
			return 0;
		}

		int firstVisiblePosition = view.getFirstVisiblePosition();
		int top = c.getTop();

		int headerHeight = 0;
		if (firstVisiblePosition >= 1) {
			headerHeight = mHeaderArea.getHeight();
		}

		return -top + firstVisiblePosition * c.getHeight() + headerHeight;
	}

	@Override
	public void onPageScrolled(int i, float v, int i2) {
	}

	@Override
	public void onPageSelected(int i) {
		SparseArrayCompat<ScrollTabHolder> scrollTabHolders = mPagerAdapter
				.getScrollTabHolders();
		// valueAt takes an index, not a key; it equals the page number while keys 0 and 1 are both
		// present.
		ScrollTabHolder currentHolder = scrollTabHolders.valueAt(i);

		// Passes the visible header height, which is the height plus the header's negative
		// translation: a 400 px header moved by -350 gives 50, so the new list can scroll to line
		// up under the tab strip.
		currentHolder.adjustScroll((int) (mHeaderArea.getHeight() + ViewHelper
				.getTranslationY(mHeaderArea)));
	}

	@Override
	public void onPageScrollStateChanged(int i) {
	}

	/**
	 * Serves the prebuilt fragments from listViews and records each one by position, handing it
	 * the activity as its ScrollTabHolder.
	 */
	public class PagerAdapter extends FragmentPagerAdapter {
		private final String[] TITLES = { "收藏", "成就" };

		private ScrollTabHolder mListener;
		private SparseArrayCompat<ScrollTabHolder> mScrollTabHolders;

		public PagerAdapter(FragmentManager fm) {
			super(fm);
			mScrollTabHolders = new SparseArrayCompat<ScrollTabHolder>();
		}

		public void setTabHolderScrollingContent(ScrollTabHolder listener) {
			mListener = listener;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES[position];
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the prebuilt fragment rather than a new one; position stays below the
			// listViews size because getCount uses TITLES, which has the same length.
			ScrollTabHolderFragment fragment = listViews.get(position);
			mScrollTabHolders.put(position, fragment);
			if (mListener != null) {
				fragment.setScrollTabHolder(mListener);
			}

			return fragment;
		}

		// A page the fragment manager restores (the activity recreated) comes back without getItem.
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ScrollTabHolderFragment fragment = (ScrollTabHolderFragment) super.instantiateItem(container, position);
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

	@Override
	public void onDestroy() {
		super.onDestroy();
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		Util.sendTabClickInfo("userInfo");
		// The medal guide shows on a later resume, never the first. It needs
		// DataManager.firstLogin set and a userType above 0, and it shows at most once.
		if (DataManager.firstLogin && !isFirstResume && !isShowTip&&DataManager.userType>0) {
			userinfoGuideTip.showMedalGuide();
			isShowTip = true;
		}
		if (isFirstResume) {
			isFirstResume = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back presses go to exitByDoubleClick; super.onKeyDown is never called for any key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitByDoubleClick();
		}
		return false;
	}

	/**
	 * True for two seconds after a first back press; it is set on the main thread and reset on the
	 * Timer thread.
	 */
	private boolean isExit;

	/**
	 * A second press inside that window goes to the home screen and finishes this activity.
	 */
	private void exitByDoubleClick() {
		if (!isExit) {
			isExit = true;
			// 物理返回键
			Toast.makeText(this, this.getString(R.string.moreClickTip),
					Toast.LENGTH_SHORT).show();
			// 利用定时器延迟重置退出状态
			Timer tExit = new Timer();
			// The reset runs on the Timer's own thread after 2000 ms.
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false; // 取消退出
				}
			}, 2000); // 2秒后取消退出状态
		} else {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			finish();
		}
	}
}
