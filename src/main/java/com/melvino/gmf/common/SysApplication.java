package com.melvino.gmf.common;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * The activities to close when the app exits.
 */
public class SysApplication {
	private static final SysApplication INSTANCE = new SysApplication();
	private final List<Activity> activities = new LinkedList<Activity>();

	public static SysApplication getInstance() {
		return INSTANCE;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void exit() {
		for (Activity activity : activities) {
			if (activity != null) {
				activity.finish();
			}
		}
		activities.clear();
	}
}
