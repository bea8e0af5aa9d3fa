/*
 * Stand-in for the 360 game-center SDK's entry point (sign-in and billing are not rebuilt here).
 * It keeps the last intent and callback it was handed, so that the caller's part (the start
 * example, a test) can answer as the SDK's screen would; it never answers by itself.
 */
package com.qihoo.gamecenter.sdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

public class Matrix {

	public static Intent lastIntent;
	public static IDispatcherCallback lastCallback;

	public static void init(Activity activity) {
		destroy(activity);
	}

	public static void destroy(Context context) {
		lastIntent = null;
		lastCallback = null;
	}

	public static void invokeActivity(Context context, Intent intent, IDispatcherCallback callback) {
		lastIntent = intent;
		lastCallback = callback;
	}

	public static void execute(Context context, Intent intent, IDispatcherCallback callback) {
		invokeActivity(context, intent, callback);
	}

	/** No app key is registered with this stand-in. */
	public static String getAppKey(Context context) {
		return null;
	}
}
