package com.ixvalio.gamecenter.data;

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
		if (!json.isNull("tabList")) {
			JSONArray array = json.getJSONArray("tabList");
			for (int i = 0; i < array.length(); i++) {
				pick.tabList.add(array.getString(i));
			}
		}
		return pick;
	}

	/**
	 * A game from the same keys, with the same types, as Util.setGameData.
	 */
	static GameData parseGameData(JSONObject data) throws JSONException {
		GameData gameItem = new GameData();
		if (!data.isNull("gid"))
			gameItem.setId(data.getInt("gid"));
		if (!data.isNull("gname"))
			gameItem.setName(data.getString("gname"));
		if (!data.isNull("gscreen"))
			gameItem.setScreen(data.getString("gscreen"));
		if (!data.isNull("gdesc"))
			gameItem.setDesc(data.getString("gdesc"));
		if (!data.isNull("playcount"))
			gameItem.setNum(data.getInt("playcount"));
		if (!data.isNull("gicon"))
			gameItem.setGiconUrl(data.getString("gicon"));
		if (!data.isNull("ver"))
			gameItem.setVersion(data.getInt("ver"));
		if (!data.isNull("divider"))
			gameItem.setDivider(data.getInt("divider"));
		if (!data.isNull("scoreType"))
			gameItem.setScoreType(data.getInt("scoreType"));
		if (!data.isNull("payable"))
			gameItem.setPayable(Integer.valueOf(data.getString("payable")));
		if (!data.isNull("specialTab"))
			gameItem.setSpecialTab(data.getString("specialTab"));
		if (!data.isNull("downloadable"))
			gameItem.setDownloadable(data.getInt("downloadable"));
		return gameItem;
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
		return gameData.getSpecialTab();
	}
}
