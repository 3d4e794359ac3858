/*
 * Holds a player's coin total, total and win counts, a list of strings named laba and an expert
 * string on top of BaseData.
 */
package com.ixvalio.gamecenter.data;

import java.util.List;

public class PkInfoData extends BaseData {
	private int coins;
	/**
	 * Nothing ties winCount to totalCount here, so computing a win ratio must guard against a
	 * totalCount of 0.
	 */
	private int totalCount;
	private int winCount;
	private List<String> laba;

	public String getExpert() {
		return expert;
	}

	public void setExpert(String expert) {
		this.expert = expert;
	}

	private String expert;

	public void setCoins(int coins) {
		this.coins = coins;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public void setWinCount(int winCount) {
		this.winCount = winCount;
	}

	public void setLaba(List<String> laba) {
		this.laba = laba;
	}

	public int getCoins() {
		return coins;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public int getWinCount() {
		return winCount;
	}

	public List<String> getLaba() {
		return laba;
	}
}
