/*
 * Carries a season talent-ranking response: the prize image, the ranked rows, the season number,
 * the user's own rank, next-prize details and the season end time. BoardListEntity holds one board
 * row and MyRankEntity the user's own entry, both filled through setters. Rank is a String in
 * board rows but an int in MyRankEntity, and expert is a "1" or "0" String in both, so comparisons
 * across them need conversion.
 */
package com.ixvalio.gamecenter.data;

import java.util.List;

public class TalentListData extends BaseData {

	/**奖品图片*/
	private String prizeImg;
	
	/**从下一个奖励向后排名*/
	private List<BoardListEntity> boardList;
	
	/**赛季*/
	private int season;
	
	/**我的排名*/
	private MyRankEntity myRank;
	
	/**距离下一奖励*/
	private String nextPrize;
	
	/**下一个奖品排名*/
	private String nextPrizeRank;
	
	/**赛季结束时间*/
	private String seasonEndTime;


	public void setPrizeImg(String prizeImg){
		this.prizeImg = prizeImg;
	}
	public void setBoardList(List<BoardListEntity> boardList){
		this.boardList = boardList;
	}
	public void setSeason(int season){
		this.season = season;
	}
	public void setMyRank(MyRankEntity myRank){
		this.myRank = myRank;
	}
	public void setNextPrize(String nextPrize){
		this.nextPrize = nextPrize;
	}
	public void setNextPrizeRank(String nextPrizeRank){
		this.nextPrizeRank = nextPrizeRank;
	}
	public void setSeasonEndTime(String seasonEndTime){
		this.seasonEndTime = seasonEndTime;
	}
	
	
	public String getPrizeImg(){
		return prizeImg;
	}
	public List<BoardListEntity> getBoardList(){
		return boardList;
	}
	public int getSeason(){
		return season;
	}
	public MyRankEntity getMyRank(){
		return myRank;
	}
	public String getNextPrize(){
		return nextPrize;
	}
	public String getNextPrizeRank(){
		return nextPrizeRank;
	}
	public String getSeasonEndTime(){
		return seasonEndTime;
	}
	
	/**
	 * Static, so rows can be created without a TalentListData instance, unlike the inner
	 * PkListEntity in PkListData.
	 */
	public static class BoardListEntity{
		
		/**头像*/
		private String avatar;
		
		/**名称*/
		private String name;
		
		
		/**
		 * Stored as the raw string; nothing here parses or formats it.
		 */
		private String percent;
		
		/**排名*/
		private String rank;
		
		/**用来显示左下角第二行文字,第二行文字为__巡剿(数字变文字).
		 * 如果rank为1显示为__第1巡剿
		 */
		private String title;
		
		private String uid;
		
		/**1为导师,0为非导师*/
		private String expert;
		
		/**
		 * Kept as a String, so checks must compare it with "1" as text, not as a number.
		 */
		public void setExpert(String expert){
			this.expert = expert;
		}
		
		public void setUid(String uid){
			this.uid = uid;
		}
		
		public void setTitle(String title){
			this.title = title;
		}
		
		public void setRank(String rank){
			this.rank = rank;
		}
		public void setPercent(String percent){
			this.percent = percent;
		}
		public void setName(String name){
			this.name = name;
		}
		public void setAvatar(String avatar){
			this.avatar = avatar;
		}
		
		public String getExpert(){
			return expert;
		}
		
		public String getUid(){
			return uid;
		}
		
		public String getTitle(){
			return title;
		}
		
		public String getRank(){
			return rank;
		}
		public String getPercent(){
			return percent;
		}
		public String getName(){
			return name;
		}
		public String getAvatar(){
			return avatar;
		}

	}

	/**
	 * Its rank is an int, unlike the String rank in BoardListEntity, so matching the user to a
	 * board row needs one of them converted.
	 */
	public static class MyRankEntity {
		/** 用户头像 */
		private String avatar;
		/** 是否导师 是为1,否为0 */
		private String expert;
		/** 用户名称 */
		private String name;
		/** 我的人才排名 */
		private int rank;
		/** 用来显示左下角第二行文字,第二行文字为__巡剿(数字变文字).
		 * 如果rank为1显示为__第1巡剿 */
		private String words1;
		/** 用来显示左下角第二行文字,如果对应游戏 有字符就显示在斜杠下面
		 * 如果对应游戏没有就斜杠下面的文字给空白  没有命中对应游戏规则是否作弊*/
		private String words2;
		/** 用户uid */
		private String uid;

		public void setExpert(String expert){
			this.expert = expert;
		}
		public void setUid(String uid){
			this.uid = uid;
		}
		/**
		 * rank stays 0 if this is never called, since int fields default to zero.
		 */
		public void setRank(int rank){
			this.rank = rank;
		}
		public void setWords2(String words2){
			this.words2 = words2;
		}
		public void setWords1(String words1){
			this.words1 = words1;
		}
		public void setName(String name){
			this.name = name;
		}
		public void setAvatar(String avatar){
			this.avatar = avatar;
		}


		public String getExpert(){
			return expert;
		}
		public String getUid(){
			return uid;
		}
		public int getRank(){
			return rank;
		}
		public String getWords2(){
			return words2;
		}
		public String getWords1(){
			return words1;
		}
		public String getName(){
			return name;
		}
		public String getAvatar(){
			return avatar;
		}

	}
}
