package com.welretec.android.application;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.welretec.android.R;
import com.welretec.android.utils.KSConstants;
import com.welretec.android.utils.KSUtils;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.tapjoy.TapjoyConnect;

/**
 * KSApplication.java
 * 
 * Custom implementation of android.app.Application, to be run application wide
 */
public class KSApplication extends Application {

	/**
	 * Set once in onCreate, before any activity starts, so other classes can read it statically.
	 */
	public static GoogleAnalyticsTracker gaTracker;

	
	/* (non-Javadoc)
	 * @see android.app.Application#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Record the app launch event
		KSUtils.recordEvent(R.string.km_app_launched, getApplicationContext());
		
		// Google Analytics start session
		gaTracker = KSUtils.getGAInstanceAndStartSession(getApplicationContext());
		
		// Tapjoy connect
		TapjoyConnect.requestTapjoyConnect(getApplicationContext(), getString(R.string.tapjoyAppId), getString(R.string.tapjoyAppSecret));
		
	    // Configure the image loader with an age limited disc cache and a memory cache
	    // of one eighth of the app's memory class.
		ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
	    // The loader is a process-wide singleton. Configuring it in Application.onCreate means it
	    // is initialised before any screen loads images.
	    ImageLoader imgLoader = ImageLoader.getInstance();  
	    ImageLoaderConfiguration imgLoaderConfig = new ImageLoaderConfiguration.Builder(getApplicationContext())
	            .discCache(new LimitedAgeDiskCache(StorageUtils.getIndividualCacheDirectory(getApplicationContext()), KSConstants.IMAGELOADER_CACHE_MAX_AGE))
	            .memoryCache(new LRULimitedMemoryCache((int)((am.getMemoryClass()*1024*1024) / 8)))
	            .build();
	    imgLoader.init(imgLoaderConfig);
	    
	}
}
