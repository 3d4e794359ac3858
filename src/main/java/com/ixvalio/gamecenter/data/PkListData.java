/*
 * Carries one challenge-list response: the player's coin total, the total and won challenge
 * counts, the challenge entries, marquee strings, a tutorial flag, type models and an expert
 * value. Each PkListEntity row keeps the server fields, all strings except activated and expert,
 * next to two public UI fields, status and isAnimation, that callers change directly. getRatio
 * derives a win percentage from totalCount and winCount, and getMarqueeContent joins the laba
 * strings into one line. Both helpers read whatever the setters last stored.
 */
package com.ixvalio.gamecenter.data;

import com.ixvalio.gamecenter.challenge.PkStatus;

import java.util.ArrayList;
import java.util.List;

public class PkListData extends BaseData {

	/**
	 * An int here, while the per-entry coins in PkListEntity is a String.
	 */
	private int coins;
	private int totalCount;
	private List<PkListEntity> pkList;
	private int winCount;
	/**
	 * getMarqueeContent iterates this list directly, so it must be set, even to an empty list,
	 * before that call.
	 */
	private List<String> laba;
	private String isTutorial;
	
	private List<TypeModel> typeModelList;
	private int expert;

	public int getExpert() {
		return expert;
	}

	public void setExpert(int expert) {
		this.expert = expert;
	}

	public String getIsTutorial() {
		return isTutorial;
	}

	public void setIsTutorial(String isTutorial) {
		this.isTutorial = isTutorial;
	}

	public List<TypeModel> getTypeModelList() {
		return typeModelList;
	}

	public void setTypeModelList(List<TypeModel> typeModelList) {
		this.typeModelList = typeModelList;
	}

	/**
	 * A non-static inner class, so each entry needs an enclosing PkListData instance, for example
	 * data.new PkListEntity().
	 */
	public class PkListEntity{
		/**
		 * Starts at PkStatus.DEFAULT and, like isAnimation, has no setter; callers assign these
		 * fields directly.
		 */
		public PkStatus status = PkStatus.DEFAULT;
		public boolean isAnimation = false;
		
		
		/** 任务id*/
		private String tid;
		
		/** 游戏id*/
		private String gid;
		/** 写到里面,查看游戏用*/
		private String gscreen;
		
		/** 发起方的uid*/
		private String uid;
		
		/** 发起方用户昵称*/
		private String userName;
		
		/** 对方用户昵称*/
		private String userNameB;
		
		/** 对方的钻石数*/
		private String payable;
		
		/** 发起方头像链接*/
		private String avatar;
		
		/** 发起方的钻石数*/
		private String coins;
		
		/** 最高分*/
		private String score;
		
		/** 最高分格式化类型(1:正常显示 2:时间显示)*/
		private String scoreType;
		
		/** 发起方的战斗宣言*/
		private String words;
		
		/** 游戏分界线*/
		private String divider;
		
		/** 游戏版本*/
		private String ver;
		
		/** 游戏图标*/
		private String gicon;
		
		/** 游戏名称*/
		private String gname;
		
		/** 游戏描述*/
		private String gdesc;
		
		/** 颜色*/
		private String color;
		
		/** 创建时间*/
		private String time;
		
		private int activated;
		
		/**是否导师*/
		private int expert;
		
		public int getExpert() {
			return expert;
		}
		public void setExpert(int expert) {
			this.expert = expert;
		}
		public void setUid(String uid){
			this.uid = uid;
		}
		public void setGicon(String gicon){
			this.gicon = gicon;
		}
		public void setPayable(String payable){
			this.payable = payable;
		}
		public void setScore(String score){
			this.score = score;
		}
		public void setGname(String gname){
			this.gname = gname;
		}
		public void setDivider(String divider){
			this.divider = divider;
		}
		public void setVer(String ver){
			this.ver = ver;
		}
		public void setAvatar(String avatar){
			this.avatar = avatar;
		}
		public void setScoreType(String scoreType){
			this.scoreType = scoreType;
		}
		public void setTime(String time){
			this.time = time;
		}
		public void setGscreen(String gscreen){
			this.gscreen = gscreen;
		}
		public void setWords(String words){
			this.words = words;
		}
		public void setCoins(String coins){
			this.coins = coins;
		}
		public void setColor(String color){
			this.color = color;
		}
		public void setGdesc(String gdesc){
			this.gdesc = gdesc;
		}
		public void setGid(String gid){
			this.gid = gid;
		}
		
