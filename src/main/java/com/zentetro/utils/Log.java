package com.zentetro.utils;

/**
 * Logging front for the app: passes each message to android.util.Log when its level is at or
 * under the level set with setLogLevel (1 errors only, 2 with warnings, 3 with info, 4 all).
 */
public class Log {

	private static int sLogLevel = 1;

	public static void setLogLevel(int level) {
		sLogLevel = level;
	}

	public static void e(String tag, String msg) {
		if (sLogLevel >= 1) android.util.Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (sLogLevel >= 1) android.util.Log.e(tag, String.valueOf(msg), tr);
	}

	public static void w(String tag, String msg) {
		if (sLogLevel >= 2) android.util.Log.w(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg, Throwable tr) {
		if (sLogLevel >= 2) android.util.Log.w(tag, String.valueOf(msg), tr);
	}

	public static void i(String tag, String msg) {
		if (sLogLevel >= 3) android.util.Log.i(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		if (sLogLevel >= 4) android.util.Log.d(tag, String.valueOf(msg));
	}
}
