/*
 * Carries three URLs (game, register, login) and two int flags on top of BaseData, with plain
 * accessors.
 */
package com.ixvalio.gamecenter.data;

public class GameThirdData extends BaseData {

	private String gameUrl;
	private String registerUrl;
	private String loginUrl;
	private int isGet;
	private int isRegister;

	public void setGameUrl(String gameUrl) {
		this.gameUrl = gameUrl;
	}

	public void setRegisterUrl(String registerUrl) {
		this.registerUrl = registerUrl;
	}

	public void setLoginUrl(String loginUrl) {
		this.loginUrl = loginUrl;
	}

	public void setIsGet(int isGet) {
		this.isGet = isGet;
	}

	public void setIsRegister(int isRegister) {
		this.isRegister = isRegister;
	}

	public String getGameUrl() {
		return gameUrl;
	}

	public String getRegisterUrl() {
		return registerUrl;
	}

	public String getLoginUrl() {
		return loginUrl;
	}

	public int getIsGet() {
		return isGet;
	}

	public int getIsRegister() {
		return isRegister;
	}

	/**
	 * Reads the int flag as a boolean: any nonzero value, such as 2 or -1, gives true and only 0
	 * gives false, while getIsRegister returns the raw number.
	 */
	public boolean isRegister() {
		return isRegister != 0;
	}

}
