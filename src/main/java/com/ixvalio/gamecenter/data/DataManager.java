/*
 * Keeps the session in static fields that any code reads and writes directly, plus one lazily made
 * instance that holds the ad list.
 */
package com.ixvalio.gamecenter.data;

import java.util.ArrayList;

/**
 * The logged-in user's session, held in statics, and one instance that keeps the home page's ads.
 * Its games by id are ServerData's store. userType: -1 anonymous (none), 0 WeChat, 1 QQ, 2 Sina;
 * UID -1 = none, as in PreferencesUtil.
 */
public class DataManager extends ServerData {

	public static int UID = -1;
	public static String token;
	public static String userName;
	public static String avatar;
	public static int sex;
	public static String city;
	public static String province;
	public static int userType = -1;
	public static boolean reLogin;
	public static boolean firstLogin;
	public static boolean netAvailable;

	private static DataManager instance;

	private ArrayList<AdvertiseData> advertiseDatas = new ArrayList<AdvertiseData>();

	/**
	 * Synchronized so that concurrent first calls still make a single instance. getAdvertiseDatas
	 * returns the list itself, so every caller sees one shared list.
	 */
	public static synchronized DataManager Instance() {
		if (instance == null) {
			instance = new DataManager();
		}
		return instance;
	}

	public ArrayList<AdvertiseData> getAdvertiseDatas() {
		return advertiseDatas;
	}
}
