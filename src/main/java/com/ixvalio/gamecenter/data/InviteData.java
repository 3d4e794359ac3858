/*
 * Holds a list of invite entries on top of BaseData; each entry is an InviteListEntity carrying
 * one game's display fields plus a score, time, user name, avatar and ids, every one as a String.
 */
package com.ixvalio.gamecenter.data;

import java.util.List;

public class InviteData extends BaseData {

	/**
	 * Null until setInviteList runs; the list object passed in is kept as is.
	 */
	private List<InviteListEntity> inviteList;

	public void setInviteList(List<InviteListEntity> inviteList) {
		this.inviteList = inviteList;
	}

	public List<InviteListEntity> getInviteList() {
		return inviteList;
	}

	/**
	 * An inner class, not static, so every InviteListEntity needs an enclosing InviteData instance
	 * to be created, which matters to any code that builds entries reflectively or with new.
	 */
	public class InviteListEntity {
		private String gicon;
		private String gname;
		/**
		 * All values are Strings, including divider, ver and scoreType, which GameData keeps as
		 * int, so callers must convert them before handing them to a GameData setter; parsing
		 * fails on text that is not a number.
		 */
		private String scoreA;
		private String divider;
		private String ver;
		private String userNameA;
		private String avatar;
		private String scoreType;
		private String time;
		private String gscreen;
		private String gdesc;
		private String gid;
		private String uidA;
		private String tid;

		public void setGicon(String gicon) {
			this.gicon = gicon;
		}

		public void setGname(String gname) {
			this.gname = gname;
		}

		public void setScoreA(String scoreA) {
			this.scoreA = scoreA;
		}

		public void setDivider(String divider) {
			this.divider = divider;
		}

		public void setVer(String ver) {
			this.ver = ver;
		}

		public void setUserNameA(String userNameA) {
			this.userNameA = userNameA;
		}

		public void setAvatar(String avatar) {
			this.avatar = avatar;
		}

		public void setScoreType(String scoreType) {
			this.scoreType = scoreType;
		}

		public void setTime(String time) {
			this.time = time;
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

		public void setUidA(String uidA) {
			this.uidA = uidA;
		}

		public void setTid(String tid) {
			this.tid = tid;
		}

		public String getGicon() {
			return gicon;
		}

		public String getGname() {
			return gname;
		}

		public String getScoreA() {
			return scoreA;
		}

		public String getDivider() {
			return divider;
		}

		public String getVer() {
			return ver;
		}

		public String getUserNameA() {
			return userNameA;
		}

		public String getAvatar() {
			return avatar;
		}

		public String getScoreType() {
			return scoreType;
		}

		public String getTime() {
			return time;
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

		public String getUidA() {
			return uidA;
		}

		public String getTid() {
			return tid;
		}
	}
}
