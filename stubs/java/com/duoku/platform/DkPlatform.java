package com.duoku.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the DuoKu platform SDK's entry point (a sign-in and billing service that can't be
 * had here). It keeps what the game hands it: the settings, the callback of the last page it
 * opened and the float window's callback, so that a test can play the platform's answers. It
 * never answers by itself, so no payment is ever reported.
 */
public class DkPlatform {

	public static DkPlatformSettings settings = null;
	public static IDKSDKCallBack pageCallBack = null;
	public static IDKSDKCallBack suspendWindowCallBack = null;

	public static void init(Activity activity, DkPlatformSettings platformSettings) {
		settings = platformSettings;
	}

	public static void invokeActivity(Context context, Intent intent, IDKSDKCallBack callBack) {
		pageCallBack = callBack;
		context.startActivity(intent);
	}

	public static void setDKSuspendWindowCallBack(IDKSDKCallBack callBack) {
		suspendWindowCallBack = callBack;
	}

	/** Takes the float window down with its callback. */
	public static void destroy(Context context) {
		suspendWindowCallBack = null;
	}
}
