/*
 * Shows a full-screen ViewPager of four guide images without a title bar. onCreate fills the image
 * URI list, builds one ImageView per page from it, and then attaches an adapter that reuses those
 * prebuilt views. Tapping the last image opens LoginActivity with a slide animation and closes the
 * guide.
 */
package com.ixvalio.gamecenter.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.ixvalio.gamecenter.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends Activity{
	private ViewPager viewPager;
	private Context mContext;
	/**
	 * Sets both the page count and how many images setGuide builds; it must not exceed the size of
	 * resource, or resource.get throws IndexOutOfBoundsException.
	 */
	private int MAX_COUNT = 4;
	private int currentPage = 0;
	private  List<ImageView> images = new ArrayList<ImageView>();
	private List<String> resource = new ArrayList<String>();
	
	@Override  
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_guide);
		mContext = GuideActivity.this;
		
		viewPager = (ViewPager) findViewById(R.id.image_pager);
		// Must run before setGuide, which reads resource by index.
		setResource();
		setGuide();
		viewPager.setAdapter(new ViewerAdapter());
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			private int lastIndex = 0;
			@Override
			public void onPageScrolled(int i, float f, int ii) {
			}

			@Override
			public void onPageSelected(int i) {
				// Records the selected page index.
				currentPage = i;
				lastIndex = i;
			}
			
			@Override
			public void onPageScrollStateChanged(int i) {
			}
		});
	}

	// guide page images, addressed by drawable resource id
	private void setResource() {
		resource.add("drawable://" + R.drawable.guide_1);
		resource.add("drawable://" + R.drawable.guide_2);
		resource.add("drawable://" + R.drawable.guide_3);
		resource.add("drawable://" + R.drawable.guide_4);
	}
	
	private void setGuide(){
		for (int i = 0;i < MAX_COUNT; i++){
			ImageView imageView = new ImageView(mContext);
			// Universal Image Loader fills the view asynchronously, so the image may appear after
			// the page is shown.
			ImageLoader.getInstance().displayImage(resource.get(i), imageView);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Only the final page gets a click listener.
			if(i == MAX_COUNT -1){
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(mContext, LoginActivity.class);
						mContext.startActivity(intent);
						// Called right after startActivity so the slide animation applies to this
						// transition.
						overridePendingTransition(R.anim.activity_in_right, R.anim.activity_out_left);
						finish();
					}
				});
			}
			// The list index equals the page position, which the adapter relies on.
			images.add(imageView);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		finish();
	}
	
	class ViewerAdapter extends PagerAdapter {
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The same prebuilt view is added for a position each time; the pager is expected to
			// remove it in destroyItem before adding it again.
			container.addView(images.get(position));
			return images.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(images.get(position));
		}

		@Override
		public int getCount() {
			return MAX_COUNT;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity comparison works because instantiateItem returns the view itself as the
			// key.
			return view == object;
		}
	}
}
