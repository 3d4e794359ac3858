/*
 * Shows the user's medals in an expandable list with sticky headers, plus gold, silver and copper
 * totals. onCreate builds the views and adapter, then requestList fetches the medal data for the
 * stored uid on ServerData.executorService. It posts the JSON string to a Handler created on the
 * main thread, which parses it with Gson, groups the medals into boxes and fills the adapter or
 * shows an empty, no-network or error tip. Tapping a header opens MedalDisplayAllActivity with
 * that header's id. AnimationExecutor animates item heights when groups expand or collapse.
 */
package com.ixvalio.gamecenter.userinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.CommonDeserializer;
import com.ixvalio.gamecenter.data.MedalData;
import com.ixvalio.gamecenter.data.MedalEntityBox;
import com.ixvalio.gamecenter.data.ServerData;
import com.ixvalio.gamecenter.util.NetWorkTypeUtils;
import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.ixvalio.gamecenter.util.Util;
import com.ixvalio.gamecenter.view.TipView;
import com.ixvalio.gamecenter.view.stickylist.ExpandableStickyListHeadersListView;
import com.ixvalio.gamecenter.view.stickylist.StickyListHeadersListView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MedalDisplayActivity extends Activity {

	private ExpandableStickyListHeadersListView listview;

	MedalDisplayAdapter mAdapter;
	TextView mTvTitle;
	ImageView mImgBack;
	TextView mTvGoldCount, mTvCopperCount, mTvSilverCount;
	TipView mTipView;
	View mHeadView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_medal_display);
		mTipView = (TipView) findViewById(R.id.loading);
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mImgBack = (ImageView) findViewById(R.id.img_back);
		mTvGoldCount = (TextView) findViewById(R.id.tv_gold_count);
		mTvCopperCount = (TextView) findViewById(R.id.tv_copper_count);
		mTvSilverCount = (TextView) findViewById(R.id.tv_silver_count);
		listview = (ExpandableStickyListHeadersListView) findViewById(R.id.listview);
		mTvTitle.setText("奖牌陈列室");
		// The list calls this executor to expand and collapse items; its height cache lives in
		// mOriginalViewHeightPool.
		listview.setAnimExecutor(new AnimationExecutor());

		mAdapter = new MedalDisplayAdapter(getApplicationContext(), new ArrayList<MedalEntityBox>());
		mTipView.setEmptyText(getString(R.string.empty_tip_medaldisplay));
		
		// With the tip as the empty view it shows while the adapter has no rows, which covers the
		// wait for the first response.
		listview.setEmptyView(mTipView);

		listview.setAdapter(mAdapter);
		//点击列表后使用
        listview.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky) {
            	Intent intent = new Intent(MedalDisplayActivity.this, MedalDisplayAllActivity.class);
        		// headerId travels as a long extra named "medal".
        		intent.putExtra("medal", headerId);
        		startActivity(intent);
            }
        });
        
        mImgBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    	//请求奖牌列表
		requestList(PreferencesUtil.getInstance().getUID(), new Handler() {
			public void handleMessage(android.os.Message msg) {
				if (msg.what == 0) {
					// CommonDeserializer is registered for MedalData so the whole response string
					// is read in one call; a null result leaves the screen unchanged.
					Gson gson = new GsonBuilder().registerTypeAdapter(MedalData.class, new CommonDeserializer<MedalData>()).create();
					MedalData data = gson.fromJson(String.valueOf(msg.obj), MedalData.class);
					if (data != null) {
						List<MedalEntityBox> list = MedalEntityBox.packpageBoxs(data.getMedalList());
						// An empty grouping shows the empty tip and leaves the three counters
						// untouched.
						if (list.size() < 1) {
							mTipView.showEmptyTextView();
						} else {
							mAdapter.addAll(list);
							mTvGoldCount.setText(String.valueOf(data.getGoldCount()));
							mTvCopperCount.setText(String.valueOf(data.getCopperCount()));
							mTvSilverCount.setText(String.valueOf(data.getSilverCount()));
						}
					}
				} else if (msg.what == -1){
					// Connectivity is checked when the failure is handled, to choose between the
					// no-internet tip and the general error tip.
					if (!NetWorkTypeUtils.isNetAvailable(getApplicationContext())) {
						mTipView.showNoInternet();
					} else {
						mTipView.showErrorTextView();
					}
				}
			}
		});
	}
	
	/**
	 * Static and free of views: the given handler receives 0 with the response as a string, or -1
	 * when Util.HttpRequest returns null; that handler is also passed into Util.HttpRequest.
	 */
	public static void requestList(final int uid, final Handler handler) {
        ServerData.executorService.submit(new Runnable() {

            @Override
            public void run() {
                List<NameValuePair> paramList = new ArrayList<NameValuePair>();
                BasicNameValuePair nameValuePair = new BasicNameValuePair("uid", String.valueOf(uid));
                paramList.add(nameValuePair);
                JSONObject json = Util.HttpRequest("https://www.gamecenter.example/app/user/openmedalcenterv2", paramList, handler);
                Message msg = handler.obtainMessage();
                if (json == null) {
                    msg.what = -1;
                } else {
                    msg.what = 0;
                    msg.obj = json.toString();
                }
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Turns the arrow about its own centre from start to end degrees over 300 ms; fillAfter keeps
     * it at end afterwards.
     */
    private void rotateArrow(ImageView arrow, float start, float end) {
        RotateAnimation rotateAnimation = new RotateAnimation(start, end, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(300);
        rotateAnimation.setFillAfter(true);
        arrow.startAnimation(rotateAnimation);
    }

    /**
     * Holds the first measured height of each view, so later animations use that full height
     * instead of one read mid-animation or while the view is GONE; weak keys let dropped views be
     * collected.
     */
    WeakHashMap<View, Integer> mOriginalViewHeightPool = new WeakHashMap<View, Integer>();

    /**
     * Animates expanding (type 0) and collapsing (type 1) of list items.
     */
    class AnimationExecutor implements ExpandableStickyListHeadersListView.IAnimationExecutor {
    	
        @Override
        public void executeAnim(final View target, final int animType) {
            // Expanding a view that is already visible, or collapsing one that is not visible,
            // does nothing.
            if ((0 == animType && target.getVisibility() == View.VISIBLE) ||
                    (1 == animType && target.getVisibility() != View.VISIBLE)) {
                return;
            }
            if(mOriginalViewHeightPool.get(target)==null)
            	mOriginalViewHeightPool.put(target,target.getHeight());
        	final int viewHeight = mOriginalViewHeightPool.get(target);

            ValueAnimator animator;
            // e.g. a 120-pixel view expands from 0 to 120 and collapses from 120 to 0, each over
            // 200 ms.
            if (0 == animType) {
                animator = ValueAnimator.ofFloat(0, viewHeight);
            } else {
                animator = ValueAnimator.ofFloat(viewHeight, 0);
            }

            final ViewGroup.LayoutParams lp = target.getLayoutParams();
            animator.setDuration(200);
            // Made visible before starting so the height change is drawn in both directions.
            target.setVisibility(View.VISIBLE);

            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (0 == animType) {
                        target.setVisibility(View.VISIBLE);
                    } else {
                        target.setVisibility(View.GONE);
                    }
                    // The full height is put back at the end, so a collapsed view is GONE with its
                    // full height stored, ready for the next expand.
                    target.getLayoutParams().height = viewHeight;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // Each frame truncates the animated float to whole pixels and reapplies the
                    // same params object.
                    lp.height = ((Float) valueAnimator.getAnimatedValue()).intValue();
                    target.setLayoutParams(lp);
                    target.requestLayout();
                }
            });
            animator.start();
        }
    }
}
