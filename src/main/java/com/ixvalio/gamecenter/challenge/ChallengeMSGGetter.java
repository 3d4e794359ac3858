/*
 * Sends the challenge API requests on a shared pool of five worker threads: creating a challenge,
 * paging a user's challenge list and paging one challenge's results. Each method builds form
 * parameters, calls Util.HttpRequest and then reports back to the caller's Handler with one of the
 * MSG_ codes, or -1 when creating a challenge fails to parse. Parsed items are appended to the
 * static lists datas and detailDatas and the user's profile goes into pData, so callers read
 * results from those fields after the Handler message arrives. Error text is broadcast with the
 * action toast instead of being shown directly, because all of this runs off the main thread.
 */
package com.ixvalio.gamecenter.challenge;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.app.BadoApplication;
import com.ixvalio.gamecenter.data.PersonalData;
import com.ixvalio.gamecenter.data.ServerData;
import com.ixvalio.gamecenter.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChallengeMSGGetter {
	/**
	 * Base address shared by all three requests; each one appends its own path such as /generate.
	 */
	private static final String HOST_CHALLENGE_URL = "https://www.gamecenter.example/app/challenge";
	/***
	 * 没有更多挑战数据
	 */
    public final static int MSG_NOMOREDATA = 0;
    public final static int MSG_GET_CHALLENGELIST_DONE = 1;
    public final static int MSG_GET_CHALLENGEDETAILDONE = 2;
    
	/**
	 * All requests share these five threads, so several calls can run at once and their Handler
	 * messages may arrive in a different order from the calls.
	 */
	private static ExecutorService executorService = Executors.newFixedThreadPool(5);
	/**
	 * Filled from worker threads and only appended to here, page after page; nothing in this class
	 * clears it, so a caller that restarts paging must empty it first.
	 */
	public static List<ChallengeDummyData> datas = new ArrayList<ChallengeDummyData>();
	/**
	 * Same rule as datas: each result page is appended and nothing here clears the list.
	 */
	public static List<ChallengeDummyData.ChallengeDetailData> detailDatas = new ArrayList<ChallengeDummyData.ChallengeDetailData>();
	/**
	 * Profile of the user whose list was first loaded; requestChallengeList fills it only while
	 * getUserName() is null.
	 */
	public static PersonalData pData = new PersonalData();
	
	/***
	 * 生成挑战
	 * @param uid
	 * @param gid
	 * @param score
	 * @param uidB
	 * @param needInvite
	 * @param tid
	 * @param handler
	 */
	public static void generateChallenge(final int uid, final int gid, 
			final int score, final int uidB, final int needInvite, 
			final int tid, final Handler handler){
		// Passes null words and coins, so neither parameter is sent to the server.
		generateChallenge(uid, gid, score, uidB, needInvite, tid, null, null, handler);
	}
	
	/***
	 * 生成挑战
	 */
	public static void generateChallenge(final int uid, final int gid, 
			final int score, final int uidB, final int needInvite, 
			final int tid, final String words, final String coins, final Handler handler){
		// The request runs on a pool thread, so the caller returns at once and learns the outcome
		// only through handler or the toast broadcast.
		executorService.submit(new Runnable() {
			
			@Override
			public void run() {
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				paramList.add(new BasicNameValuePair("gid", String.valueOf(gid)));
				paramList.add(new BasicNameValuePair("uid", String.valueOf(uid)));
				paramList.add(new BasicNameValuePair("score", String.valueOf(score)));
				if(words != null) {
					paramList.add(new BasicNameValuePair("words", words));
				}
				if(coins != null) {
					paramList.add(new BasicNameValuePair("coins", coins));
				}
				// uidB is sent only together with needInvite == 1; for any other value both are
				// left out and uidB is ignored.
				if(needInvite == 1){
					paramList.add(new BasicNameValuePair("needInvite", String.valueOf(needInvite)));
					paramList.add(new BasicNameValuePair("uidB", String.valueOf(uidB)));
				}
				// A tid of zero or less is not sent.
				if(tid > 0){
					paramList.add(new BasicNameValuePair("tid", String.valueOf(tid)));
				}
				
				JSONObject json = Util.HttpRequest(HOST_CHALLENGE_URL + "/generate", paramList, handler);
				String errmsg = BadoApplication.getInstance().getString(R.string.api_error_default);
				// A null reply ends the task here without a toast or Handler message from this
				// method.
				if(json == null)
					return;
				
				try {
					// A reply with no code counts as 20000, so it is never taken as success and
					// goes to one of the error branches, depending on
					// ServerData.CODE_FAIL_DIVIDER.
					int code = 20000;
					if(json.has("code")) {
						code = json.getInt("code");
					}
					// The tid is read before the code is checked, so any reply without data.tid
					// lands in the catch branch below, failures included.
					int _tid = json.getJSONObject("data").getInt("tid");
					if(code == 0){
						//如果生成成功
						if(handler != null){
							Message msg = Message.obtain();
							msg.what = MSG_NOMOREDATA;
							// The server's new challenge id travels in arg1, because the what
							// value is only MSG_NOMOREDATA.
							msg.arg1 = _tid;
							handler.sendMessage(msg);
						}						
					}else if(code > ServerData.CODE_FAIL_DIVIDER){
						//失败
						if(json.has("data") && json.getJSONObject("data").has("errmsg")) {
							errmsg = json.getJSONObject("data").getString("errmsg");
						}
						toast(errmsg);
					} else {
						toast(errmsg);
					}
				} catch (JSONException e) {
					toast(errmsg);
					if(handler != null){
						Message msg = Message.obtain();
						// -1 marks a reply that could not be parsed, as opposed to a
						// server-reported failure, which only produces a toast.
						msg.what = -1;
						handler.sendMessage(msg);
					}
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Sends the text as a broadcast with action toast and extra errorMsg, so it can be called from
	 * a worker thread; it only works while a receiver for that action is registered.
	 */
	public static void toast(String msg) {
		Intent intent = new Intent();
		intent.setAction("toast");
		intent.putExtra("errorMsg", msg);
		BadoApplication.getInstance().sendBroadcast(intent);
	}
	
	/***
	 * 获取某一用户的挑战数据列表
	 */
	public static void requestChallengeList(final int uid, final int page, final Handler handler){
		executorService.submit(new Runnable() {

			@Override
			public void run() {
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				BasicNameValuePair param = new BasicNameValuePair("uid", String.valueOf(uid));
				paramList.add(param);
				BasicNameValuePair param1 = new BasicNameValuePair("page", String.valueOf(page));
				paramList.add(param1);
				JSONObject object = Util.HttpRequest(HOST_CHALLENGE_URL + "/getuserchallenge", paramList, handler);
				if(object == null) // the request failed: HttpRequest has sent the handler what -1
					return;
				try {
					JSONObject data = object.getJSONObject("data");
					JSONArray clist = data.getJSONArray("challengeList");
					// An empty page is how the server says paging is over; datas is left
					// unchanged.
					if(clist.length() == 0){
						//没有更多数据
						Message msg = Message.obtain();
						msg.what = MSG_NOMOREDATA;
						handler.sendMessage(msg);
					} else {
						// The profile is taken from the first non-empty page only; later pages, or
						// later users, do not overwrite it while a name is set.
						if(pData.getUserName() == null) {
							pData.setUserName(data.getString("name"));
							pData.setLevel(data.getInt("lv"));
							pData.setLevelName(data.getString("lv_name"));
							pData.setUserPicUrl(data.getString("avatar"));
							pData.setChallengeCount(data.getInt("total"));
						}
						
						// Each item is added to datas as soon as it is parsed, so a bad field in
						// the middle leaves the earlier items of that page in the list.
						for(int i = 0; i < clist.length(); i++)
						{
							JSONObject citem = clist.getJSONObject(i);
							ChallengeDummyData cData = new ChallengeDummyData();
							cData.setTid(citem.getInt("tid"));
							cData.setName(citem.getString("gameName"));
							cData.setPNum(citem.getInt("personCount"));
							cData.setScore(citem.getInt("score"));
							cData.setDivider(citem.getInt("divider"));
							cData.setTime(citem.getString("time"));
							cData.setGamePicUrl(citem.getString("icon"));
							datas.add(cData);
						}
						
						Message msg = Message.obtain();
						msg.what = MSG_GET_CHALLENGELIST_DONE;
						handler.sendMessage(msg);
					}
				} catch (JSONException e) {
					// A parse failure is reported as MSG_NOMOREDATA, so the caller stops paging
					// just as it does for an empty page.
					e.printStackTrace();
					Message msg = Message.obtain();
					msg.what = MSG_NOMOREDATA;
					handler.sendMessage(msg);
				}
			}
		});
	}
	
	/***
	 * 获取某一挑战的详细结果列表
	 */
	public static void requestChallengeDetail(final int tid, final int page, final Handler handler){
		executorService.submit(new Runnable() {
			
			@Override
			public void run() {
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				BasicNameValuePair param = new BasicNameValuePair("tid", String.valueOf(tid));
				paramList.add(param);
				BasicNameValuePair param1 = new BasicNameValuePair("page", String.valueOf(page));
				paramList.add(param1);
				try {
					JSONObject json = Util.HttpRequest(HOST_CHALLENGE_URL + "/getresult", paramList, handler);
					if(json == null) // the request failed: HttpRequest has sent the handler what -1
						return;
					// Unlike the list request, the HTTP call sits inside the try, but a null reply
					// still returns before anything is parsed.
					JSONArray itemlist = json.getJSONObject("data").getJSONArray("resultList");
					if(itemlist.length() == 0){
						//没有更多数据
						Message msg = Message.obtain();
						msg.what = MSG_NOMOREDATA;
						handler.sendMessage(msg);
					} else {
						// Items are appended to detailDatas one at a time, so a parse error
						// partway through keeps the items already added.
						for(int j = 0; j < itemlist.length(); j++)
						{
							JSONObject item = itemlist.getJSONObject(j);
							ChallengeDummyData.ChallengeDetailData challengeItem = new ChallengeDummyData.ChallengeDetailData();
							challengeItem.usernameB = item.getString("usernameB");
							challengeItem.max_score = item.getInt("max_score");
							challengeItem.count = item.getInt("count");
							challengeItem.divider = item.getInt("divider");
							challengeItem.time = item.getString("time");
							// result holds the server's Awins value for the row.
							challengeItem.result = item.getInt("Awins");
							challengeItem.userPicUrl = item.getString("avatar");
							detailDatas.add(challengeItem);
						}
						
						Message msg = Message.obtain();
						msg.what = MSG_GET_CHALLENGEDETAILDONE;
						handler.sendMessage(msg);
					}
				} catch (JSONException e) {
					// As with the list, bad JSON is reported as MSG_NOMOREDATA so paging stops.
					e.printStackTrace();
					Message msg = Message.obtain();
					msg.what = MSG_NOMOREDATA;
					handler.sendMessage(msg);
				}
			}
		});
	}
	
}