		public void setUserName(String userName){
			this.userName = userName;
		}
		public void setUserNameB(String userNameB){
			this.userNameB = userNameB;
		}
		
		public void setTid(String tid){
			this.tid = tid;
		}
		
		public void setActivated(int activated){
			this.activated = activated;
		}
		
		public String getUid(){
			return uid;
		}
		public String getGicon(){
			return gicon;
		}
		public String getPayable(){
			return payable;
		}
		public String getScore(){
			return score;
		}
		public String getGname(){
			return gname;
		}
		public String getDivider(){
			return divider;
		}
		public String getVer(){
			return ver;
		}
		public String getAvatar(){
			return avatar;
		}
		public String getScoreType(){
			return scoreType;
		}
		public String getTime(){
			return time;
		}
		public String getGscreen(){
			return gscreen;
		}
		public String getWords(){
			return words;
		}
		public String getCoins(){
			return coins;
		}
		public String getColor(){
			return color;
		}
		public String getGdesc(){
			return gdesc;
		}
		public String getGid(){
			return gid;
		}
		
		public String getUserNameB(){
			return userNameB;
		}
		
		public String getUserName(){
			return userName;
		}
		
		public String getTid(){
			return tid;
		}
		
		public int getActivated(){
			return activated;
		}
		
		/**
		 * Splits color on commas and parses the first three parts with Integer.valueOf, so
		 * "12,34,56" gives [12, 34, 56] and "1,2,3,4" gives [1, 2, 3]. Fewer than three parts,
		 * such as "12,34" or "", fall back to white. color must be non-null, and each used part
		 * must be a plain integer with no spaces, or Integer.valueOf throws NumberFormatException.
		 */
		public List<Integer> getRgb(){
			List<Integer> colorRgb = new ArrayList<Integer>();
			String[] rgb = color.split(",");
			if(rgb.length < 3){
				//出错后,给出默认白色
				colorRgb.add(255);
				colorRgb.add(255);
				colorRgb.add(255);
				return colorRgb;
			}
			for(int i = 0; i < 3; i++){
				colorRgb.add(Integer.valueOf(rgb[i]));
			}
			return colorRgb;
		}
		
	}
	
	
	public void setCoins(int coins){
		this.coins = coins;
	}
	public void setTotalCount(int totalCount){
		this.totalCount = totalCount;
	}
	public void setPkList(List<PkListEntity> pkList){
		this.pkList = pkList;
	}
	public void setWinCount(int winCount){
		this.winCount = winCount;
	}
	public void setLaba(List<String> laba){
		this.laba = laba;
	}
	
	public int getCoins(){
		return coins;
	}
	public int getTotalCount(){
		return totalCount;
	}
	public List<PkListEntity> getPkList(){
		return pkList;
	}
	
	public int getWinCount(){
		return winCount;
	}
	
	public List<String> getLaba(){
		return laba;
	}
	
	/**
	 * Rounds win / total * 100 to the nearest whole percent: 3 of 4 gives "75%", 1 of 3 gives
	 * 33.33 and so "33%", and 2 of 3 gives 66.67 and so "67%". A total of zero or less skips the
	 * division and returns "0%".
	 */
	public String getRatio(){
		String ratio = "0%";
		int total = getTotalCount();
		int win = getWinCount();
		if (total > 0) {
			// The float casts keep 3 / 4 from becoming integer division, which would give 0.
			ratio = Math.round(((float) win / (float) total) * 100) + "%";
		}
		return ratio;
	}
	
	/**
	 * Puts a space before every entry, so ["a", "b"] yields " a b" with a leading space, and an
	 * empty list yields "". A null laba throws NullPointerException at the loop.
	 */
	public String getMarqueeContent(){
		String marqueeContent = "";
		for(String tmp : laba){
			marqueeContent += " " + tmp;
		}
		return marqueeContent;
	}
	
	
}
