/*
 * Gson reads goodList as one object and words as text. Neither has an initializer, so each is null
 * when data lacks it. Every good field is a String, including price and type.
 */
package com.ixvalio.gamecenter.data;

/**
 * One good of the mall, read by CommonDeserializer: data.goodList (one object) {name, image,
 * description, price, exchange and notice (steps split on "\r\n"), type ("1" bill, "2" cash,
 * "3" goods)} and data.words, the text shown after an exchange.
 */
public class GoodsDetailData extends BaseData {

	private GoodListEntity goodList;
	private String words;

	public GoodListEntity getGoodList() {
		return goodList;
	}

	public String getWords() {
		return words;
	}

	public static class GoodListEntity {
		private String name;
		private String image;
		private String description;
		private String price;
		private String exchange;
		private String notice;
		private String type;

		public String getName() {
			return name;
		}

		public String getImage() {
			return image;
		}

		public String getDescription() {
			return description;
		}

		public String getPrice() {
			return price;
		}

		public String getExchange() {
			return exchange;
		}

		public String getNotice() {
			return notice;
		}

		public String getType() {
			return type;
		}
	}
}
