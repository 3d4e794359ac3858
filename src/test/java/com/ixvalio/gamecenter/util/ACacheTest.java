/*
 * Checks that ACache gives back each kind of value it stores: a list of GameData written as a
 * Serializable, a Bitmap, and a JSONObject put in the cache from getMoreAppCache. Each value is
 * written through one call to ACache.get or getMoreAppCache and read through a later call. Keys
 * that were never written read as null. Robolectric supplies the application Context for all of
 * these calls.
 */
package com.ixvalio.gamecenter.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.ixvalio.gamecenter.data.GameData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ACacheTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void keepsEachKindItStores() throws Exception {
		ArrayList<GameData> favourites = new ArrayList<GameData>();
		GameData game = new GameData();
		game.setId(42);
		game.setName("Snake");
		favourites.add(game);
		// The checks on the read-back list hold only if GameData keeps its id and name through
		// Java serialization.
		ACache.get(context).put("favouriteGamedata", (Serializable) favourites);

		// The 4 by 3 size is checked after the read, so the stored form must keep width and
		// height; the red fill is never checked.
		Bitmap icon = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		icon.eraseColor(Color.RED);
		ACache.get(context).put("icon_42", icon);

		// This JSON is written and read only through getMoreAppCache, never through get.
		ACache.getMoreAppCache(context).put("moreApp",
				new JSONObject("{\"data\":{\"appList\":[{\"appId\":\"7\",\"packageName\":\"a.b\"}]}}"));

		// A new instance reads what an earlier one wrote, as another screen or the service does.
		@SuppressWarnings("unchecked")
		List<GameData> read = (List<GameData>) ACache.get(context).getAsObject("favouriteGamedata");
		assertEquals(1, read.size());
		assertEquals(42, read.get(0).getId());
		assertEquals("Snake", read.get(0).getName());

		Bitmap readIcon = ACache.get(context).getAsBitmap("icon_42");
		assertEquals(4, readIcon.getWidth());
		assertEquals(3, readIcon.getHeight());

		JSONObject moreApp = ACache.getMoreAppCache(context).getAsJSONObject("moreApp");
		assertEquals("a.b", moreApp.getJSONObject("data").getJSONArray("appList")
				.getJSONObject(0).getString("packageName"));
	}

	/**
	 * Passes only because each Robolectric test starts with an empty cache; the
	 * keepsEachKindItStores test writes "moreApp" too.
	 */
	@Test
	public void missingKeyGivesNull() {
		assertNull(ACache.get(context).getAsObject("personalData"));
		assertNull(ACache.get(context).getAsBitmap("icon_1"));
		assertNull(ACache.get(context).getAsJSONObject("moreApp"));
	}
}
