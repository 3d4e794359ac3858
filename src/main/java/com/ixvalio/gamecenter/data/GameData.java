/*
 * Holds one game's listing details through plain getters and setters: name, id, version, divider,
 * screen orientation, guide, icon, screenshots, labels, and int flags such as payable, favourite
 * and downloadable. It also has static collections that every instance shares: tabList,
 * tabGameList (tab name to its games), downloadList (an insertion-ordered string-to-int map),
 * downloadPath and hasNewCollection. These exist once per class, so filling them affects every
 * reader, and Java serialization of an instance leaves them out.
 */
package com.ixvalio.gamecenter.data;

import android.graphics.Bitmap;

import com.ixvalio.gamecenter.util.PreferencesUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GameData implements Serializable {

	/**
	 * Orientation labels in the app's display language; gscreen is a free String set through
	 * setScreen, so nothing here forces it to match either one.
	 */
	public static final String SCREEN_VERTICAL = "竖屏";
	public static final String SCREEN_HORIZONTAL = "横屏";

	public static String downloadPath;

	private String gName;
	private String gUrl;
	private String gAbstract;

	private int gId;
	private int gnum;
	private int ver;
	/**
	 * Divider and scoreType start at 1 rather than 0, so a game whose data never sets them reports
	 * 1.
	 */
	private int divider = 1;
	private String gscreen;

	private String guide;

	private String specialTab;

	public static List<String> tabList = new ArrayList<String>();

	private int scoreType = 1;

	public int getPayable() {
		return payable;
	}

	public void setPayable(int payable) {
		this.payable = payable;
	}

	private int payable;

	private int boardNum;

	/**
	 * Shared flag, false until some caller sets it; because it is static, one change is seen
	 * through every GameData.
	 */
	public static boolean hasNewCollection = false;

	/**
	 * <a tab, a list>
	 */
	public static Map<String, List<GameData>> tabGameList = new HashMap<String, List<GameData>>();

	/**
	 * the current downloading
	 */
	public static LinkedHashMap<String, Integer> downloadList = new LinkedHashMap<String, Integer>();

	public String getName() {
		return gName;
	}

	public void setName(String name) {
		this.gName = name;
	}

	public String getGiconUrl() {
		return giconUrl;
	}

	public void setGiconUrl(String url) {
		this.giconUrl = url;
	}

	private String giconUrl;

	/**
	 * Assembles the address on every call from gId and the UID returned by PreferencesUtil, so a
	 * later setId or a changed UID shows up on the next call; for gId 42 the query reads gid=42
	 * followed by uid and that UID.
	 */
	public String getUrl() {
		return "http://www.gamecenter.example/game/?gid=" + gId + "&uid="
				+ PreferencesUtil.getInstance().getUID();
	}

	public void setUrl(String url) {
		this.gUrl = url;
	}

	private Bitmap gicon;

	public Bitmap getIcon() {
		return gicon;
	}

	public void setIcon(Bitmap icon) {
		this.gicon = icon;
	}

	private String gdesc;

	public String getDesc() {
		return gdesc;
	}

	public void setDesc(String desc) {
		this.gdesc = desc;
	}

	public int getId() {
		return gId;
	}

	public void setId(int id) {
		this.gId = id;
	}

	public int getNum() {
		return this.gnum;
	}

	public void setNum(int num) {
		this.gnum = num;
	}

	public int getDivider() {
		return this.divider;
	}

	public void setDivider(int divider) {
		this.divider = divider;
	}

	public int getVersion() {
		return this.ver;
	}

	public void setVersion(int version) {
		this.ver = version;
	}

	public String getAbstract() {
		return gAbstract;
	}

	public void setAbstract(String a) {
		gAbstract = a;
	}

	private int favourite;

	public int getFavourite() {
		return favourite;
	}

	public void setFavourite(int f) {
		favourite = f;
	}

	public int getBoardNum() {
		return boardNum;
	}

	public void setBoardNum(int num) {
		boardNum = num;
	}

	public String getGuide() {
		return guide;
	}

	public void setGuide(String guide) {
		this.guide = guide;
	}

	public void setScreen(String screen) {
		gscreen = screen;
	}

	public String getScreen() {
		return gscreen;
	}

	public void setSpecialTab(String tab) {
		specialTab = tab;
	}

	public String getSpecialTab() {
		return specialTab;
	}

	/**
	 * The screenshot and label lists are kept as the exact objects passed to their setters and
	 * stay null until set.
	 */
	private List<String> screenShots;

	public List<String> getScreenShots() {
		return screenShots;
	}

	public void setScreenShots(List<String> screenShots) {
		this.screenShots = screenShots;
	}

	private List<String> labelList;

	public List<String> getLabelList() {
		return labelList;
	}

	public void setLabelList(List<String> labelList) {
		this.labelList = labelList;
	}

	public void setScoreType(int scoreType) {
		this.scoreType = scoreType;
	}

	public int getScoreType() {
		return scoreType;
	}

	private int downloadable;

	public void setDownloadable(int downloadable) {
		this.downloadable = downloadable;
	}

	public int getDownloadable() {
		return this.downloadable;
	}
}
