/*
 * Keeps the Activity handed to setActivity in one static field, shared across the process.
 */
package com.vellavik.simlife.lib;

import android.app.Activity;

public class Device {
	
	private static Activity mActivity;
	
	public static void setActivity(Activity activity) {
		mActivity = activity;
	}
	
}
