/*
 * An activity version of the category grid, with the same layout, adapter and tab-list request as
 * the fragment. Here the reply handler is an anonymous Handler created in onCreate and passed
 * straight to requestList. A tapped tab opens ClassifyDisplayActivity with the tab name. When a
 * request fails and there is no network, the refresh button restarts HomeActivity instead of
 * repeating the request. The back key uses a two-press exit: the first press arms a two-second
 * window through a Timer, and a second press inside that window goes to the home screen. onResume
 * and onPause report to MobclickAgent.
 */
package com.ixvalio.gamecenter.classify;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.ClassifyData;
import com.ixvalio.gamecenter.data.CommonDeserializer;
import com.ixvalio.gamecenter.data.ServerData;
import com.ixvalio.gamecenter.main.HomeActivity;
import com.ixvalio.gamecenter.util.ImageUtil;
import com.ixvalio.gamecenter.util.NetWorkTypeUtils;
import com.ixvalio.gamecenter.util.Util;
import com.ixvalio.gamecenter.view.TipView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class GameClassifyActivity extends Activity {
	private GridView gvclassify;
	private TipView mTipView;
	/**
	 * This field is volatile because the Timer thread clears it while the UI thread reads and sets
	 * it.
	 */
	private volatile boolean isExit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_gameclassify);
		gvclassify = (GridView) findViewById(R.id.gv_classify);
		List<ClassifyData.TabListEntity> ll = new ArrayList<ClassifyData.TabListEntity>();
		mTipView = new TipView(getApplicationContext(), null);
		// The tip starts out GONE. Once it is the grid's empty view, the grid shows it while the
		// adapter is empty.
		mTipView.setVisibility(View.GONE);
		((ViewGroup) gvclassify.getParent()).addView(mTipView);
		gvclassify.setEmptyView(mTipView);
		mAdapter = new ClassifyAdapter(ll);
		gvclassify.setAdapter(mAdapter);
		gvclassify.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				String name = mAdapter.getList().get(position).getName();
				Intent intent = new Intent(GameClassifyActivity.this,
						ClassifyDisplayActivity.class);
				intent.putExtra("name", name);
				startActivity(intent);
			}
		});

		// The handler is created on the main thread in onCreate, so the adapter and the tip are
		// updated on that thread. mAdapter is already set at this point.
		requestList(new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					Gson gson = new GsonBuilder()
							.registerTypeAdapter(ClassifyData.class,
									new CommonDeserializer<ClassifyData>())
							.create();
					ClassifyData classifyData = gson.fromJson(
							String.valueOf(msg.obj), ClassifyData.class);
					// The tab list replaces the grid's contents.
					if (classifyData != null && classifyData.getTabList() != null) {
						mAdapter.addAll(classifyData.getTabList());
					}
				} else if (msg.what == -1) {
					if (!NetWorkTypeUtils.isNetAvailable(getApplicationContext())) {
						mTipView.showNoInternet();
						TextView mButtonView = mTipView.getRefreshButton();
						mButtonView
								.setBackgroundResource(R.drawable.login_button_background_black);
						// The refresh button finishes HomeActivity.instance, starts HomeActivity
						// again and finishes this activity. It dereferences that static field, so
						// the field must be set when the button is tapped.
						mButtonView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								HomeActivity.instance.finish();
								Intent intent = new Intent();
								intent.setClass(GameClassifyActivity.this,
										HomeActivity.class);
								startActivity(intent);
								finish();
							}
						});
					} else {
						mTipView.showErrorTextView();
					}
				}
			}
		});

	}

	/**
	 * This works the same way as ClassifyFragment.requestList. Any exception becomes what -1, and
	 * the message is obtained first so that the catch block can still send it.
	 */
	public static void requestList(final Handler handler) {
		ServerData.executorService.submit(new Runnable() {
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				Message msg = handler.obtainMessage();
				try {
					JSONObject json = Util.HttpRequest("https://www.gamecenter.example/app/game/gettablistv2", params, handler);
					if (json == null) {
						msg.what = -1;
					} else {
						msg.what = 0;
						msg.obj = json.toString();
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = -1;
				}
				handler.sendMessage(msg);
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Every resume counts as a "classify" tab click.
		Util.sendTabClickInfo("classify");
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * The adapter is assigned in onCreate before requestList is called, so the reply handler never
	 * sees it as null.
	 */
	private ClassifyAdapter mAdapter;

	private static class ViewHolder {
		ImageView icon;
		TextView name;
	}

	/**
	 * This matches the fragment's adapter, except that it inflates rows and loads images with the
	 * application context.
	 */
	class ClassifyAdapter extends BaseAdapter {

		List<ClassifyData.TabListEntity> list;

		public ClassifyAdapter(List<ClassifyData.TabListEntity> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.view_classify_item, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.img_classify_icon);
				holder.name = (TextView) convertView.findViewById(R.id.img_classify_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.name.setText(list.get(position).getName());

			if (list.get(position).getPic() != null &&
					!TextUtils.isEmpty(list.get(position).getPic())) {
				ImageUtil.load(getApplicationContext(), list.get(position).getPic(), holder.icon);
			} else {
				ImageLoader.getInstance().displayImage("drawable://" + R.drawable.game_error,holder.icon);
			}
			return convertView;
		}

		/**
		 * This clears the list and then adds the new items, so a repeated reply replaces the tabs
		 * rather than duplicating them.
		 */
		public void addAll(List<ClassifyData.TabListEntity> list) {
			this.list.clear();
			this.list.addAll(list);
			notifyDataSetChanged();
		}

		public List<ClassifyData.TabListEntity> getList() {
			return list;
		}
	}

	/**
	 * The back key goes only through exitByDoubleClick. super is not called, and the method
	 * returns false for every key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitByDoubleClick();
		}
		return false;
	}
	/**
	 * For example, a press at 0 ms sets isExit and schedules a reset at 2000 ms. A second press at
	 * 1500 ms takes the else branch and leaves, while a press at 2500 ms shows the toast again.
	 */
	private void exitByDoubleClick(){
		if ( !isExit ) {
			isExit = true;
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {
				public void run() {
					isExit = false;
					tExit.cancel(); // its thread ends with its one task
				}
			}, 2000); // 2秒内再次按返回键才会退出
		} else {
			// ACTION_MAIN with CATEGORY_HOME brings up the launcher, and finish then closes this
			// activity.
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			finish();
		}
	}
}
