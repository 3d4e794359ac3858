/*
 * Gson fills the list and each entry by field name. The list starts empty, so a response without
 * challengeList gives an empty list rather than null. Entries only expose their values, except
 * that getRgb turns the color text into numbers.
 */
package com.ixvalio.gamecenter.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's challenge results (challenge/getuserchallengeresultv2), read by CommonDeserializer.
 * JSON keys under data: challengeList[] of {tid, ouid, ko, userName, avatar, gicon, text,
 * color ("r,g,b" of the result label), giveup ("1" = the opponent gave up), wins (true/false),
 * time ("yyyy-MM-dd HH:mm:ss")}; tid, ouid and ko are strings.
 */
public class ChallengeHistoryData extends BaseData {

	private List<ChallengeListEntity> challengeList = new ArrayList<ChallengeListEntity>();

	public List<ChallengeListEntity> getChallengeList() {
		return challengeList;
	}

	public static class ChallengeListEntity {
		private String tid;
		private String ouid;
		private String ko;
		private String userName;
		private String avatar;
		private String gicon;
		private String text;
		private String color;
		private String giveup;
		private boolean wins;
		private String time;

		public String getTid() {
			return tid;
		}

		public String getOuid() {
			return ouid;
		}

		public String getKo() {
			return ko;
		}

		public String getUserName() {
			return userName;
		}

		public String getAvatar() {
			return avatar;
		}

		public String getGicon() {
			return gicon;
		}

		public String getText() {
			return text;
		}

		public String getGiveup() {
			return giveup;
		}

		public boolean isWins() {
			return wins;
		}

		public String getTime() {
			return time;
		}

		/**
		 * color "r,g,b" as three ints; white when it is missing or has fewer parts.
		 */
		public List<Integer> getRgb() {
			List<Integer> colorRgb = new ArrayList<Integer>();
			// A missing color becomes an empty array, which the length check below then treats as
			// white.
			String[] rgb = color == null ? new String[0] : color.split(",");
			for (int i = 0; i < 3; i++) {
				// With three or more parts the first three are used, e.g. "12, 34,56" gives 12, 34
				// and 56. With fewer parts all three are 255. A part that is not an integer makes
				// Integer.valueOf throw NumberFormatException.
				colorRgb.add(rgb.length < 3 ? 255 : Integer.valueOf(rgb[i].trim()));
			}
			return colorRgb;
		}
	}
}
