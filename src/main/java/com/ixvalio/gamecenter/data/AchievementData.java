/*
 * Holds one ranking entry built only by parse from a JSON object, with its values read once and
 * exposed through getters.
 */
package com.ixvalio.gamecenter.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One of the user's best rankings (user/getachievements, data.rankList[]). JSON keys (chosen
 * here): gid, gname, gicon, score (raw int), divider, rank, date ("yyyy-MM-dd HH:mm:ss").
 */
public class AchievementData {

	private int gid;
	private String gameName;
	private String gamePicUrl;
	private int gameScore;
	private int divider = 1;
	private int gameRanking;
	private String date;

	/**
	 * gid, gname, score, rank and date are required, and a missing one throws JSONException. gicon
	 * falls back to an empty string through optString. divider stays 1 when it is absent or JSON
	 * null.
	 */
	public static AchievementData parse(JSONObject json) throws JSONException {
		AchievementData data = new AchievementData();
		data.gid = json.getInt("gid");
		data.gameName = json.getString("gname");
		data.gamePicUrl = json.optString("gicon");
		data.gameScore = json.getInt("score");
		if (!json.isNull("divider"))
			data.divider = json.getInt("divider");
		data.gameRanking = json.getInt("rank");
		data.date = json.getString("date");
		return data;
	}

	public int getGid() {
		return gid;
	}

	public String getGameName() {
		return gameName;
	}

	public String getGamePicUrl() {
		return gamePicUrl;
	}

	public int getGameScore() {
		return gameScore;
	}

	public int getDivider() {
		return divider;
	}

	public int getGameRanking() {
		return gameRanking;
	}

	public String getDate() {
		return date;
	}
}
