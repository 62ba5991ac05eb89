package com.renroto.goosebumps;

import android.app.Application;
import android.content.Context;

import com.bradaza.tools.CrashLogManager;

/**
 * Holds the application for the bridges, which read it statically; set before any bridge runs.
 */
public class GameApplication extends Application {
	public static Application APP_INSTANCE = null;
	public static Context APP_CONTEXT = null;

	@Override
	public void onCreate() {
		super.onCreate();
		APP_INSTANCE = this;
		APP_CONTEXT = getApplicationContext();
		// Created here because CrashLogManager's static methods need _instance, and
		// Application.onCreate runs before any activity.
		CrashLogManager._instance = new CrashLogManager(this);
	}
}
