/*
 * Keeps one shared holder of three SharedPreferences files and wraps each stored value in a getter
 * and setter with a fixed key and default. One file holds app configuration, one holds user data
 * such as uid and token, and one holds download ids. init or getInstance(Context) must run first,
 * because getInstance() without arguments throws until one of them has built the instance. Every
 * setter writes through apply(), which updates memory at once and writes to disk in the
 * background, so a read right after a write sees the new value. Setters that return this can be
 * chained, as in setUID(7).setToken(t).
 */
package com.ixvalio.gamecenter.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 存储uid等用户信息、配置和下载信息到SharedPreferences
 */

public class PreferencesUtil
{
	/**
	 * volatile lets the double-checked null tests in init and getInstance(Context) see a fully
	 * built instance that another thread published.
	 */
	private volatile static PreferencesUtil		instance	= null;
	SharedPreferences	configSP	= null,userinfoSP = null,	downloadSP = null;
	Context						mContext;
	
	
	private PreferencesUtil()
	{
		
	}
	
	/**
	 * Opens the three preference files by name; MODE_MULTI_PROCESS makes Android recheck each file
	 * for changes from other processes when it is opened. Calling this constructor directly gives
	 * an instance separate from the shared one.
	 */
	public PreferencesUtil(Context context)
	{
		mContext = context;
		
		configSP = mContext.getSharedPreferences("configure",Context
				.MODE_MULTI_PROCESS);
		
		userinfoSP = mContext.getSharedPreferences("userInfo",
				Context.MODE_MULTI_PROCESS);
		
		downloadSP = mContext.getSharedPreferences("download",Context.MODE_MULTI_PROCESS);
		
	}
	
	/**
	 * Rejects a null context up front, since the constructor calls getSharedPreferences on it; a
	 * later call with another context keeps the first instance.
	 */
	public static synchronized void init(Context context)
	{
		if(null == context)
			throw new IllegalArgumentException(
			        "PreferencesUtil context can not be initialized with null");
		
		if (instance == null)
		{
			synchronized (PreferencesUtil.class)
			{
				if (instance == null)
				{
					instance = new PreferencesUtil(context);
				}
			}
		}

	}
	
	/**
	 * Throws NullPointerException instead of returning null when neither init nor
	 * getInstance(Context) has run yet.
	 */
	public static PreferencesUtil getInstance()
	{
		if(null == instance)
			throw new NullPointerException("PreferencesUtil instance is null ");
		
		return instance;
	}

	/**
	 * Builds the instance on the first call, and later calls ignore the context. Unlike init it
	 * has no null check, so a null context on the first call ends in a NullPointerException from
	 * the constructor.
	 */
	public static PreferencesUtil getInstance(Context context)
	{
		if (instance == null)
		{
			synchronized (PreferencesUtil.class)
			{
				if (instance == null)
				{
					instance = new PreferencesUtil(context);
				}
			}
		}
		
		return instance;
	}
	
	/**
	 * 获得用于存储软件配置的SharedPreferences
	 * @return
	 */
	public SharedPreferences getConfigureSP()
	{
		return configSP;
	}
	
	/**
	 * @return 获得用于下载的SharedPreferences
	 */
	public SharedPreferences getDownloadSP()
	{
		return downloadSP;
	}
	
	public void setFirstPlay(boolean firstPlay)
	{
		configSP.edit().putBoolean("firstPlay", firstPlay).apply();
	}

	/**
	 * Each of the first-use flags (firstPlay, firstLoginFlag, the accept, invite and send
	 * challenge flags and the two guide flags) defaults to true, so it reads true until a setter
	 * stores false.
	 */
	public boolean getFirstPlay()
	{
		return configSP.getBoolean("firstPlay", true);
	}

	public void setFirstLogin(boolean isFirstLogin)
	{
		configSP.edit().putBoolean("firstLoginFlag", isFirstLogin).apply();
	}

	public boolean getFirstLogin()
	{
		return configSP.getBoolean("firstLoginFlag", true);
	}
	
	public void setFirstAcceptChallenge(boolean firstaccept)
	{
		configSP.edit().putBoolean("first_accept_challenge", firstaccept).apply();
	}

	public boolean getFirstAcceptChallenge()
	{
		return configSP.getBoolean("first_accept_challenge", true);
	}
	
