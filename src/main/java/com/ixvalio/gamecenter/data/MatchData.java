/*
 * Holds one match setup on top of BaseData: two Level records (lvInfoA and lvInfoB), a game as
 * RandomGameEntity and the opponent as OpponentEntity, each reached through getters and setters
 * and null until set. The three nested types are inner classes, not static, so each instance needs
 * an enclosing MatchData to exist.
 */
package com.ixvalio.gamecenter.data;

public class MatchData extends BaseData {

	private Level lvInfoA;
	private Level lvInfoB;

	public Level getLvInfoA() {
		return lvInfoA;
	}

	public void setLvInfoA(Level lvInfoA) {
		this.lvInfoA = lvInfoA;
	}

	public Level getLvInfoB() {
		return lvInfoB;
	}

	public void setLvInfoB(Level lvInfoB) {
		this.lvInfoB = lvInfoB;
	}

	private RandomGameEntity randomGame;
	private OpponentEntity opponent;

	public void setRandomGame(RandomGameEntity randomGame) {
		this.randomGame = randomGame;
	}

	public void setOpponent(OpponentEntity opponent) {
		this.opponent = opponent;
	}

	public RandomGameEntity getRandomGame() {
		return randomGame;
	}

	public OpponentEntity getOpponent() {
		return opponent;
	}

	/**
	 * Game fields as Strings, including gurl, gid, divider, ver and scoreType; GameData keeps id,
	 * divider, version and scoreType as int, so copying into it needs parsing, which fails on
	 * non-numeric text.
	 */
	public class RandomGameEntity {
		private String gicon;
		private String gurl;
		private String gscreen;
		private String gdesc;
		private String gid;
		private String gname;
		private String divider;
		private String ver;
		private String scoreType;

		public void setGicon(String gicon) {
			this.gicon = gicon;
		}

		public void setGurl(String gurl) {
			this.gurl = gurl;
		}

		public void setGscreen(String gscreen) {
			this.gscreen = gscreen;
		}

		public void setGdesc(String gdesc) {
			this.gdesc = gdesc;
		}

		public void setGid(String gid) {
			this.gid = gid;
		}

		public void setGname(String gname) {
			this.gname = gname;
		}

		public void setDivider(String divider) {
			this.divider = divider;
		}

		public void setVer(String ver) {
			this.ver = ver;
		}

		public void setScoreType(String scoreType) {
			this.scoreType = scoreType;
		}

		public String getGicon() {
			return gicon;
		}

		public String getGurl() {
			return gurl;
		}

		public String getGscreen() {
			return gscreen;
		}

		public String getGdesc() {
			return gdesc;
		}

		public String getGid() {
			return gid;
		}

		public String getGname() {
			return gname;
		}

		public String getDivider() {
			return divider;
		}

		public String getVer() {
			return ver;
		}

		public String getScoreType() {
			return scoreType;
		}
	}

	/**
	 * uid and lv are ints here, unlike most ids in this package, which arrive as Strings; lv is
	 * therefore already the int type that LevelData.getLevelColor takes.
	 */
	public class OpponentEntity {
		private int uid;
		private String name;
		private int lv;
		private String avatar;
		private String lv_name;

		public void setUid(int uid) {
			this.uid = uid;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setLv(int lv) {
			this.lv = lv;
		}

		public void setAvatar(String avatar) {
			this.avatar = avatar;
		}

		public void setLv_name(String lv_name) {
			this.lv_name = lv_name;
		}

		public int getUid() {
			return uid;
		}

		public String getName() {
			return name;
		}

		public int getLv() {
			return lv;
		}

		public String getAvatar() {
			return avatar;
		}

		public String getLv_name() {
			return lv_name;
		}
	}

	/**
	 * lv, lvPic and lvName have package access, so other classes in this package can read or write
	 * them directly, bypassing the setters.
	 */
	public class Level {
		int lv;
		String lvPic;

		public String getLvPic() {
			return lvPic;
		}

		public void setLvPic(String lvPic) {
			this.lvPic = lvPic;
		}

		public int getLv() {
			return lv;
		}

		public void setLv(int lv) {
			this.lv = lv;
		}

		public String getLvName() {
			return lvName;
		}

		public void setLvName(String lvName) {
			this.lvName = lvName;
		}

		String lvName;
	}

}
