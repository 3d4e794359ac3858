/*
 * Draws one medal cell: it inflates the medal-item layout into itself, keeps the name text and
 * round icon, and shows a game by name and icon URL through update. restore sets the cell's sizing
 * for use inside a horizontal row and relies on the context that init stored.
 */
package com.ixvalio.gamecenter.userinfo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.util.DensityUtil;
import com.ixvalio.gamecenter.util.ImageUtil;
import com.ixvalio.gamecenter.view.CircleImageView;

public class MedalItemView extends LinearLayout {


	public MedalItemView(Context context) {
		super(context);
		init(context, null);
	}

	public MedalItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private TextView mTvGameName;

	private CircleImageView mImgGameIcon;

	/**
	 * Kept for the dp conversion in restore and for image loading in update.
	 */
	private Context context;
	private void init(Context context, AttributeSet attrs) {
		this.context = context;

		LayoutInflater.from(context).inflate(R.layout.view_medal_item,
				this, true);
		mTvGameName = (TextView) findViewById(R.id.tv_medal_game_name);
		mImgGameIcon = (CircleImageView) findViewById(R.id.img_medal_game_icon);

    }

	public void restore() {
		// Width WRAP_CONTENT with weight 1 lets sibling cells in a LinearLayout split the leftover
		// width evenly.
		setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		int padding = DensityUtil.dip2px(context, 6);
		setPadding(padding, padding, padding, padding);
		setGravity(Gravity.CENTER);
		setOrientation(LinearLayout.VERTICAL);
	}

	public void update(String iconUrl, String name) {
		mTvGameName.setText(name);
		// A blank URL makes the icon INVISIBLE rather than GONE, so it keeps its space and the
		// name keeps its position.
		if (iconUrl != null && !iconUrl.equals("")) {
			mImgGameIcon.setVisibility(View.VISIBLE);
			ImageUtil.load(context, iconUrl, mImgGameIcon);
		} else if (iconUrl == null || iconUrl.equals("")) {
			mImgGameIcon.setVisibility(View.INVISIBLE);
		}

	}
}
