/*
 * Holds one user's profile for display: id, name, picture and level picture URLs, level number and
 * name, experience and experience gap, challenge count and wins, played game count, gender, coins,
 * birth, signature and a medal count list, all through plain accessors. It implements
 * Serializable, so instances can be written with Java serialization as long as the objects stored
 * in it allow that; the nested Medal type is not part of that state.
 */
package com.ixvalio.gamecenter.data;

import java.io.Serializable;
import java.util.List;

public class PersonalData implements Serializable {

	private int userID;
	private String userName;
	private String userPicUrl;
	private String levelPic;

	public String getChallengeWins() {
		return challengeWins;
	}

	public void setChallengeWins(String challengeWins) {
		this.challengeWins = challengeWins;
	}

	/**
	 * challengeWins is a String while challengeCount is an int, so comparing or dividing them
	 * needs a parse first.
	 */
	private String challengeWins;

	public String getLevelPic() {
		return levelPic;
	}

	public void setLevelPic(String levelPic) {
		this.levelPic = levelPic;
	}

	public void setMedalInfo(List<Integer> medal) {
		this.medalInfo = medal;
	}

	public List<Integer> getMedalInfo() {
		return medalInfo;
	}

	private List<Integer> medalInfo;
	private int level;
	private String levelName;
	/**
	 * experience and experienceGap are longs, unlike the other counters, so narrowing them to int
	 * can overflow.
	 */
	private long experience;
	private long experienceGap;
	private int challengeCount;
	private int playedGameNum;

	public int getUserID() {
		return userID;
	}

	public void setUserID(int id) {
		this.userID = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String name) {
		this.userName = name;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getLevel() {
		return level;
	}

	public void setLevelName(String level) {
		this.levelName = level;
	}

	public String getLevelName() {
		return levelName;
	}

	public long getExperienceGap() {
		return experienceGap;
	}

	public void setExperienceGap(long experienceGap) {
		this.experienceGap = experienceGap;
	}

	public void setExperience(long experience) {
		this.experience = experience;
	}

	public long getExperience() {
		return experience;
	}

	public void setChallengeCount(int challengeCount) {
		this.challengeCount = challengeCount;
	}

	public int getChallengeCount() {
		return challengeCount;
	}

	public String getUserPicUrl() {
		return userPicUrl;
	}

	public void setUserPicUrl(String picUrl) {
		this.userPicUrl = picUrl;
	}

	public void setPlayedGameNum(int num) {
		playedGameNum = num;
	}

	public int getPlayedGameNum() {
		return playedGameNum;
	}

	private int gender;

	public void setGender(int sex) {
		gender = sex;
	}

	public int getGender() {
		return gender;
	}

	private int coins;

	public void setCoins(int coins) {
		this.coins = coins;
	}

	public int getCoins() {
		return coins;
	}

	private String birth;

	public void setBirth(String birth) {
		this.birth = birth;
	}

	public String getBirth() {
		return birth;
	}

	private String signature;

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getSignature() {
		return signature;
	}

	/**
	 * A package-private inner class holding gold, silver and copper counts as three ints; because
	 * it is not static, each instance needs an enclosing PersonalData.
	 */
	class Medal {
		private int goldNum;

		public void setGoldNum(int goldNum) {
			this.goldNum = goldNum;
		}

		public int getGoldNum() {
			return goldNum;
		}

		public void setSilverNum(int silverNum) {
			this.silverNum = silverNum;
		}

		public int getSilverNum() {
			return silverNum;
		}

		public void setCopperNum(int copperNum) {
			this.copperNum = copperNum;
		}

		public int getCopperNum() {
			return copperNum;
		}

		private int silverNum;
		private int copperNum;
	}

}
