/*
 * Header row for the ladder board, showing the user's own avatar, rank, talent value, name and two
 * lines of text from the server. Every constructor leads to the three-argument one, which inflates
 * the layout into this view and keeps its child views. initData fills them from a reply's my-rank
 * entry, and updateTalentValue later rewrites only the talent line.
 */
package com.ixvalio.gamecenter.challenge;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.TalentListData;
import com.ixvalio.gamecenter.util.ImageUtil;

public class TalentListHeadView extends LinearLayout {

	private final Context mContext;

	private TextView mMyRank, mMyTalent, mName;
	private TextView mCurrentGet, mNextGet;
	private ImageView mMyIcon;

	public TalentListHeadView(Context context) {
		this(context, null, 0);
	}

	public TalentListHeadView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TalentListHeadView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// init uses its context argument, because mContext is not assigned until the next line.
		init(context);
		mContext = context;
	}

	private void init(Context context) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.view_talent_list_head, this);
		mMyRank = (TextView) view.findViewById(R.id.my_rank);
		mMyTalent = (TextView) view.findViewById(R.id.my_talent);
		mMyIcon = (ImageView) view.findViewById(R.id.img_user_icon);
		mName = (TextView) view.findViewById(R.id.tv_challenge_name);
		mCurrentGet = (TextView) view.findViewById(R.id.tv_current_get);
		mNextGet = (TextView) view.findViewById(R.id.tv_next_get);

	}
	
	public void initData(TalentListData data){
		TalentListData.MyRankEntity entity = data.getMyRank();
		ImageUtil.displayImage(entity.getAvatar(), mMyIcon);
		// A rank of 0 shows the no-rank tip instead of a number.
		if(entity.getRank() == 0){
			mMyRank.setText(mContext.getString(R.string.noRankTip));
		}else{
			mMyRank.setText(Html.fromHtml(String.format(mContext.getString(R.string.myRank),
					entity.getRank()+"")));
		}
		mMyTalent.setText(Html.fromHtml(String.format(mContext.getString(R.string.myTalentValue),
				entity.getExpert()+"")));
		
		mName.setText(entity.getName());
		// Both text lines from the server are rendered as HTML.
		mCurrentGet.setText(Html.fromHtml(entity.getWords1()));
		mNextGet.setText(Html.fromHtml(entity.getWords2()));
	}
	
	/**
	 * Uses the same format string as initData, so the talent line looks the same after a broadcast
	 * update.
	 */
	public void updateTalentValue(int value){
		mMyTalent.setText(Html.fromHtml(String.format(
				mContext.getString(R.string.myTalentValue),
				value + "")));
	}
}
