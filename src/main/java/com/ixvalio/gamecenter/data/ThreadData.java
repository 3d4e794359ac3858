/*
 * Describes one forum thread: its ids and type, the game's name, description and picture (as both
 * a Drawable and a URL), creation time, favorite count, an attached picture with its size, the
 * poster's PersonalData, a favorite flag and its replies. Replies are PostData objects appended
 * through addPost, and each one renders itself as a line of colored markup through toString.
 */
package com.ixvalio.gamecenter.data;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class ThreadData{
	private int threadID;
	
	private int gameId;
	
	private int gameScreen;
	
	public int getThreadID(){
		return threadID;
	}
	public void setThreadID(int id){
		threadID = id;
	}
	public int getGameId(){
		return gameId;
	}
	public void setGameId(int id){
		gameId = id;
	}
	private int type;
	public int getType(){
		return type;
	}
	public void setType(int t){
		type = t;
	}
	
	private String gameName;
	public String getGameName(){
		return gameName;
	}
	public void setGameName(String name){
		gameName = name;
	}
	
	private String userWords;
	public String getUserWords(){
		return userWords;
	}
	public void setUserWords(String words){
		userWords = words;
	}
	
	private String gameDesc;
	public String getGameDesc(){
		return gameDesc;
	}
	public void setGameDesc(String description){
		gameDesc = description;
	}
	
	private Drawable gamePic;
	public Drawable getGamePic(){
		return gamePic;
	}
	public void setGamePic(Drawable pic){
		gamePic = pic;
	}
	
	
	private String gamePicUrl;
	public void setGamePicUrl(String url){
		gamePicUrl = url;
	}
	public String getGamePicUrl() {
		return gamePicUrl;
	}
	
	private long createTime;
	public long getCreateTime(){
		return createTime;
	}
	public void setCreateTime(long create_time){
		createTime = create_time;
	}
	
	private int favoriteCount;
	public int getFavoriteCount(){
		return favoriteCount;
	}
	public void setFavoriteCount(int favorite_count){
		favoriteCount = favorite_count;
	}
	
	private String pictureURL;
	public String getPictureURL(){
		return pictureURL;
	}
	public void setPictureURL(String pictureURL){
		this.pictureURL = pictureURL;
	}
	
	private int pictureWidth;
	private int pictureHeight;
	/**
	 * Sets width and height together; neither has a separate setter.
	 */
	public void setPictureSize(int width,int height){
		pictureWidth = width;
		pictureHeight = height;
	}
	public int getPictureWidth(){
		return pictureWidth;
	}
	public int getPictureHeight(){
		return pictureHeight;
	}
	
	/**
	 * Starts empty and only grows through addPost; getPosts returns this same list, so edits made
	 * through it change the thread's posts.
	 */
	private List<PostData> postList = new ArrayList<PostData>();
	private int postCount;
	public void addPost(PostData post){
		postList.add(post);
	}
	public List<PostData> getPosts(){
		return postList;
	}
	
	/**
	 * Starts as a fresh PersonalData, so getPersonalData returns non-null unless
	 * setPersonalData(null) is called.
	 */
	private PersonalData personalData = new PersonalData();
	public PersonalData getPersonalData(){
		return personalData;
	}
	public void setPersonalData(PersonalData data){
		personalData = data;
	}
	
	private boolean isFav = false;

	public boolean isFav() {
		return isFav;
	}

	public void setFavorite(boolean fav) {
		this.isFav = fav;
	}
	
	public int getGameScreen(){
		return gameScreen;
	}
	
	public void setGameScreen(int screen){
		gameScreen = screen;
	}
	
	public static class PostData{
		public int fromID;
		public String fromName;
		public String toName;
		public String content;
		/**
		 * Builds markup by concatenation: the sender name inside a font tag, then, when toName is
		 * non-empty, "回复" and the target name in a second font tag, then ": " and the content. For
		 * fromName "A", toName null and content "hi" it gives "<font color='6340848'>A</font> :
		 * hi". A null fromName or content shows up as the text "null".
		 */
		public String toString(){
			String htmlString = "";
			htmlString += "<font color='6340848'>";
			htmlString += fromName;
			htmlString += "</font>";
			htmlString += " ";
			// Both null and "" count as no target, so a post with no target skips the 回复 part.
			if(toName != null && !toName.equals("")){
				htmlString += "回复";
				htmlString += " ";
				htmlString += "<font color='6340848'>";
				htmlString += toName;
				htmlString += "</font>";
				htmlString += " ";
			}
			htmlString += ":";
			htmlString += " ";
			htmlString += content;
			return htmlString;
		}
	}
}
