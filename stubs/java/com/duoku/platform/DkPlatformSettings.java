package com.duoku.platform;

/**
 * Stand-in for the DuoKu platform SDK's settings: it holds what the game sets.
 */
public class DkPlatformSettings {

	public static final int SCREEN_ORIENTATION_LANDSCAPE = 0;

	public enum GameCategory { ONLINE_Game }

	public GameCategory category;
	public String appid;
	public String appkey;
	public String versionName;
	public int orient = -1;

	public void setGameCategory(GameCategory category) {
		this.category = category;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public void setAppkey(String appkey) {
		this.appkey = appkey;
	}

	public void setmVersionName(String versionName) {
		this.versionName = versionName;
	}

	public void setOrient(int orient) {
		this.orient = orient;
	}
}
