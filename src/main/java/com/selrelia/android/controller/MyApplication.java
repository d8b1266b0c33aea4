package com.selrelia.android.controller;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: keeps every open activity so that exit() can close them all, and writes the
 * pages' debug lines to the log.
 */
public class MyApplication extends Application {

	private static final String TAG = "posmini";
	private static MyApplication instance;
	private final List<Activity> activityList = new ArrayList<Activity>();

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public void addActivity(Activity activity) {
		if (!activityList.contains(activity)) {
			activityList.add(activity);
		}
	}

	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		activityList.clear();
	}

	public void println(String msg) {
		Log.i(TAG, msg);
	}

	public void sysout(String msg) {
		Log.d(TAG, msg);
	}
}
