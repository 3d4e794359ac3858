/*
 * Holds a list of MedalListEntity items and a list of per-tier medal counts, read by tier through
 * three getters.
 */
package com.ixvalio.gamecenter.data;

import java.util.ArrayList;
import java.util.List;

public class MedalData extends BaseData {

	private List<MedalListEntity> medalList;
	private List<Integer> medal = new ArrayList<Integer>();

	public void setMedalList(List<MedalListEntity> medalList) {
		this.medalList = medalList;
	}

	public void setMedal(List<Integer> medal) {
		this.medal = medal;
	}

	public List<MedalListEntity> getMedalList() {
		return medalList;
	}

	public List<Integer> getMedal() {
		return medal;
	}

	/**
	 * Counts sit at index 0 copper, 1 silver, 2 gold, so [5,2,1] gives one gold; a list shorter
	 * than 3 yields 0 for every tier.
	 */
	private int getMedalCount(int index) {
		if (medal.size() < 3) {
			return 0;
		}

		return (index > 3 || index < 0) ? -1 : medal.get(index);
	}

	public int getGoldCount() {
		return getMedalCount(2);
	}

	public int getSilverCount() {
		return getMedalCount(1);
	}

	public int getCopperCount() {
		return getMedalCount(0);
	}
}
