/*
 * Wraps a list of games in a public field, keeping the exact list passed in.
 */
package com.ixvalio.gamecenter.data;

import java.util.List;

public class HotGameData {

	public List<GameData> list;

	public HotGameData(List<GameData> list) {
		this.list = list;
	}
}
