/*
 * A recording subclass of the bridge for tests, plus static helpers. The helpers launch Aegis,
 * reach its GL renderer and content view, post engine messages and wait on other threads.
 * Constructing one runs the AegisLibControl constructor, so it also becomes lib_instance; attach
 * then sets it into the activity as well. Each overridden call appends one space-separated line to
 * calls, while the two getters return tip and uid without recording.
 */
package com.tencent.dbdj.baidu.duoku;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** Test side of the engine: records what reaches the native bridge and sends what the engine sends. */
class Engine extends AegisLibControl {

	/**
	 * Entries follow the order in which the activity called the bridge; tests clear the list to
	 * start a fresh record.
	 */
	final List<String> calls = new ArrayList<>();
	/**
	 * Null by default, so the exit dialog falls back to its built-in text.
	 */
	String tip = null;
	String uid = "";

	/** Launches Aegis with an SD card in place. */
	static ActivityController<Aegis> launch() {
		// Mounted before building, so Aegis takes the SD card path at launch.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return Robolectric.buildActivity(Aegis.class).setup();
	}

	/** Puts a recorder in place of the bridge that Aegis made. */
	static Engine attach(Aegis aegis) {
		Engine engine = new Engine();
		aegis.m_LibControl = engine;
		return engine;
	}

	static GLSurfaceView.Renderer renderer(GLSurfaceView view) throws Exception {
		// GLSurfaceView keeps its renderer in this private field with no public getter, so
		// reflection reads it.
		Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
		field.setAccessible(true);
		return (GLSurfaceView.Renderer) field.get(view);
	}

	static View content(Aegis aegis) {
		return ((ViewGroup) aegis.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Sends a message to MainHandler the way the engine does. */
	static void send(int type, Bundle data) {
		Message msg = MainHandler.mainhandler_instance.obtainMessage();
		// Writes the type into the caller's bundle, then idles the main looper so the message has
		// been handled when this returns.
		data.putInt(MESSAGE_STRUCT.MSG_TYPE, type);
		msg.setData(data);
		MainHandler.mainhandler_instance.sendMessage(msg);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for work on other threads. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 rounds of 20 ms, about 10 s. Each round runs the main looper, since results
		// from worker threads arrive as posted messages.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(condition.getAsBoolean());
	}

	private void record(Object... parts) {
		StringBuilder sb = new StringBuilder();
		for (Object part : parts) {
			// Adds no space before the first part, e.g. ("GameRun", 40) gives "GameRun 40".
			sb.append(sb.length() == 0 ? "" : " ").append(part);
		}
		calls.add(sb.toString());
	}

	@Override public void GameStart(int width, int height, int flag) { record("GameStart", width, height, flag); }
	@Override public void GameRun(long dt) { record("GameRun", dt); }
	@Override public void GameTouchEvent(int action, int x, int y) { record("GameTouchEvent", action, x, y); }
	@Override public void GameTextEditorChanged() { record("GameTextEditorChanged"); }
	@Override public void GamePause() { record("GamePause"); }
	@Override public void GameResume() { record("GameResume"); }
	@Override public void PauseMusic() { record("PauseMusic"); }
	@Override public void ResumeMusic() { record("ResumeMusic"); }
	@Override public void DisableMusicEffect() { record("DisableMusicEffect"); }
	@Override public void EnableMusicEffect() { record("EnableMusicEffect"); }
	@Override public String GetAegisLogOutTips() { return tip; }
	@Override public void LoginSuccess(int id, String session, String token, String name) { record("LoginSuccess", id, session, token, name); }
	@Override public void StartLogin() { record("StartLogin"); }
	@Override public void ExitGameToStart() { record("ExitGameToStart"); }
	@Override public String GetThirdPlatformUID() { return uid; }
}