	public void setFirstInviteChallenge(boolean firstInvite)
	{
		configSP.edit().putBoolean("first_invite_challenge", firstInvite).apply();
	}

	public boolean getFirstInviteChallenge()
	{
		return configSP.getBoolean("first_invite_challenge", true);
	}
	
	public synchronized void setUserAgentBado(String userAgent)
	{
		configSP.edit().putString("userAgentBado", userAgent).apply();
	}

	public String getUserAgentBado()
	{
		return configSP.getString("userAgentBado", "");
	}
	
	public void setUserAgentSys(String userAgentSys)
	{
		configSP.edit().putString("userAgentSys", userAgentSys).apply();
	}

	public String getUserAgentSys()
	{
		return configSP.getString("userAgentSys", "");
	}
	
	public void setUserAgentFlag(boolean flag)
	{
		configSP.edit().putBoolean("useAgentFlag", flag).apply();
	}

	public boolean getUserAgentFlag()
	{
		return configSP.getBoolean("useAgentFlag", true);
	}
	
	public void setDeviceId(String deviceId)
	{
		configSP.edit().putString("deviceId", deviceId).apply();
	}

	public String getDeviceId()
	{
		return configSP.getString("deviceId", "");
	}
	
	public void setChallengePkCount(int count)
	{
		configSP.edit().putInt("challengePkCount", count).apply();
	}
	
	public int getChallengePkCount()
	{
		// Reads 5 until setChallengePkCount stores another count.
		return configSP.getInt("challengePkCount", 5);
	}
	
	public void setLuaVersion(int luaVersion)
	{
		configSP.edit().putInt("luaVersion", luaVersion).apply();
	}

	public int getLuaVersion()
	{
		// The Lua version defaults to 1, while the crosswalk version below defaults to 0 when
		// unset.
		return configSP.getInt("luaVersion", 1);
	}
	
	public void setCrosswalkVersion(int version)
	{
		configSP.edit().putInt("crosswalkVersion", version).apply();
	}
	
	public int getCrosswalkVersion()
	{
		return configSP.getInt("crosswalkVersion", 0);
	}
	
	public void setCrosswalkMD5(String md5)
	{
		configSP.edit().putString("crosswalk_md5", md5).apply();
	}
	
	public String getCrosswalkMD5()
	{
		return configSP.getString("crosswalk_md5", "");
	}
	
	public void setCrosswalkZipMD5(String md5)
	{
		configSP.edit().putString("crosswalk_zip_md5", md5).apply();
	}
	
	public String getCrosswalkZipMD5()
	{
		return configSP.getString("crosswalk_zip_md5", "");
	}
	
	public void setCrosswalkUrl(String url)
	{
		configSP.edit().putString("crosswalk_url", url).apply();
	}
	
	public String getCrosswalkUrl()
	{
		return configSP.getString("crosswalk_url", "");
	}
	
	public void setCrosswalkZipDownloadSuccess(boolean isSuccess)
	{
		configSP.edit().putBoolean("crosswalk_zip_download_success", isSuccess).apply();
	}
	
	public boolean getCrosswalkZipDownloadSuccess()
	{
		// Both crosswalk flags default to false, so the zip counts as not downloaded and the
		// feature as off until they are set to true.
		return configSP.getBoolean("crosswalk_zip_download_success", false);
	}
	
	public void setCrosswalkEnable(boolean value)
	{
		configSP.edit().putBoolean("crosswalk_enable", value).apply();
	}
	
	public boolean getCrosswalkEnable()
	{
		return configSP.getBoolean("crosswalk_enable", false);
	}
	
	public void setRefreshMessage(boolean value)
	{
		configSP.edit().putBoolean("needRefreshmessage", value).apply();
	}
	
	public boolean getRefreshMessage()
	{
		return configSP.getBoolean("needRefreshmessage", true);
	}
	
	public void setFirstSendChallenge(boolean isFirst)
	{
		configSP.edit().putBoolean("firstSendChallenge", isFirst).apply();
	}
	
	public boolean getFirstSendChallenge()
	{
		return configSP.getBoolean("firstSendChallenge", true);
	}
	
	public void setFirstGameGuide(boolean flag)
	{
		configSP.edit().putBoolean("firstGameGuide", flag).apply();
	}

	public boolean getFirstGameGuide()
	{
		return configSP.getBoolean("firstGameGuide", true);
	}

