package com.tencent.feedback.eup;

import android.content.Context;

/**
 * Stand-in for the crash-report SDK, a reporting service that can't be had here. It reports
 * nothing; it only notes that it was set up and where native crash records go.
 */
public class CrashReport {

	public static boolean initialized = false;
	public static String tombPath = null;

	public static void setLogAble(boolean logAble, boolean debug) {
	}

	public static void initCrashReport(Context context) {
		initialized = true;
	}

	public static void initNativeCrashReport(Context context, String path, boolean debug) {
		tombPath = path;
	}
}
