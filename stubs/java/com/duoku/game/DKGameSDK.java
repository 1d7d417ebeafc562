package com.duoku.game;

import android.content.Context;

/**
 * Stand-in for the DuoKu game SDK's life-cycle hooks: it only notes whether the game was last
 * resumed or paused.
 */
public class DKGameSDK {

	public static boolean resumed = false;

	public static void onResume(Context context, String appKey) {
		resumed = true;
	}

	public static void onPause(Context context, String appKey) {
		resumed = false;
	}
}