	public void setFirstHistoryGuide(boolean flag)
	{
		configSP.edit().putBoolean("firstHistoryGuide", flag).apply();
	}

	public boolean getFirstHistoryGuide()
	{
		return configSP.getBoolean("firstHistoryGuide", true);
	}
	
	/**
	 * Stored in the configure file under userinfo_refresh and defaults to true.
	 * setFlagToFreshUserinfo uses the same key name in the userInfo file, so the two values are
	 * independent. The Boolean is unboxed for putBoolean, so passing null throws
	 * NullPointerException.
	 */
	public PreferencesUtil setHistoryFreshMessage(Boolean isFresh)
	{
		configSP.edit().putBoolean("userinfo_refresh", isFresh).apply();
		return this;
	}
	
	public Boolean getHistoryFreshMessage()
	{
		return configSP.getBoolean("userinfo_refresh", true);
	}
	
	public String getUmengMessageToken()
	{
		return configSP.getString("umengMessageToken", "");
	}

	public PreferencesUtil setUmengMessageToken(String token)
	{
		configSP.edit().putString("umengMessageToken", token).apply();
		return this;
	}
	
	/**
	 * @return 返回用户信息
	 */
	public SharedPreferences getUserinfoSP()
	{
		return userinfoSP;
	}

	/**
	 * 保存uid
	 * @param uid
	 */
	public PreferencesUtil setUID(int uid)
	{
		userinfoSP.edit().putInt("uid", uid).apply();
		
		return this;
	}

	/**
	 * 当uid无效时，将返回-1
	 * @return
	 */
	public int getUID()
	{
		return userinfoSP.getInt("uid", -1);
	}
	
	/**
	 * 设置用户类型
	 * @return
	 */
	public PreferencesUtil setUserType(int userType)
	{
		userinfoSP.edit().putInt("userType", userType).apply();
		
		return this;
	}
	
	/**
	 * NOTE: 不存在时，返回-1。
	 * @return
	 */
	public int getUserType()
	{
		return userinfoSP.getInt("userType", -1);
	}
	
	public PreferencesUtil setSex(int sex)
	{
		userinfoSP.edit().putInt("sex", sex).apply();

		return this;
	}

	/**
	 * NOTE: 不存在时，返回-1。
	 * @return
	 */
	public int getSex()
	{
		return userinfoSP.getInt("sex", -1);
	}
	
	public PreferencesUtil setUserName(String username)
	{
		userinfoSP.edit().putString("userName", username).apply();

		return this;
	}

	public String getUserName()
	{
		// When unset this returns the four-character text "null", not a null reference.
		return userinfoSP.getString("userName", "null");
	}
	
	public PreferencesUtil setAvatar(String avatar)
	{
		userinfoSP.edit().putString("avatar", avatar).apply();

		return this;
	}

	public String getAvatar()
	{
		return userinfoSP.getString("avatar", "");
	}

	public PreferencesUtil setToken(String token)
	{
		userinfoSP.edit().putString("token", token).apply();

		return this;
	}

	public String getToken()
	{
		return userinfoSP.getString("token", "");
	}
	
	public PreferencesUtil setTalentValue(int talentValue)
	{
		userinfoSP.edit().putInt("talentValue", talentValue).apply();

		return this;
	}

	public int getTalentValue()
	{
		// An unset talent value reads as 100.
		return userinfoSP.getInt("talentValue", 100);
	}
	
	public PreferencesUtil setFlagToFreshUserinfo(Boolean isFresh)
	{
		// Lives in the userInfo file and defaults to false there, apart from
		// setHistoryFreshMessage's entry of the same name. A null Boolean throws when unboxed.
		userinfoSP.edit().putBoolean("userinfo_refresh", isFresh).apply();
		return this;
	}
	
	public Boolean getFlagToFreshUserinfo()
	{
		return userinfoSP.getBoolean("userinfo_refresh", false);
	}
	
	/**
	 * The caller's key names the entry in the download file; -1 means no id has been saved under
	 * that key.
	 */
	public long getDownloadId(String downloadingKey)
	{
		return downloadSP.getLong(downloadingKey, -1L);
	}
	
	public void setDownloadId(String downloadingKey,long id)
	{
		// Overwrites any id already stored under the same key, so each key keeps only its latest
		// id.
		downloadSP.edit().putLong(downloadingKey, id).apply();
	}

}
