package com.mobclick.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics SDK's MobclickAgent (an outside service that is not rebuilt here).
 * It only logs the four calls that the app makes; nothing is reported anywhere.
 */
public class MobclickAgent {

	private static final String TAG = "MobclickAgent";
	private static boolean debugMode;

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void onError(Context context) {
		log("onError", context);
	}

	public static void onResume(Context context) {
		log("onResume", context);
	}

	public static void onPause(Context context) {
		log("onPause", context);
	}

	/**
	 * Sends nothing; logs only in debug mode.
	 */
	private static void log(String call, Context context) {
		if (debugMode) {
			Log.d(TAG, call + ": " + context.getClass().getSimpleName());
		}
	}
}
