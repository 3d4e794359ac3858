/*
 * Sets up process-wide services once, when the application starts. It configures the shared image
 * loader with a 10 MB LRU memory cache and a disk cache in the app's cache directory, then hands
 * the application context to the preference, game and download helpers. It also records the screen
 * size and enables push delivery. The static instance gives other code the screen dimensions
 * without a Context, and it exists only after onCreate has run.
 */
package com.ixvalio.gamecenter.app;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.ixvalio.gamecenter.util.DownloadUtil;
import com.ixvalio.gamecenter.util.GameAssist;
import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.umeng.message.PushAgent;

import java.io.File;

public class BadoApplication extends Application {
	private static BadoApplication instance;
	private int mScreenHeight;
	private int mScreenWidth;
	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first so getInstance returns this object for the rest of the process.
		instance = this;
		File cacheDir = StorageUtils.getCacheDirectory(this);
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).memoryCacheExtraOptions(720, 1280)
				.diskCacheExtraOptions(720, 1280, null).threadPoolSize(3)
				.denyCacheImageMultipleSizesInMemory().memoryCache(new LruMemoryCache(10 * 1024 * 1024))
				.memoryCacheSize(10 * 1024 * 1024).memoryCacheSizePercentage(13)
				.diskCache(new UnlimitedDiscCache(cacheDir))
				.diskCacheSize(50 * 1024 * 1024).diskCacheFileCount(100).defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				.writeDebugLogs()
				.build();
		// The shared loader must be initialized before any image is displayed through it
		// elsewhere.
		ImageLoader.getInstance().init(config);
		
		PreferencesUtil.init(getApplicationContext());
		GameAssist.init(getApplicationContext());
		DownloadUtil.init(getApplicationContext());
		
		// Read once at startup and never refreshed, so the stored sizes reflect the orientation
		// the app launched in.
		DisplayMetrics metric = new DisplayMetrics();
		((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metric);
		
		mScreenHeight = metric.heightPixels;
		mScreenWidth = metric.widthPixels;
		PushAgent.getInstance(this).enable();
		
	}
	
	public static BadoApplication getInstance(){
		return instance;
	}
	
	public int getScreenHeight(){
		return mScreenHeight;
	}
	
	public int getScreenWidth(){
		return mScreenWidth;
	}
}
