/*
 * Shows a list of games fetched from the server, labelled with the homepage_hot_game string.
 * onCreate sets the label and title, then starts RequestMostTask with the stored user id. The task
 * posts that id in the background and hands the raw JSON text to onPostExecute. onPostExecute runs
 * on the UI thread, parses the text and appends the games to the adapter inherited from the base
 * activity.
 */
package com.ixvalio.gamecenter.homepage;

import android.os.AsyncTask;
import android.os.Bundle;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.classify.ClassifyDisplayBaseActivity;
import com.ixvalio.gamecenter.data.GameData;
import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.ixvalio.gamecenter.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 热门网游界面
 */
public class HomePageMostActivity extends ClassifyDisplayBaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setWhere is called before the request starts, so the label is already set when results
		// arrive.
		setWhere(getString(R.string.homepage_hot_game));
		setActivityTitle(getString(R.string.homepage_hot_game));
		String uid = String.valueOf(PreferencesUtil.getInstance().getUID());
		new RequestMostTask().execute(uid);
	}
	
	class RequestMostTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			// Falls back to "0" when execute is called without arguments.
			String uid = "0";
			if (params != null && params.length >= 1) {
				uid = params[0];
			}
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("uid", uid));

			JSONObject json = Util.HttpRequest("https://www.gamecenter.example/app/game/getmoremostlist", paramList, null);
			// A failed request becomes an empty string; in onPostExecute, new JSONObject("") then
			// throws JSONException, which is caught, so the list stays as it was.
			if(json == null){
				return "";
			}			
			return json.toString();
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result == null) {
				return;
			}

			try {
				JSONObject json = new JSONObject(result);
				int status = json.getInt("status");
				// Only status 1 counts as success; any other value leaves the screen unchanged.
				if (1 == status) {
					JSONObject data = json.getJSONObject("data");
					if (data.has("mostList")) {
						JSONArray array = data.getJSONArray("mostList");
						List<GameData> list = new ArrayList<GameData>();
						for(int i = 0; i < array.length(); i++){
							// Each array element goes to Util.setGameData together with the shared
							// list, which is handed to the adapter once the loop ends.
							Util.setGameData((JSONObject) array.get(i), list);
						}
						// The tip view is hidden only when the response contains mostList, even if
						// that array is empty.
						mTipView.hide();
						mAdapter.addAll(list);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}
}
