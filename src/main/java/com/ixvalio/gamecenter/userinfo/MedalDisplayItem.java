/*
 * A row of exactly four MedalItemView children, built once in init. updateChildren then rewrites
 * those same children from a list, so a recycled row needs no new views.
 */
package com.ixvalio.gamecenter.userinfo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.MedalListEntity;
import com.ixvalio.gamecenter.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class MedalDisplayItem extends LinearLayout {
	List<MedalItemView> mChildrens = new ArrayList<MedalItemView>();

	public MedalDisplayItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	public MedalDisplayItem(Context context) {
		this(context, null);
	}

	public MedalDisplayItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		setOrientation(LinearLayout.HORIZONTAL);
		// Full width, with a fixed height of 115 dp converted to pixels.
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil
				.dip2px(context, 115)));
		setBackgroundResource(R.color.white);
		for (int i = 0; i < 4; i++) {
			MedalItemView itemView = new MedalItemView(context);
			// restore gives each child weight 1, so the four share the row's width equally.
			itemView.restore();
			mChildrens.add(itemView);
			addView(itemView);
		}

	}

	public void updateChildrenByIndex(int index, String iconUrl, String name) {
		// Indexes beyond the four children are ignored.
		if (index < mChildrens.size()) {
			mChildrens.get(index).update(iconUrl, name);
		}
	}

	public void updateChildrenTest(String iconUrl, String name) {
		for (MedalItemView itemView : mChildrens) {
			itemView.update(iconUrl, name);
		}
	}

	public void updateChildren(List<MedalListEntity> list) {
		// Reads one entity per child by index, so the list needs at least four entries; entries
		// after the fourth are not shown.
		for (int i = 0; i < mChildrens.size(); i++) {
			MedalListEntity entity= list.get(i);
			mChildrens.get(i).update(entity.getGicon(),entity.getGname());
		}
	}
}
