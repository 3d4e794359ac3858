/*
 * Profile header view: a LinearLayout that inflates the detail layout into itself, and whose init
 * fills the avatar, name, coin text and medal counts from a PersonalData. Click handling for the
 * medal row and the settings entry is wired separately by initAction. initAction starts those
 * screens with the context it is given and must be called before those taps do anything.
 */
package com.ixvalio.gamecenter.userinfo;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.PersonalData;
import com.ixvalio.gamecenter.util.ImageUtil;
import com.ixvalio.gamecenter.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

public class UserInfoHeadView extends LinearLayout {

	/**
	 * Public so the holding activity can attach its own click listener, which opens the photo
	 * chooser.
	 */
	public CircleImageView avatar;
	private TextView userLevel;
	private String challengeWinCount;
	private final View mUserSet;
	private ImageView mLevelPic;
	private LinearLayout mLayoutLevel;
	private TextView userName;
	private View medalInfo;
	private TextView goldNum;
	private TextView silverNum;
	private TextView copperNum;
	private final Context mContext;

	public UserInfoHeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.view_user_info_detail, this);
		mContext = context;
		medalInfo = findViewById(R.id.medal_info);
		userName = (TextView) findViewById(R.id.user_name);
		avatar = (CircleImageView) findViewById(R.id.avatar);
		userLevel = (TextView) findViewById(R.id.user_level);
		mUserSet = findViewById(R.id.user_set);
		mLayoutLevel = (LinearLayout) findViewById(R.id.layout_user_level);

		goldNum = (TextView) findViewById(R.id.gold_num);
		silverNum = (TextView) findViewById(R.id.silver_num);
		copperNum = (TextView) findViewById(R.id.copper_num);
		
		mLayoutLevel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
	}

	public void initAction(final Context context) {
		medalInfo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent gotoMedal = new Intent(context,
						MedalDisplayActivity.class);
				context.startActivity(gotoMedal);
			}
		});
		mUserSet.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent gotoSet = new Intent(context, UserSetActivity.class);
				context.startActivity(gotoSet);
			}
		});
	}

	/**
	 * Null data leaves every view unchanged. The userLevel text shows the coin count through the
	 * myCoins format string, not a level name.
	 */
	public void init(PersonalData data) {
		if (data != null) {
			ImageUtil.displayImage(data.getUserPicUrl(), avatar);
			userName.setText(data.getUserName());
			userLevel.setText(String.format(mContext.getString(R.string.myCoins), data.getCoins()));
			// Needs at least three counts, read as 0 copper, 1 silver and 2 gold; fewer hides the
			// medal row, and init never makes it visible again.
			if (data.getMedalInfo() != null && data.getMedalInfo().size() >= 3) {
				goldNum.setText("" + String.valueOf(data.getMedalInfo().get(2)));
				silverNum.setText(""
						+ String.valueOf(data.getMedalInfo().get(1)));
				copperNum.setText(""
						+ String.valueOf(data.getMedalInfo().get(0)));

			} else {
				medalInfo.setVisibility(View.GONE);
			}

			challengeWinCount = data.getChallengeWins();

		}

	}

	private void update(String levelName, String levelPic) {
		ImageLoader.getInstance().displayImage(levelPic, mLevelPic);
		userLevel.setText(levelName);
	}
}
