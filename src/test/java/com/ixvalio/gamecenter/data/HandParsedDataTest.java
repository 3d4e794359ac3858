/*
 * Parses a home page reply and an achievement item with the models' static parse methods, one
 * JSONObject item at a time. The checks cover game fields gathered into a nested GameData and
 * string or number fields read into the right types.
 */
package com.ixvalio.gamecenter.data;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/**
 * Home page and achievement answers parsed item by item, as HomePageFragment and
 * AchievementFragment do.
 */
public class HandParsedDataTest {

	@Test
	public void parsesServerItems() throws Exception {
		// Only the data object is kept; the parsers never see the status and code around it.
		JSONObject home = new JSONObject("{\"status\":1,\"code\":0,\"data\":{"
				+ "\"advertList\":[{\"pic\":\"http://img/ad1.png\",\"adType\":2,\"gid\":5,\"gname\":\"Tetris\"}],"
				+ "\"goodList\":[{\"gid\":9,\"gname\":\"Snake\",\"gscreen\":\"横屏\",\"gdesc\":\"eat\","
				+ "\"gicon\":\"http://img/9.png\",\"ver\":3,\"divider\":100,\"scoreType\":2,\"payable\":\"1\","
				+ "\"specialTab\":\"新\",\"tabList\":[\"益智\",\"休闲\"]}]}}").getJSONObject("data");

		// The advert's gid and gname go into its GameData, so the id is read through getGameData.
		AdvertiseData ad = AdvertiseData.parse(home.getJSONArray("advertList").getJSONObject(0));
		assertEquals("http://img/ad1.png", ad.getPic());
		assertEquals(2, ad.getAdType());
		assertEquals(5, ad.getGameData().getId());

		DailyPick pick = DailyPick.parse(home.getJSONArray("goodList").getJSONObject(0));
		GameData game = pick.getGameData();
		assertEquals(9, game.getId());
		// The gscreen text is mapped to a GameData constant rather than kept as text.
		assertEquals(GameData.SCREEN_HORIZONTAL, game.getScreen());
		assertEquals(100, game.getDivider());
		assertEquals(2, game.getScoreType());
		// payable arrives as the string "1" and is read as the int 1.
		assertEquals(1, game.getPayable());
		assertEquals("新", pick.getSpecialTab());
		assertEquals(Arrays.asList("益智", "休闲"), pick.getTabList());

		// An achievement item is flat: gid is read directly, score comes back as getGameScore and
		// rank as getGameRanking.
		AchievementData achievement = AchievementData.parse(new JSONObject("{\"gid\":9,\"gname\":\"Snake\","
				+ "\"gicon\":\"http://img/9.png\",\"score\":1234,\"divider\":100,\"rank\":3,"
				+ "\"date\":\"2016-03-01 10:00:00\"}"));
		assertEquals(9, achievement.getGid());
		assertEquals(1234, achievement.getGameScore());
		assertEquals(100, achievement.getDivider());
		assertEquals(3, achievement.getGameRanking());
		assertEquals("2016-03-01 10:00:00", achievement.getDate());
	}
}
