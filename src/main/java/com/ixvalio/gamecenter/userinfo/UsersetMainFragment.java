/*
 * Settings home screen, with rows that open profile editing, sharing, feedback and about. On
 * creation it requests invite and share info on the shared executor and posts the reply string to
 * a Handler. The Handler either builds the SocialShareData used by the share dialog or shows the
 * TipView's no-internet state. Page start and end are reported to analytics in onResume and
 * onPause.
 */
package com.ixvalio.gamecenter.userinfo;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.CommonDeserializer;
import com.ixvalio.gamecenter.data.ServerData;
import com.ixvalio.gamecenter.data.ShareInfoData;
import com.ixvalio.gamecenter.data.SocialShareData;
import com.ixvalio.gamecenter.interfaces.ImageLoaderListener;
import com.ixvalio.gamecenter.social.SocialShareDialog;
import com.ixvalio.gamecenter.util.ImageUtil;
import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.ixvalio.gamecenter.util.Util;
import com.ixvalio.gamecenter.view.TipView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 设置主界面fragment
 */
public class UsersetMainFragment extends UserSetBaseFragment implements
		View.OnClickListener {
	private UserSetActivity activity;
	private TipView mTipView;
	/**
	 * Null until the invite reply is parsed; a share dialog opened before then receives null.
	 */
	private SocialShareData shareData;

	@Override
	protected View setContentView() {
		return inflaterViewByResId(R.layout.fragment_user_set_main);
	}

	@Override
	protected void onActivityCreatedAfter() {
		setTitle(getString(R.string.set));
		setBottomVision(View.GONE);
		activity = (UserSetActivity) getActivity();
		findContentViewById(R.id.set_user_info_area).setOnClickListener(this);
		findContentViewById(R.id.set_share_area).setOnClickListener(this);
		findContentViewById(R.id.set_feedback_area).setOnClickListener(this);
		findContentViewById(R.id.set_about_area).setOnClickListener(this);
		mTipView = (TipView) findContentViewById(R.id.tipview);
		setBackOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back finishes the whole activity, whereas the profile screen only pops the back
				// stack.
				activity.finish();
			}
		});
		getInviteInfo(PreferencesUtil.getInstance().getUID(), new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// msg.what is not checked, so any message reaching this Handler is treated as a
				// reply; one with a null or empty obj shows no internet.
				if (msg.obj == null || msg.obj.equals("")) {
					mTipView.showNoInternet();
					return;
				}
				Gson gson = new GsonBuilder()
						.registerTypeAdapter(ShareInfoData.class,
								new CommonDeserializer<ShareInfoData>())
						.create();
				ShareInfoData data = gson.fromJson(String.valueOf(msg.obj),
						ShareInfoData.class);
				if (data != null) {
					// The tip is hidden only when parsing yields data.
					mTipView.setVisibility(View.GONE);
					initShareAPPData(data);
				} else {
					mTipView.showNoInternet();
				}
			}
		});

	}

	@Override
	protected void setName() {
		name = "设置";
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.set_about_area:
			AboutUsDialog aboutUsDialog = new AboutUsDialog();
			aboutUsDialog.show(getFragmentManager(), "about");
			break;
		case R.id.set_user_info_area:
			UserinfoModifyFragment userinfoModifyFragment = new UserinfoModifyFragment();
			// The profile screen replaces this fragment, while its own editors are added on top of
			// it.
			activity.replaceFragment(userinfoModifyFragment);
			break;
		case R.id.set_share_area:
			SocialShareDialog shareDialog = new SocialShareDialog();
			shareDialog.initShareData(shareData);
			shareDialog.show(getFragmentManager(), "share");
			break;
		case R.id.set_feedback_area:
			UserFeedbackFragment feedbackFragment = new UserFeedbackFragment();
			activity.replaceFragment(feedbackFragment);
			break;
		default:
			break;
		}
	}

	public void initShareAPPData(ShareInfoData data) {
		shareData = new SocialShareData();
		// The icon loads asynchronously, so shareData.image stays null until the callback runs. A
		// share opened before then has text but no image.
		ImageUtil.loadAsynImage(data.getShareIcon(),
				new ImageLoaderListener() {
					@Override
					public void onImageLoadingFinished(Bitmap bitmap) {
						shareData.image = bitmap;
					}
				});
		shareData.content = data.getShareText();
		shareData.title = data.getShareTitle();
		// Appends the invite code as a query; for example pageUrl "P" and code "abc" give
		// "P?code=abc".
		shareData.targetUrl = data.getPageUrl() + "?code="
				+ data.getInviteCode();
	}

	/**
	 * Runs on ServerData.executorService and sends only uid; the handler also goes to
	 * Util.HttpRequest, and the reply's toString is then posted as obj.
	 */
	private void getInviteInfo(final int uid, final Handler handler) {
		ServerData.executorService.submit(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				BasicNameValuePair params = new BasicNameValuePair("uid",
						String.valueOf(uid));
				paramList.add(params);
				JSONObject object = Util.HttpRequest(
						"https://www.gamehub.example/app/user/openinvitepage", paramList, handler);
				Message msg = Message.obtain();
				msg.obj = object.toString();
				handler.sendMessage(msg);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(name); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(name);
	}

}
