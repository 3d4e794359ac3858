/*
 * Gathers the client's own request result codes, server response codes and endpoint URLs, plus a
 * shared eight-thread executor and an in-memory game cache. The cache maps a game type to an
 * ordered map of game id to GameData. createGameList and putGameData fill it, getGameDataByID
 * searches every type, and getGameList returns one type's inner map. The constants and executor
 * are static and shared, while each ServerData instance has its own cache, guarded by synchronized
 * methods.
 */
package com.ixvalio.gamecenter.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ServerData {

	/**
	 * MSG_REQUEST_* values are the client's own result codes, separate from the server codes
	 * below.
	 */
	public static final int MSG_REQUEST_DONE = 0;
	public static final int MSG_REQUEST_FAILED = -1;
	public static final int MSG_REQUEST_ILLEGAL_TOKEN = -2;
	public static final int MSG_REQUEST_NO_DATA = 1;
	public static final int MSG_REQUEST_NO_CORN = 2;
	public static final int MSG_REQUEST_USER_HAS_ACTIVATE = 3;

	/**
	 * CODE_OK and USER_IS_EXIST both equal 1012, so they can't both be case labels in one switch,
	 * and a server code of 1012 matches either name.
	 */
	public static final int ILLEGAL_TOKEN = 2000;
	public static final int CODE_OK = 1012;

	public static final int NOT_ENOUGH_COIN = 2040;
	public static final int USER_IS_EXIST = 1012;
	public static final int USER_HAS_ACTIVATE = 2022;
	public static final int CODE_FAIL_DIVIDER = 20000;
	public static final int STATUS_SUCCESS = 1;

	/**
	 * Every HOST_* URL below is built by concatenating onto HOST_URL, the feedback URL by way of
	 * HOST_USER_URL, so changing HOST_URL moves all of them.
	 */
	public static final String HOST_URL = "https://www.app-host.example/app";
	public static final String HOST_USER_ACHIEVEMENT_URL = HOST_URL
			+ "/user/getachievements";
	public static final String HOST_STORE_URL = HOST_URL + "/store";
	public static final String HOST_FORUM_URL = HOST_URL + "/forum";
	public static final String HOST_GET_RECENT_GAME_URL = HOST_URL
			+ "/game/getrecentlist";
	public static final String HOST_GET_FAVOURITE_GAME_URL = HOST_URL
			+ "/game/getfavouritelist";
	public static final String HOST_ADD_FAVOURITE_GAME_URL = HOST_URL
			+ "/game/addfavourite";
	public static final String HOST_SEND_DOWNLOAD_GAME_URL = HOST_URL
			+ "/game/downloadgameextraprocess";
	public static final String HOST_MESSAGE_INFO_URL = HOST_URL + "/message";
	public static final String HOST_GAME_INFO_URL = HOST_URL + "/game";
	public static final String HOST_GAME_BOARD_URL = HOST_URL
			+ "/leaderboard/getboard";
	public static final String HOST_GAME_CHALLENGE_URL = HOST_URL + "/challenge";
	public static final String HOST_USER_URL = HOST_URL + "/user";
	public static final String HOST_BIND_USER = HOST_URL + "/user/binduser";
	public static final String HOST_USER_FEEDBACK_URL = HOST_USER_URL
			+ "/suggestion";
	public static final String HOST_MATCH_OPPONENT_URL = HOST_URL
			+ "/challenge/getrandomopponent";
	public static final String HOST_CHALLENGE_GAME_UP_URL = HOST_URL
			+ "/challenge/giveup";
	public static final String HOST_UNREAD_MESSAGE_URL = HOST_URL
			+ "/message/getunreadnum";
	public static final String HOST_CHALLENGE_INVITE_URL = HOST_URL
			+ "/challenge/getinvitelist";
	public static final String HOST_OPENAPP_URL = HOST_URL + "/user/openapp";
	public static final String HOST_PERSONALINFO_URL = HOST_URL
			+ "/user/openpersonalcenter";
	public static final String HOST_SEND_TAB_CLICK_INFO = HOST_URL + "/stat/bottomclick";
	public static final String HOST_CREATE_ANONYMOUS_USER_URL = HOST_URL
			+ "/user/createanonymoususer";

	public static final String HOST_GET_USERINFO_BY_UNIONID_URL = HOST_URL
			+ "/user/getinfobyunionid";
	public static final String HOST_UPDATE_USERDATA_URL = HOST_URL
			+ "/user/updatepeopleinfo";
	public static final String HOST_GET_USERDATA_URL = HOST_URL
			+ "/user/getinfobyuid";
	public static final String HOST_SEND_SCORE_URL = HOST_URL
			+ "/leaderboard/sendscore";
	public static final String HOST_USERINFO_URL = HOST_URL
			+ "/user/openpersonalcenterv2";

	/**
	 * These URLs and HOST_GAME_URL are not built from HOST_URL and must be changed separately.
	 */
	public static final String CAMPAIGN_DETAIL_URL = "http://www.app-host.example/dola-activity/detail.html";
	public static final String CAMPAIGN_EXCHANGE_URL = "http://www.app-host.example/dola-activity/withdraw-cash.html";

	public static final String HOST_GAME_URL = "http://www.app-host.example/game/index.html";

	public static final String LOCAL_GAME_URL = "http://localhost:8008/index.html";

	/**
	 * Static, so every caller shares the same eight threads; tasks submitted while all eight are
	 * busy wait in the pool's queue.
	 */
	public static ExecutorService executorService = Executors
			.newFixedThreadPool(8);

	private Map<String, LinkedHashMap<Integer, GameData>> gameDatas = new LinkedHashMap<String, LinkedHashMap<Integer, GameData>>();

	/**
	 * Stores a new empty map for the type, replacing and dropping any list already held under it.
	 */
	public synchronized void createGameList(String gameType) {
		LinkedHashMap<Integer, GameData> gameList = 
				new LinkedHashMap<Integer, GameData>();
		gameDatas.put(gameType, gameList);
	}

	/**
	 * Creates the inner map on the first put for a type. Putting an id that is already present
	 * replaces its GameData but keeps its original position in the LinkedHashMap order.
	 */
	public synchronized void putGameData(String gameType, int gameid, GameData data) {
		LinkedHashMap<Integer, GameData> gameList = gameDatas.get(gameType);
		if(gameList == null) {
			gameList = new LinkedHashMap<Integer, GameData>();
			gameList.put(gameid, data);
			gameDatas.put(gameType, gameList);
		}else {
			gameList.put(gameid, data);
		}
	}

	/**
	 * Walks the types in the order they were first added and returns the first match, so an id
	 * stored under two types resolves to the earlier type; returns null when no type holds it.
	 */
	public synchronized GameData getGameDataByID(int gameid) {
		Set<String> keys = gameDatas.keySet();
		for(String key : keys) {
			GameData gameData = gameDatas.get(key).get(gameid);
			if(gameData != null)
				return gameData;
		}
		return null;
	}
	
	/**
	 * Not synchronized, and returns the stored inner map itself, or null for an unknown type;
	 * later puts for that type change the same map the caller holds.
	 */
	public LinkedHashMap<Integer, GameData> getGameList(String gameType) {
		return gameDatas.get(gameType); 
	}
}
