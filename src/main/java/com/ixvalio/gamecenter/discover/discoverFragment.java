/*
 * Discover tab with links to the invite, mall, more-apps and about screens, plus a daily challenge
 * entry. getDailyPk queries the server on the shared executor when the tab is first lazily loaded,
 * when the refresh button is tapped, and on mockResume while no challenge is recorded. It posts
 * either DailyPkData with what 0 or a failure with what -1 to mHandler. On the main thread,
 * mHandler updates the entry text and stores today's and tomorrow's tips, which the click handler
 * then shows.
 */
package com.ixvalio.gamecenter.discover;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.challenge.ChallengeSendActivity;
import com.ixvalio.gamecenter.data.DailyPkData;
import com.ixvalio.gamecenter.data.ServerData;
import com.ixvalio.gamecenter.main.BaseFragment;
import com.ixvalio.gamecenter.userinfo.AboutUsDialog;
import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.ixvalio.gamecenter.util.Util;
import com.ixvalio.gamecenter.view.BadoTextView;
import com.ixvalio.gamecenter.view.TipView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class discoverFragment extends BaseFragment implements View.OnClickListener {
	private int continuousSignDay=0;
	private boolean hasSign=false;
	private boolean hasDisplay=false;
	private LinearLayout signAnim;
	private BadoTextView sign;
	private TextView coins;
	private TipView mTipView;
	private int mTomorrowCoins=0;
	/**
	 * Set true only from a successful response and never cleared here. After that, mockResume
	 * stops re-querying and tapping the entry shows tomorrow's tip.
	 */
	private boolean mHasPk=false;
	private int mContinuousPkDay=0;
	private String mPkTip;
	private String mTomorrowPkTip;

	/**
	 * Results can arrive after the fragment is detached; isAdded drops them, because getString and
	 * the views need an attached fragment.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!isAdded()) {
				return;
			}
			// A what of 0 carries the parsed DailyPkData in obj.
			if (msg.what == 0) {
				DailyPkData data= (DailyPkData) msg.obj;
				mTipView.setVisibility(View.GONE);
				// A positive alreadyPKed means today's challenge is done. The entry then shows the
				// streak through the format string, and tomorrow's words are kept for the toast.
				if(data.getAlreadyPKed()>0){
					mHasPk=true;
					sign.setText(String.format(getString(R.string.challengeDailyContent),data.getContinuePKDays()));
					mTomorrowPkTip=data.getTomorrowWords();
				}
				// Today's words and the streak are stored whether or not today's challenge is
				// done.
				mPkTip=data.getTodayWords();
				mContinuousPkDay =data.getContinuePKDays();
			}
			// -1 means the request or its parsing failed. The refresh button appears only here,
			// and tapping it retries.
			if(msg.what == -1){
				mTipView.showNoInternet();
				mTipView.setRefreshButtonVisibility(View.VISIBLE);
			}
		}
	};

	@Override
	protected void setName() {
		name = "discoverFragment";
	}

	@Override
	protected View setContentView() {
		return inflaterViewByResId(R.layout.fragment_discover);
	}

	@Override
	protected void onActivityCreatedAfter() {
		hideBackButton();
		setTitle("发现");
		initViews();
		TextView refreshButton = mTipView.getRefreshButton();
		// Hidden at start; mHandler shows it after a failure.
		mTipView.setRefreshButtonVisibility(View.GONE);
		refreshButton.setBackgroundResource(R.drawable.login_button_background_black);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A manual retry asks at once, without the 500 ms delay.
				getDailyPk(PreferencesUtil.getInstance().getUID(), false, mHandler);
			}
		});
	}

	@Override
	protected void handleLazyLoad() {
		super.handleLazyLoad();
		// First query, made when the tab is lazily loaded.
		getDailyPk(PreferencesUtil.getInstance().getUID(),false,mHandler);
	}

	private void initViews(){
		findContentViewById(R.id.invite_friend).setOnClickListener(this);
		sign=(BadoTextView)findContentViewById(R.id.sign);
		sign.setText(getString(R.string.challengeGuide));
		coins=(TextView)findContentViewById(R.id.sign_money);
		signAnim=(LinearLayout)findContentViewById(R.id.sign_anim);
		sign.setOnClickListener(this);
		findContentViewById(R.id.ixvalio_mall_area).setOnClickListener(this);
		findContentViewById(R.id.more_app_area).setOnClickListener(this);
		findContentViewById(R.id.set_about_area).setOnClickListener(this);
		mTipView= (TipView) findContentViewById(R.id.tipview);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.invite_friend:
				Intent invite=new Intent();
				invite.setClass(getActivity(), InviteFriendActivity.class);
				getActivity().startActivity(invite);
				break;
			case R.id.set_about_area:
				AboutUsDialog  aboutUsDialog=new AboutUsDialog();
				aboutUsDialog.show(getFragmentManager(),"about");
				break;
			case R.id.more_app_area:
				Intent moreAPP=new Intent();
				moreAPP.setClass(getActivity(), MoreAppActivity.class);
				getActivity().startActivity(moreAPP);
				break;
			case R.id.ixvalio_mall_area:
				Intent mall=new Intent();
				mall.setClass(getActivity(), MallActivity.class);
				getActivity().startActivity(mall);
				break;
			case R.id.sign:
				// A finished challenge gets a toast with tomorrow's words. Otherwise a dialog
				// shows today's words, whose negative button opens ChallengeSendActivity and whose
				// positive button only dismisses it.
				if(mHasPk){
					Toast.makeText(getContext(),mTomorrowPkTip,Toast.LENGTH_SHORT).show();
				}else {
					new AlertDialog.Builder(getActivity())
							.setTitle("温馨提示")
							.setMessage(mPkTip)
							.setNegativeButton("去发起", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent=new Intent();
									intent.setClass(getContext(),ChallengeSendActivity.class);
									startActivity(intent);
								}
							})
							.setPositiveButton("取消",null)
							.create()
							.show();
				}
				break;
		}

	}

	private void startCoinAnim() {
		signAnim.setVisibility(View.VISIBLE);
		AnimationSet animationSet=new AnimationSet(true);
		AlphaAnimation alphaAnimation=new AlphaAnimation(1.0f,0f);
		alphaAnimation.setDuration(2000);
		alphaAnimation.setStartOffset(1000);

		TranslateAnimation translateAnimation=new TranslateAnimation(Animation.RELATIVE_TO_SELF,0,
				Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,-1.2f);
		translateAnimation.setDuration(1000);
		animationSet.addAnimation(translateAnimation);
		animationSet.addAnimation(alphaAnimation);
		animationSet.setFillAfter(true);
		signAnim.startAnimation(animationSet);
	}

	private void sendDailySign(final int uid, final String token, final Handler handler){
		ServerData.executorService.submit(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> paramList=new ArrayList<>();
				NameValuePair param=new BasicNameValuePair("uid",String.valueOf(uid));
				paramList.add(param);
				param=new BasicNameValuePair("token",token);
				paramList.add(param);
				JSONObject json=Util.HttpRequest("https://www.gamehub.example/app/user/dailysign", paramList, handler);
				try {
					if(json.getInt("code")==2000){
						Message msg=Message.obtain();
						msg.what=-2;
						handler.sendMessage(msg);
					}else {
						JSONObject datas=json.getJSONObject("data");
						int coins=0;
						if(!datas.isNull("coins")) coins=datas.getInt("coins");
						Message msg=Message.obtain();
						msg.arg1=coins;
						msg.what=0;
						handler.sendMessage(msg);
					}
				}catch (Exception e){
					Message msg=Message.obtain();
					msg.what=-1;
					handler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		});
	}

	private void getSignInfo(final int uid, final Handler handler){
		ServerData.executorService.submit(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> paramList=new ArrayList<>();
				NameValuePair param=new BasicNameValuePair("uid",String.valueOf(uid));
				paramList.add(param);
				JSONObject json=Util.HttpRequest("https://www.gamehub.example/app/user/getcontinuesigndays", paramList, handler);
				int continueSignDays=0;
				int alreadySigned=0;
				int tomorrowCoins=0;
				try {
					JSONObject datas=json.getJSONObject("data");
					if(!datas.isNull("continueSignDays")) continueSignDays=datas.getInt("continueSignDays");
					if(!datas.isNull("tomorrowCoins")) tomorrowCoins=datas.getInt("tomorrowCoins");
					if(!datas.isNull("alreadySigned")) alreadySigned=datas.getInt("alreadySigned");
					Message msg=Message.obtain();
					msg.what=0;
					msg.arg1=continueSignDays;
					msg.arg2=alreadySigned;
					msg.obj=tomorrowCoins;
					handler.sendMessage(msg);
				}catch (JSONException e){
					Message msg=Message.obtain();
					msg.what=-1;
					handler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		});
	}

	private void getDailyPk(final int uid, final boolean delay, final Handler handler){
		ServerData.executorService.submit(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> paramList=new ArrayList<>();
				NameValuePair param=new BasicNameValuePair("uid",String.valueOf(uid));
				paramList.add(param);
				// mockResume passes true, so the request waits 500 ms first. An interrupt only
				// cuts the wait short, and the request still runs.
				if(delay){
					try {
						Thread.sleep(500);
					}catch (InterruptedException e){
					}
				}
				JSONObject json=Util.HttpRequest("https://www.gamehub.example/app/user/dailypk", paramList, handler);
				// Fields that are absent or null in the response keep DailyPkData's default
				// values.
				DailyPkData dailyPkData=new DailyPkData();
				try {
					// A response without a data object throws JSONException, which is reported as
					// what -1.
					JSONObject datas=json.getJSONObject("data");
					if(!datas.isNull("continuePKDays")) dailyPkData.setContinuePKDays(datas.getInt("continuePKDays"));
					if(!datas.isNull("alreadyPKed")) dailyPkData.setAlreadyPKed(datas.getInt("alreadyPKed"));
					if(!datas.isNull("todayWords")) dailyPkData.setTodayWords(datas.getString("todayWords"));
					if(!datas.isNull("tomorrowWords")) dailyPkData.setTomorrowWords(datas.getString("tomorrowWords"));
					Message msg=Message.obtain();
					msg.what=0;
					msg.obj=dailyPkData;
					handler.sendMessage(msg);
				}catch (JSONException e){
					Message msg=Message.obtain();
					msg.what=-1;
					handler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void mockResume() {
		super.mockResume();
		invokePageStart();
		// Re-queries on each mock resume only until a finished challenge has been seen, using the
		// delayed request.
		if(!mHasPk) {
			getDailyPk(PreferencesUtil.getInstance().getUID(), true, mHandler);
		}
	}

	@Override
	protected void enterFragment() {
		// Reports the tab click under the discover key.
		Util.sendTabClickInfo("discover");
	}
}
