/*
 * Has no setters or parser. The game list starts empty and getGameData returns the list itself, so
 * callers fill it in place.
 */
package com.ixvalio.gamecenter.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A named tab and its games, as BDHorizontalView shows them.
 */
public class TabData {

	private String tabName;
	private ArrayList<GameData> gameData = new ArrayList<GameData>();

	public String getTabName() {
		return tabName;
	}

	public List<GameData> getGameData() {
		return gameData;
	}
}
