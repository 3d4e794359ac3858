/*
 * One home-page recommendation parsed from JSON. The game part goes through parseGameData, which
 * AdvertiseData also uses, and the tabList strings are copied when present. day is set only from
 * outside, through setDay.
 */
package com.ixvalio.gamecenter.data;

import com.ixvalio.gamecenter.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One recommended game of the home page (goodList[], dailyPickList[].pickList[]).
 * JSON keys: the game keys that Util.setGameData reads (gid, gname, gscreen, gdesc, playcount,
 * gicon, ver, divider, scoreType, payable, specialTab, downloadable) plus tabList, an array of
 * tag strings (chosen here).
 */
public class DailyPick {

	private GameData gameData;
	private List<String> tabList = new ArrayList<String>();
	private String day;

	public static DailyPick parse(JSONObject json) throws JSONException {
		DailyPick pick = new DailyPick();
		pick.gameData = parseGameData(json);
		// A missing or JSON null tabList leaves the list empty, and any other non-array value
		// throws JSONException.
		if (!json.isNull("tabList")) {
			JSONArray array = json.getJSONArray("tabList");
			for (int i = 0; i < array.length(); i++) {
				pick.tabList.add(array.getString(i));
			}
		}
		return pick;
	}

	/**
	 * The item's game, read by Util.setGameData; an item it cannot read throws here.
	 */
	static GameData parseGameData(JSONObject json) {
		List<GameData> games = new ArrayList<GameData>();
		Util.setGameData(json, games);
		// get(0) needs Util.setGameData to have added at least one game. With none it throws
		// IndexOutOfBoundsException, and if it added more only the first is kept.
		return games.get(0);
	}

	public void setDay(String day) {
		this.day = day;
	}

	public GameData getGameData() {
		return gameData;
	}

	public List<String> getTabList() {
		return tabList;
	}

	public String getSpecialTab() {
		// parse always sets gameData before returning.
		return gameData.getSpecialTab();
	}
}
