/*
 * Holds one game's display fields and its medal as Strings, with plain accessors; a new instance
 * has every field null, and MedalEntityBox uses such instances to pad its boxes.
 */
package com.ixvalio.gamecenter.data;

public class MedalListEntity {
	private String gicon;
	private String gscreen;
	private String gdesc;
	private String gname;
	private String gid;
	private String divider;
	private String ver;
	/**
	 * MedalEntityBox reads 1, 2 and 3 as copper, silver and gold and parses this value with
	 * Integer.valueOf.
	 */
	private String medal;

	public void setGicon(String gicon) {
		this.gicon = gicon;
	}

	public void setGscreen(String gscreen) {
		this.gscreen = gscreen;
	}

	public void setGdesc(String gdesc) {
		this.gdesc = gdesc;
	}

	public void setGname(String gname) {
		this.gname = gname;
	}

	public void setGid(String gid) {
		this.gid = gid;
	}

	public void setDivider(String divider) {
		this.divider = divider;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

	public void setMedal(String medal) {
		this.medal = medal;
	}

	public String getGicon() {
		return gicon;
	}

	public String getGscreen() {
		return gscreen;
	}

	public String getGdesc() {
		return gdesc;
	}

	public String getGname() {
		return gname;
	}

	public String getGid() {
		return gid;
	}

	public String getDivider() {
		return divider;
	}

	public String getVer() {
		return ver;
	}

	public String getMedal() {
		return medal;
	}
}
