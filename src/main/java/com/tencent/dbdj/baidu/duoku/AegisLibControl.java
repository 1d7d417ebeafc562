/*
 * Declares the Java side of the native engine's calls. It also gives the engine one static way
 * back to the UI thread: posting a typed message to MainHandler's instance.
 */
package com.tencent.dbdj.baidu.duoku;

import android.os.Bundle;
import android.os.Message;

/**
 * JNI bridge to the native game engine (libaegis). The constructor publishes the instance as
 * lib_instance, which the views call into.
 */
public class AegisLibControl {

	/**
	 * Holds the most recently constructed instance. It stays null until the first construction,
	 * and each later construction replaces it.
	 */
	public static AegisLibControl lib_instance = null;

	static {
		System.loadLibrary("aegis");
	}

	AegisLibControl()
	{
		lib_instance = this;
	}

	public native void GameSetApkPath(String path);
	public native void GameSetLocalFilePath(String path);
	public native void GameSetSdCardPath(String path);
	public native void GameStart(int width, int height, int flag);
	public native void GameRun(long dt);
	public native void GameTouchEvent(int action, int x, int y);
	public native void GameTextEditorChanged();
	public native void GamePause();
	public native void GameResume();
	public native void PauseMusic();
	public native void ResumeMusic();
	public native void DisableMusicEffect();
	public native void EnableMusicEffect();
	public native String GetAegisLogOutTips();
	public native void LoginSuccess(int uid, String session, String token, String name);
	public native void StartLogin();
	public native void ExitGameToStart();
	public native String GetThirdPlatformUID();

	// 通知主线程隐藏第三方悬浮按钮
	public static void HideThirdPartyFloatButton()
	{
		// Needs MainHandler.mainhandler_instance to be set first. The receiver finds the request
		// type in the bundle under MSG_TYPE, and the bundle carries no other data.
		Message msg = MainHandler.mainhandler_instance.obtainMessage();
		Bundle b = new Bundle();
		b.putInt(MESSAGE_STRUCT.MSG_TYPE, MESSAGE_TYPE.THIRD_PARTY_HIDE_FLOAT_BUTTON);
		msg.setData(b);
		MainHandler.mainhandler_instance.sendMessage(msg);
	}
}
