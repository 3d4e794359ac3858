/*
 * Shows the personal center: a user-info header above two tabbed list pages, plus avatar
 * replacement. onActivityCreatedAfter binds the views, builds the tabs and sets up the photo
 * picker. handleLazyLoad and handleUpdateUI fetch user data on a shared executor, and
 * requestUserInfo passes the result back through a Handler as what 0 (data) or -1 (failure). When
 * offline or on failure, both fall back to the copy cached under "personalData". Scrolls in either
 * tab reach onScroll through ScrollTabHolder and slide the header up, and onPageSelected passes
 * the header's visible height to the page being shown. Photos pass through onActivityResult codes
 * 1, 3 and 2 before upload.
 */
package com.ixvalio.gamecenter.userinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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
import com.ixvalio.gamecenter.main.BaseFragment;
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

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserinfoFragment extends BaseFragment implements ScrollTabHolder,
		ViewPager.OnPageChangeListener {

	private PagerSlidingTabStrip mPagerSlidingTabStrip;
	private ViewPager viewPager;
	private View mHeaderArea;
	private View root;
	private DownloadListFragment downloadList;
	private AchievementFragment achievementList;
	private boolean headersAdded = false;
	private PagerAdapter mPagerAdapter;
	private ArrayList<ScrollTabHolderFragment> listViews;
	private UserInfoHeadView personalInfo;
	private UnregisterUserHeadView unregisterPersonalInfo;
	private CircleImageView avatar;
	private TextView userName;
	private TextView gameNum;
	private TextView goldNum;
	private TextView silverNum;
	private TextView copperNum;
	private View medalInfo;
	private ACache mCache;
	private SelectPicPopupWindow selectPicPopupWindow;
	private UserinfoGuideTip userinfoGuideTip;
	private boolean mShowTip = true;
	private ImageView mImgMedalGuide;
	private UserQuestionPopupWindow mUserQuestionPopupWindow;
	private boolean isExit;

	@Override
	protected void setName() {
		name = "个人中心";
	}

	@Override
	protected View setContentView() {
		// Hides the inherited title bar; this page's layout has its own header area.
		mLayoutTitle.setVisibility(View.GONE);
		return inflaterViewByResId(R.layout.activity_userinfo);
	}

	@Override
	protected void onActivityCreatedAfter() {

		hideBackButton();

		viewPager = (ViewPager) findContentViewById(R.id.user_pager);
		root = findContentViewById(R.id.userinfo_root);
		mHeaderArea = findContentViewById(R.id.userinfo_header_area);
		mPagerSlidingTabStrip = (PagerSlidingTabStrip) findContentViewById(R.id.tab_area);
		personalInfo = (UserInfoHeadView) findContentViewById(R.id.user_head);
		unregisterPersonalInfo = (UnregisterUserHeadView) findContentViewById(R.id.unregister_user_head);
		this.unregisterPersonalInfo.setAction(getActivity());
		userinfoGuideTip = new UserinfoGuideTip(getActivity());
		mCache = ACache.get(getActivity());
		personalInfo.initAction(getActivity());
		// initTab uses viewPager, mHeaderArea and mPagerSlidingTabStrip, so it has to follow the
		// lookups above.
		initTab();

		/** 初始化弹窗，设置点击监听事件 */
		selectPicPopupWindow = new SelectPicPopupWindow(getContext(),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Dismissed first for either button; a tap on any other view in the popup
						// only closes it.
						selectPicPopupWindow.dismiss();
						if (v.getId() == R.id.takePhotoBtn) {
							// 拍照
							PhotoUtil.takePhoto(UserinfoFragment.this);
						} else if (v.getId() == R.id.pickPhotoBtn) {
							// 相册选择图片
							PhotoUtil.pickPhoto(UserinfoFragment.this);
						}
					}
				});

		// 监听更换头像
		personalInfo.avatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker opens only when a network is available, because the chosen picture is
				// uploaded; offline there is only a toast.
				if (!NetWorkTypeUtils.isNetAvailable(getContext())) {
					Toast.makeText(
							getContext(),
							getContext().getString(R.string.avatarModifyTip),
							Toast.LENGTH_SHORT).show();
				} else {
					selectPicPopupWindow.showAtLocation(findContentViewById(R.id.userinfo_root),
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
			}
		});
	}

	@Override
	protected void handleLazyLoad() {
		super.handleLazyLoad();
		// 请求用户等级信息
		if (NetWorkTypeUtils.isNetAvailable(getContext())) {
			// A Handler created without a Looper binds to the calling thread, so handleMessage
			// updates views there while the request runs on ServerData.executorService.
			requestUserInfo(new Handler() {
				@Override
				public void handleMessage(Message msg) {

					if (msg.what == 0) {
						// A negative user type counts as unregistered: the fetched data is dropped
						// and the unregistered header is shown. Registered data is also cached
						// under "personalData" for the offline path below.
						if (PreferencesUtil.getInstance().getUserType() >= 0) {
							PersonalData data = (PersonalData) msg.obj;
							personalInfo.init(data);
							unregisterPersonalInfo.setVisibility(View.GONE);
							mCache.put("personalData", data);
						} else {
							personalInfo.setVisibility(View.INVISIBLE);
							unregisterPersonalInfo.setVisibility(View.VISIBLE);
						}
					}

					if (msg.what == -1) {
						// as offline: the copy kept from the last answer; with none, the user is told the request failed
						PersonalData kept = (PersonalData) mCache.getAsObject("personalData");
						personalInfo.init(kept);
						if (kept == null)
							Toast.makeText(getContext(), getContext().getString(R.string.api_error_default), Toast.LENGTH_SHORT).show();
					}
				}
			});
		} else {
			// When offline, registered users see the cached copy. A missing cache (first install
			// or cleared data) or a negative user type shows the unregistered header, and the
			// early return also skips the medal guide.
			if (PreferencesUtil.getInstance().getUserType() >= 0
					&& mCache != null) {
				PersonalData data = (PersonalData) mCache
						.getAsObject("personalData");
				if (data == null) { // 当第一次安装本程序刷机或清理数据后，会发生null异常
					personalInfo.setVisibility(View.INVISIBLE);
					unregisterPersonalInfo.setVisibility(View.VISIBLE);
					return;
				} else {
					personalInfo.init(data);
					unregisterPersonalInfo.setVisibility(View.GONE);
				}
			} else {
				personalInfo.setVisibility(View.INVISIBLE);
				unregisterPersonalInfo.setVisibility(View.VISIBLE);
			}
		}

		// mShowTip is cleared before showing, so the medal guide appears at most once per fragment
		// instance, and only on a first login by a registered user.
		if (DataManager.firstLogin
				&& PreferencesUtil.getInstance().getUserType() >= 0
				&& mShowTip) {
			mShowTip = false;
			userinfoGuideTip.showMedalGuide();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Code 1 with RESULT_OK starts cropping without reading the intent. Code 3 crops the Uri
		// carried by the returned intent. Code 2 hands the cropped result to PhotoUtil together
		// with the upload task.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {

			PhotoUtil.startPhotoZoomDefaultUserIcon(this);
		} else if (requestCode == 2) {
			if (data != null) {
				// The task posts params[0] as "file_base64" along with the uid from preferences.
				PhotoUtil.handlePhoto(data, personalInfo.avatar,
						new AsyncTask<String, String, String>() {
							@Override
							protected String doInBackground(String... params) {

								ArrayList<NameValuePair> dataMap = new ArrayList<NameValuePair>();
								dataMap.add(new BasicNameValuePair("file_base64",
										params[0]));

								dataMap.add(new BasicNameValuePair("uid", String
										.valueOf(PreferencesUtil.getInstance()
												.getUID())));

								String url = "https://www.gamecenter.example/app/user/updateavatar";
								JSONObject object = Util.HttpRequest(
										url, dataMap, null);

								if (object == null) // the upload failed: the toast below
									return null;
								return object.toString();
							}

							@Override
							protected void onPostExecute(String s) {
								super.onPostExecute(s);
								Gson gson = new GsonBuilder()
										.registerTypeAdapter(
												AvatarData.class,
												new CommonDeserializer<AvatarData>())
										.create();
								// Gson returns null for a null string, so a failed upload ends at
								// the failure toast below.
								AvatarData data = gson.fromJson(s,
										AvatarData.class);
								// An empty avatar in the answer also counts as a failure; success
								// shows nothing here.
								if (data == null || data.getAvatar().equals("")) {
									Toast.makeText(getContext(), "上传失败",
											Toast.LENGTH_SHORT).show();
								}
							}
						});
			}

		} else if (requestCode == 3) {
			if (data != null) {
				PhotoUtil.startPhotoZoom(this, data.getData());
			}
		}

		// Every request code, handled or not, is passed on to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void requestUserInfo(final Handler handler) {
		// Runs off the main thread; results reach the UI only through handler messages.
		ServerData.executorService.submit(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				BasicNameValuePair param = new BasicNameValuePair("uid",
						String.valueOf(PreferencesUtil.getInstance().getUID()));
				paramList.add(param);
				String url = "https://www.gamecenter.example/app/user/openpersonalcenterv2";
				JSONObject object = Util.HttpRequest(url, paramList, handler);
				// A null object makes getJSONObject throw, and control passes to the catch below.
				try {
					JSONObject data = object.getJSONObject("data");
					PersonalData personalData = new PersonalData();
					// The user id comes from preferences, not from the answer.
					personalData.setUserID(PreferencesUtil.getInstance()
							.getUID());

					// Each field is set only when the key is present and non-null; otherwise
					// PersonalData keeps whatever it held from construction.
					if (!data.isNull("userName")) {
						personalData.setUserName(data.getString("userName"));
					}

					if (!data.isNull("avatar")) {
						personalData.setUserPicUrl(data.getString("avatar")
								.trim());
					}

					if (!data.isNull("gamePlayed")) {
						personalData
								.setPlayedGameNum(data.getInt("gamePlayed"));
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

					if (!data.isNull("coins")) {
						//金币
						personalData.setCoins(data
								.getInt("coins"));
					}

					if (!data.isNull("medal")) {
						List<Integer> medalInfo = new ArrayList<Integer>();
						JSONArray medalDatas = data.getJSONArray("medal");
						// Copied element by element, so [1,0,2] becomes the list 1,0,2; a
						// non-integer element throws and leads to the -1 path.
						for (int i = 0;i < medalDatas.length();i++){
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

	private void initTab() {
		listViews = new ArrayList<ScrollTabHolderFragment>();
		downloadList = new DownloadListFragment();
		listViews.add(downloadList);
		achievementList = new AchievementFragment();
		listViews.add(achievementList);
		// The header height is known only after layout. This listener is never removed and fires
		// on every layout, so headersAdded limits the empty-header insertion to the first pass.
		viewPager.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						if (!headersAdded && mHeaderArea != null
								&& achievementList != null
								&& downloadList != null) {
							headersAdded = true;
							achievementList.addEmptyHeader(mHeaderArea
									.getHeight());
							downloadList.addEmptyHeader(mHeaderArea.getHeight());
						}
					}

				});

		mPagerAdapter = new PagerAdapter(getActivity()
				.getSupportFragmentManager());

		// Through the adapter, each page fragment gets this fragment as its ScrollTabHolder, so
		// its list scrolls reach onScroll.
		mPagerAdapter.setTabHolderScrollingContent(this);

		// With only two pages, a limit of 2 keeps both alive, so the hidden list keeps its scroll
		// position.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setAdapter(mPagerAdapter);

		mPagerSlidingTabStrip.setViewPager(viewPager);
		mPagerSlidingTabStrip.setOnPageChangeListener(this);

		// set pager tab strip
		mPagerSlidingTabStrip.setShouldExpand(true);
		mPagerSlidingTabStrip.setUnderlineColor(this.getResources().getColor(
				R.color.app_theme_main_color));
		mPagerSlidingTabStrip.setUnderlineHeight(1);
		mPagerSlidingTabStrip.setTextColor(this.getResources().getColor(
				R.color.black_alpha_50));
		mPagerSlidingTabStrip.setTextSize(DensityUtil.dip2px(getContext(), 14));
		mPagerSlidingTabStrip.setDividerColor(this.getResources().getColor(
				R.color.grey));
		mPagerSlidingTabStrip.setIndicatorColor(this.getResources().getColor(
				R.color.app_theme_main_color));
		mPagerSlidingTabStrip
				.setIndicatorHeight(DensityUtil.dip2px(getActivity(), 4));
		mPagerSlidingTabStrip.setIndicatorPadding(DensityUtil.dip2px(
				getActivity(), 12));
		// The first page, the downloadList fragment, is shown first.
		viewPager.setCurrentItem(0);
	}

	@Override
	public void adjustScroll(int scrollHeight) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount, int pagePosition) {

		// Only the visible page moves the header; scroll callbacks from the other page are
		// ignored.
		if (viewPager.getCurrentItem() == pagePosition) {
			int scrollY = getScrollY(view);
			// The header follows the list up but stops once only the tab strip is left. For
			// example, with a 600 px header, a 100 px strip and scrollY 800, the translation is
			// max(-800, -500) = -500.
			mHeaderArea.setTranslationY(Math.max(-scrollY,
					-(mHeaderArea.getHeight() - mPagerSlidingTabStrip
							.getHeight())));
		}
	}

	/**
	 * Estimates the list's scroll offset from its first visible child, taking every row to be that
	 * child's height.
	 */
	private int getScrollY(AbsListView view) {
		View c = view.getChildAt(0);
		if (c == null) {
			return 0;
		}

		int firstVisiblePosition = view.getFirstVisiblePosition();
		int top = c.getTop();

		int headerHeight = 0;
		// mHeaderArea's height is added only once position 0 has scrolled out of view.
		if (firstVisiblePosition >= 1) {
			headerHeight = mHeaderArea.getHeight();
		}

		// For example, with first visible position 3, child top -20, row height 100 and header
		// 600, the result is 20 + 300 + 600 = 920.
		return -top + firstVisiblePosition * c.getHeight() + headerHeight;
	}

	@Override
	public void onPageScrolled(int i, float v, int i2) {
	}

	@Override
	public void onPageSelected(int i) {
		SparseArrayCompat<ScrollTabHolder> scrollTabHolders = mPagerAdapter
				.getScrollTabHolders();
		// Passes the header's visible height to the shown page. For example, a 600 px header
		// translated by -500 gives 100.
		ScrollTabHolder currentHolder = scrollTabHolders.valueAt(i);
		currentHolder.adjustScroll((int) (mHeaderArea.getHeight() + ViewHelper
				.getTranslationY(mHeaderArea)));
	}

	@Override
	public void onPageScrollStateChanged(int i) {
	}

	@Override
	protected void enterFragment() {
		// Tab-click info is sent before the refresh.
		Util.sendTabClickInfo("userInfo");
		updateUI();
	}

	@Override
	protected void handleUpdateUI() {
		// Follows handleLazyLoad step for step, including the cache write and the one-time medal
		// guide, so any change to one flow has to be made in the other.
		super.handleUpdateUI();
		// 请求用户等级信息
		if (NetWorkTypeUtils.isNetAvailable(getContext())) {
			requestUserInfo(new Handler() {
				@Override
				public void handleMessage(Message msg) {

					if (msg.what == 0) {
						if (PreferencesUtil.getInstance().getUserType() >= 0) {
							PersonalData data = (PersonalData) msg.obj;
							personalInfo.init(data);
							unregisterPersonalInfo.setVisibility(View.GONE);
							mCache.put("personalData", data);
						} else {
							personalInfo.setVisibility(View.INVISIBLE);
							unregisterPersonalInfo.setVisibility(View.VISIBLE);
						}
					}

					if (msg.what == -1) {
						// as offline: the copy kept from the last answer; with none, the user is told the request failed
						PersonalData kept = (PersonalData) mCache.getAsObject("personalData");
						personalInfo.init(kept);
						if (kept == null)
							Toast.makeText(getContext(), getContext().getString(R.string.api_error_default), Toast.LENGTH_SHORT).show();
					}
				}
			});
		} else {
			if (PreferencesUtil.getInstance().getUserType() >= 0
					&& mCache != null) {
				PersonalData data = (PersonalData) mCache
						.getAsObject("personalData");
				if (data == null) {
					personalInfo.setVisibility(View.INVISIBLE);
					unregisterPersonalInfo.setVisibility(View.VISIBLE);
					return;
				}
				personalInfo.init(data);
				unregisterPersonalInfo.setVisibility(View.GONE);
			} else {
				personalInfo.setVisibility(View.INVISIBLE);
				unregisterPersonalInfo.setVisibility(View.VISIBLE);
			}
		}

		if (DataManager.firstLogin
				&& PreferencesUtil.getInstance().getUserType() >= 0
				&& mShowTip) {
			mShowTip = false;
			userinfoGuideTip.showMedalGuide();
		}
	}

	@Override
	protected void mockResume() {
		invokePageStart();
		// Calls handleLazyLoad directly, so every mock resume makes a fresh request when online.
		handleLazyLoad();
	}

	@Override
	protected void mockPause() {
		invokePageEnd();
	}

	public class PagerAdapter extends FragmentPagerAdapter {

		/**
		 * The two titles set the page count. Their order matches listViews from initTab:
		 * downloadList first, achievementList second.
		 */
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
			// Returns the fragments built in initTab and records each by position, so
			// onPageSelected can reach them.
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
			// The holder map and listener are set again here, so a restored page still reports
			// scrolls to this fragment.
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
}
