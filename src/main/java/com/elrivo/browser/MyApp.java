/*
 * Application object that shares a main-thread Handler, a single-thread executor, the update-check
 * flag and the stored home page through the static instance. The constructor builds the handler
 * and executor. onCreate sets instance before initServices, so the static accessors work only once
 * onCreate has run.
 */
package com.elrivo.browser;

import android.app.Application;
import android.os.Handler;

import com.elrivo.browser.manager.DownloadManager;
import com.elrivo.browser.manager.StorageManager;
import com.elrivo.browser.util.Logger;
import com.elrivo.browser.util.Prefs;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyApp extends Application {
	public static MyApp instance;
	private Handler mainHandler;
	private ExecutorService executor;
	private boolean helperStarted;
	
	public static Handler getMainHandler() {
		return instance.mainHandler;
	}
	
	public static ExecutorService getExecutor() {
		return instance.executor;
	}
	
	public MyApp() {
		executor = Executors.newSingleThreadExecutor();
		// The no-argument Handler binds to the looper of the constructing thread, which for the
		// Application is the main thread.
		mainHandler = new Handler();
		helperStarted = false;
	}
	
	private void initServices() {
		Prefs.init(this);
		Logger.refreshEnabled();
		StorageManager.getInstance().init(this);
		DownloadManager.getInstance().init(this, new Runnable() {
			@Override
			public void run() {
			}
		});
	}
	
	public static boolean isHelperStarted() {
		return instance.helperStarted;
	}
	
	public static void setHelperStarted(boolean started) {
		instance.helperStarted = started;
	}
	
	/**
	 * getHomePage asks Prefs for this key with "" as the default and casts the result to String;
	 * callers treat an empty value as no home page.
	 */
	private static String homePageKey = "main_page";
	public String getHomePage() {
		return (String)Prefs.getWithDefault(homePageKey, "");
	}
	
	public void setHomePage(String homePage) {
		Prefs.putPreference(homePageKey, homePage);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		initServices();
	}
}
