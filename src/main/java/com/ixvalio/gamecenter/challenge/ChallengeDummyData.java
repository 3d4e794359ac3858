/*
 * Holds one challenge's summary values (ids, game name and picture, time, score with its divider,
 * personal data) plus a list of per-opponent rows. It has only plain accessors and no logic. pData
 * and items start non-null, but setPersonalData can replace pData with any value, including null.
 * items is public and mutable, so callers fill it directly.
 */
package com.ixvalio.gamecenter.challenge;

import android.graphics.drawable.Drawable;

import com.ixvalio.gamecenter.data.PersonalData;

import java.util.ArrayList;
import java.util.List;

public class ChallengeDummyData {
	private int tid;
	private int gid;
	private String gameName;
	private int pNum;
	private String gamePicUrl;
	/**
	 * Kept next to gamePicUrl: the URL and the loaded Drawable are stored separately, and the
	 * setters do not keep them in step.
	 */
	private Drawable gamePic;
	private String time;
	private int divider;
	private long score;
	
	private PersonalData pData = new PersonalData();
	public List<ChallengeDetailData> items = new ArrayList<ChallengeDetailData>();
	
	private int totalCount;
	
	/**
	 * One opponent row with public fields only; result and count are plain ints with no checks
	 * here.
	 */
	public static class ChallengeDetailData{
		public String usernameB;
		public String userPicUrl;
		public Drawable userPic;
		public int max_score;
		public int count;
		public int result;
		public String time;
		public int divider;
	}

	public int getTid() {
		return tid;
	}

	public void setTid(int tid) {
		this.tid = tid;
	}

	public int getGid() {
		return gid;
	}

	public void setGid(int gid) {
		this.gid = gid;
	}
	
	public int getPNum() {
		return pNum;
	}

	public void setPNum(int pNum) {
		this.pNum = pNum;
	}
	
	public void setGamePic(Drawable gPic) {
		gamePic = gPic;
	}
	
	public Drawable getGamePic() {
		return gamePic;
	}
	
	public void setTime(String tm) {
		time = tm;
	}
	
	public String getTime() {
		return time;
	}
	
	public void setDivider(int d) {
		divider = d;
	}
	
	public int getDivider() {
		return divider;
	}
	
	public void setName(String str) {
		gameName = str;
	}
	
	public String getName() {
		return gameName;
	}
	
	public void setScore(long sc) {
		score = sc;
	}
	
	public long getScore() {
		return score;
	}
	
	public void setPersonalData(PersonalData d) {
		pData = d;
	}
	
	public PersonalData getPersonalData() {
		return pData;
	}

	public String getGamePicUrl() {
		return gamePicUrl;
	}

	public void setGamePicUrl(String gamePicUrl) {
		this.gamePicUrl = gamePicUrl;
	}
}
