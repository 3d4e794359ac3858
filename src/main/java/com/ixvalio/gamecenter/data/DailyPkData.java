/*
 * A plain holder of the sign-in values with a setter per field. Nothing here parses JSON, so the
 * fields stay 0 or null until they are set.
 */
package com.ixvalio.gamecenter.data;

/**
 * The daily challenge sign-in state (user/dailypk): data.{continuePKDays, alreadyPKed (>0 = done
 * today), todayWords, tomorrowWords}, filled by discoverFragment.
 */
public class DailyPkData {

	private int continuePKDays;
	private int alreadyPKed;
	private String todayWords;
	private String tomorrowWords;

	public int getContinuePKDays() {
		return continuePKDays;
	}

	public void setContinuePKDays(int continuePKDays) {
		this.continuePKDays = continuePKDays;
	}

	public int getAlreadyPKed() {
		return alreadyPKed;
	}

	/**
	 * Any value above 0 means today's challenge is done, so a test for it needs > 0 rather than ==
	 * 1.
	 */
	public void setAlreadyPKed(int alreadyPKed) {
		this.alreadyPKed = alreadyPKed;
	}

	public String getTodayWords() {
		return todayWords;
	}

	public void setTodayWords(String todayWords) {
		this.todayWords = todayWords;
	}

	public String getTomorrowWords() {
		return tomorrowWords;
	}

	public void setTomorrowWords(String tomorrowWords) {
		this.tomorrowWords = tomorrowWords;
	}
}
