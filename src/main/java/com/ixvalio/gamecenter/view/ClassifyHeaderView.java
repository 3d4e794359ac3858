/*
 * Shows up to four category cover images in a header and opens GameTypeActivity for the one
 * tapped. init inflates the layout and puts the four ImageViews into imagecoverList in a fixed
 * order; update then pairs pics and types with that list by index. The types list is read only
 * when a cover is tapped, so it must still hold an entry at each shown index then.
 */
package com.ixvalio.gamecenter.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.classify.GameTypeActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ClassifyHeaderView extends LinearLayout{
	private List<ImageView> imagecoverList;
	
	private RelativeLayout boxline1;
	private RelativeLayout boxline2;
	
	private LinearLayout boxcover1;
	private LinearLayout boxcover2;
	private LinearLayout boxcover3;
	private LinearLayout boxcover4;
	
	private ImageView imagecover1;
	private ImageView imagecover2;
	private ImageView imagecover3;
	private ImageView imagecover4;
	

	private Context mContext;

	public ClassifyHeaderView(Context context) {
		this(context, null);
	}

	public ClassifyHeaderView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ClassifyHeaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		this.mContext = context;
		
		// Inflated with no parent, so the root's XML layout_ attributes are ignored and addView
		// gives it default LinearLayout params.
		View v = LayoutInflater.from(context).inflate(R.layout.view_classify_header, null);
		boxline1 = (RelativeLayout) v.findViewById(R.id.box_line_1);
		boxline2 = (RelativeLayout) v.findViewById(R.id.box_line_2);
		
		boxcover1 = (LinearLayout) v.findViewById(R.id.box_cover_1);
		boxcover2 = (LinearLayout) v.findViewById(R.id.box_cover_2);
		boxcover3 = (LinearLayout) v.findViewById(R.id.box_cover_3);
		boxcover4 = (LinearLayout) v.findViewById(R.id.box_cover_4);
		
		imagecover1 = (ImageView) v.findViewById(R.id.image_cover_1);
		imagecover2 = (ImageView) v.findViewById(R.id.image_cover_2);
		imagecover3 = (ImageView) v.findViewById(R.id.image_cover_3);
		imagecover4 = (ImageView) v.findViewById(R.id.image_cover_4);
		
		addView(v);
		// List order decides which pics index goes to which cover: index 0 is cover 1, index 3 is
		// cover 4.
		imagecoverList = new ArrayList<ImageView>();
		imagecoverList.add(imagecover1);
		imagecoverList.add(imagecover2);
		imagecoverList.add(imagecover3);
		imagecoverList.add(imagecover4);
	}

	public void update(final List<String> pics, final List<String> types) {
		// A null or empty list leaves every cover with its previous image and listener.
		if (pics == null || pics.size()==0) {
			return;
		}
		
		for (int i=0; i < imagecoverList.size(); i++) {
			// With fewer than four pics the rest keep their old state; for example 2 pics update
			// covers 1 and 2 and leave covers 3 and 4 untouched.
			if (pics.size() <= i) {
				return;
			}
			String pic = pics.get(i);
			ImageLoader.getInstance().displayImage(pic, imagecoverList.get(i));
			// Copy of the loop index for the anonymous listener to capture.
			final int index = i;
			imagecoverList.get(i).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(mContext, GameTypeActivity.class);
					// Looked up at click time; a types list shorter than pics throws here for the
					// missing index.
					intent.putExtra("type", types.get(index));
					getContext().startActivity(intent);
				}});
		}
	}
	
}
