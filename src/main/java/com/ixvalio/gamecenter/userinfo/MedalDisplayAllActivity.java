/*
 * Shows, as a grid, the games behind one medal level of the current user. onCreate reads the level
 * from the launching intent, installs an empty MedalAdapter and starts requestList. requestList
 * calls the server on the shared executor and posts the result to a Handler built on the main
 * thread. That Handler parses the JSON into MedalData and appends its medal list to the adapter,
 * or shows a no-network or error state on failure. The title depends on the level, and the back
 * image closes the screen.
 */
package com.ixvalio.gamecenter.userinfo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.CommonDeserializer;
import com.ixvalio.gamecenter.data.MedalData;
import com.ixvalio.gamecenter.data.MedalListEntity;
import com.ixvalio.gamecenter.data.ServerData;
import com.ixvalio.gamecenter.util.DensityUtil;
import com.ixvalio.gamecenter.util.ImageUtil;
import com.ixvalio.gamecenter.util.NetWorkTypeUtils;
import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.ixvalio.gamecenter.util.Util;
import com.ixvalio.gamecenter.view.CircleImageView;
import com.ixvalio.gamecenter.view.TipView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MedalDisplayAllActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features are fixed once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_medal_display_all);
		mTipView = (TipView) findViewById(R.id.loading);
		gridview = (GridView) findViewById(R.id.gridview);

		String uid = String.valueOf(PreferencesUtil.getInstance().getUID());
		int page = 1;
		// Defaults to 1 when the intent has no "medal" extra; only page 1 is ever requested.
		Long medal = getIntent().getLongExtra("medal", 1);
		
		mAdapter = new MedalAdapter(new ArrayList<MedalListEntity>(),
				getApplicationContext());
		
		gridview.setAdapter(mAdapter);

		// The Handler is created here on the main thread, so handleMessage runs there and may
		// touch the adapter and TipView directly.
		requestList(uid, page, medal, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// what 0 carries the response JSON as a string in obj; what -1 means no JSON came
				// back.
				if (msg.what == 0) {
					Gson gson = new GsonBuilder().registerTypeAdapter(
							MedalData.class, new CommonDeserializer<MedalData>())
							.create();
					MedalData data = gson.fromJson(String.valueOf(msg.obj),
							MedalData.class);
					List<MedalListEntity> list = data.getMedalList();
					mAdapter.addAll(list);
				} else if (msg.what == -1) {
					// On failure, the network state decides which message TipView shows.
					if (!NetWorkTypeUtils
							.isNetAvailable(getApplicationContext())) {
						mTipView.showNoInternet();
					} else {
						mTipView.showErrorTextView();
					}
				}

			}
		});
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mImgBack = (ImageView) findViewById(R.id.img_back);
		mImgBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				MedalDisplayAllActivity.this.finish();
			}
		});
		// medal is a Long compared with int literals, so it is unboxed and compared by value;
		// values other than 3, 2 or 1 leave the layout's own title.
		if(medal==3){
			mTvTitle.setText("金牌区");
		}else if(medal==2){
			mTvTitle.setText("银牌区");
		}else if(medal==1){
			mTvTitle.setText("铜牌区");
		}
	}


	private GridView gridview;
	private TextView mTvTitle;
	ImageView mImgBack;
	private MedalAdapter mAdapter;
	private TipView mTipView;

	public static void requestList(final String uid, final int page, final Long medal,
			final Handler handler) {
		// Runs off the main thread; the handler is the only way the result gets back to the UI.
		ServerData.executorService.submit(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				BasicNameValuePair pair;
				pair = new BasicNameValuePair("uid", String.valueOf(uid));
				params.add(pair);

				pair = new BasicNameValuePair("page", String.valueOf(page));
				params.add(pair);
				
				pair = new BasicNameValuePair("medal", String.valueOf(medal));
				params.add(pair);
				
				// The handler is also passed into Util.HttpRequest; a null result is reported
				// below as what -1, and a non-null one as what 0 with its text.
				JSONObject jsonObj = Util.HttpRequest(
						"https://www.medalgames.example/app/user/getmedallist",
						params, handler);
				Message msg = handler.obtainMessage();
				if (jsonObj == null) {

					msg.what = -1;
				} else {
					msg.what = 0;
					msg.obj = jsonObj.toString();
				}

				handler.sendMessage(msg);
			}
		});
	}
	/**
	 * Unlike MedalDisplayAdapter, addAll here appends to the held list instead of replacing it.
	 */
	class MedalAdapter extends BaseAdapter {
		List<MedalListEntity> list;
		Context mContext;

		public MedalAdapter(List<MedalListEntity> list, Context context) {
			this.list = list;
			this.mContext = context;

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
			// A cell is created only when the grid offers none to reuse; update then rewrites both
			// icon and name, so nothing stale survives recycling.
			if (convertView == null) {
				convertView = new MedalAllItemView(
						MedalDisplayAllActivity.this.getApplicationContext());
			}

			MedalAllItemView view = (MedalAllItemView) convertView;
			view.update(list.get(position).getGicon(), list.get(position).getGname());
			return convertView;

		}
		public void addAll(List<MedalListEntity> list) {
			this.list.addAll(list);
			notifyDataSetChanged();

		}
	}
	/**
	 * Grid cell using the same medal-item layout as MedalItemView, with padding, centering and
	 * vertical orientation applied in init rather than by a later call.
	 */
	class MedalAllItemView extends LinearLayout{

		private TextView mTvGameName;
		private CircleImageView mImgGameIcon;

		public MedalAllItemView(Context context) {
			super(context);
			init(context, null);
		}

		public MedalAllItemView(Context context, AttributeSet attrs) {
			super(context, attrs);
			init(context, attrs);
		}

		private Context context;
		private void init(Context context, AttributeSet attrs) {
			this.context = context;

			LayoutInflater.from(context).inflate(R.layout.view_medal_item,
					this, true);
			mTvGameName = (TextView) findViewById(R.id.tv_medal_game_name);
			mImgGameIcon = (CircleImageView) findViewById(R.id.img_medal_game_icon);

			int padding = DensityUtil.dip2px(context, 6);
			setPadding(padding, padding, padding, padding);
			setGravity(Gravity.CENTER);
			setOrientation(LinearLayout.VERTICAL);


		}
		public void  update (String iconUrl,String name){
			mTvGameName.setText(name);
			// A null or empty URL hides the icon as INVISIBLE, which keeps its space so the name
			// stays in place; otherwise the icon is shown and loaded from the URL.
			if (iconUrl != null && !iconUrl.equals("")) {
				mImgGameIcon.setVisibility(View.VISIBLE);
				ImageUtil.load(context, iconUrl, mImgGameIcon);
			} else if (iconUrl == null || iconUrl.equals("")) {
				mImgGameIcon.setVisibility(View.INVISIBLE);
			}

		}
	}
}
