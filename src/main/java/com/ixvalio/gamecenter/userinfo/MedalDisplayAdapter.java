/*
 * Feeds a sticky-header list of medal sections. Each MedalEntityBox becomes one row, drawn as a
 * MedalDisplayItem that holds the box's entities. The box's medal level is the header id, and the
 * header shows the box's medal text over a colored divider. The constructor keeps the caller's
 * list rather than a copy, and addAll refills that same list before asking the list view to
 * redraw.
 */
package com.ixvalio.gamecenter.userinfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.MedalEntityBox;
import com.ixvalio.gamecenter.view.stickylist.StickyListHeadersAdapter;

import java.util.List;

public class MedalDisplayAdapter extends BaseAdapter implements StickyListHeadersAdapter {

	/**
	 * Shared with the caller: addAll clears and refills this exact list object, so the caller's
	 * list changes with it.
	 */
	List<MedalEntityBox> mList;

	private final Context mContext;

	public MedalDisplayAdapter(Context context, List<MedalEntityBox> list) {

		mContext = context;

		mList = list;

	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.view_divide_item, parent, false);
			holder.text = (TextView) convertView
					.findViewById(R.id.type_content);
			holder.icon = convertView.findViewById(R.id.divider_icon);
			holder.arrow = (ImageView) convertView.findViewById(R.id.img_arrow);
			holder.more = (TextView) convertView.findViewById(R.id.tv_more);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}

		holder.more.setVisibility(View.VISIBLE);

		// Header text and divider color are set on every call, because a recycled header still
		// shows the values of the position it last served.
		holder.text.setText(mList.get(position).getMedalContent());
		setIconColor(holder.icon,mList.get(position).getMedal());

		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// Returning the medal level makes adjacent rows with equal levels share one header, so two
		// neighbouring boxes of level 2 get a single header.
		return mList.get(position).getMedal();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = new MedalDisplayItem(mContext);
			holder.item = (MedalDisplayItem) convertView;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The whole row is rewritten from the entity list, so a reused MedalDisplayItem carries
		// nothing over from its previous position.
		holder.item.updateChildren(mList.get(position).getEntities());


		return convertView;
	}

	class ViewHolder {

		MedalDisplayItem item;
	}

	class HeaderViewHolder {

		ImageView arrow;

		TextView more;

		View icon;

		TextView text;
	}

	public void addAll(List<MedalEntityBox> list) {
		mList.clear();
		mList.addAll(list);
		notifyDataSetChanged();



	}
	// divider color per medal level: 1 bronze, 2 silver, 3 gold
	private void setIconColor(View view ,int val){
		// Levels other than 1, 2 or 3 leave the background as it already was.
		if(val == 1){
			view.setBackgroundColor(0xFFBA7AFA);
		}else if(val == 2){
			view.setBackgroundColor(0xFF7DFDB4);
		}else if(val == 3){
			view.setBackgroundColor(0xFFC6FD7C);
		}
	}
}
