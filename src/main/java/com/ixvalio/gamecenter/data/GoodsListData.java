/*
 * Gson fills goodList by field name, and the initializer keeps it an empty list rather than null
 * when data has none. goodId and price are Strings, so numbers from the server arrive as text.
 */
package com.ixvalio.gamecenter.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The mall's goods, read by CommonDeserializer: data.goodList[] of {goodId, name, image, price}.
 */
public class GoodsListData extends BaseData {

	private List<GoodListEntity> goodList = new ArrayList<GoodListEntity>();

	public List<GoodListEntity> getGoodList() {
		return goodList;
	}

	public static class GoodListEntity {
		private String goodId;
		private String name;
		private String image;
		private String price;

		public String getGoodId() {
			return goodId;
		}

		public String getName() {
			return name;
		}

		public String getImage() {
			return image;
		}

		public String getPrice() {
			return price;
		}
	}
}
