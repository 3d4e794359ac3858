/*
 * One banner item built by parse. pic and adType are optional and stay null and 0 when absent or
 * null, and an adType of 0 matches neither banner kind. The game part goes to
 * DailyPick.parseGameData, which throws if no game can be read.
 */
package com.ixvalio.gamecenter.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One banner of the home page (data.advertList[]). JSON keys (chosen here): pic (the banner
 * image URL), adType (1 = opens the game's info page, 2 = the campaign page), and the game
 * keys that Util.setGameData reads (gid, gname, gscreen, ...).
 */
public class AdvertiseData {

	private String pic;
	private int adType;
	private GameData gameData;

	public static AdvertiseData parse(JSONObject json) throws JSONException {
		AdvertiseData data = new AdvertiseData();
		if (!json.isNull("pic"))
			data.pic = json.getString("pic");
		if (!json.isNull("adType"))
			data.adType = json.getInt("adType");
		data.gameData = DailyPick.parseGameData(json);
		return data;
	}

	public String getPic() {
		return pic;
	}

	public int getAdType() {
		return adType;
	}

	public GameData getGameData() {
		return gameData;
	}
}
