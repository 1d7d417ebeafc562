/*
 * Robolectric tests that drive the game activity the way the engine and the user would. Each test
 * launches Aegis with a mounted SD card. Most then call startGame, which swaps the bridge for a
 * recording Engine and replays the GL surface change. Assertions read the ordered list of bridge
 * calls, the views under the content root, the dialog Robolectric showed last, and static fields
 * Aegis fills during launch. A local operator server is started once for the class, and its URL is
 * set as a system property before any activity is built.
 */
package com.tencent.dbdj.baidu.duoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.duoku.game.DKGameSDK;
import com.duoku.platform.DkPlatform;
import com.duoku.platform.DkPlatformSettings;
import com.tencent.feedback.eup.CrashReport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AegisTest {

	/**
	 * Shared by every test in the class; started before the first launch and stopped after the
	 * last test.
	 */
	private static OperatorServer server;

	private ActivityController<Aegis> controller;
	private Aegis aegis;
	private Engine engine;
	/**
	 * Bridge calls made while the game started, kept apart so that engine.calls holds only what
	 * the test itself caused.
	 */
	private List<String> started;

	@BeforeClass
	public static void operatorServer() throws Exception {
		server = new OperatorServer(Aegis.CONNECTION_OPERATOR.DIANXIN);
		System.setProperty("aegis.server.url", server.url());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void launch() {
		controller = Engine.launch();
		aegis = controller.get();
	}

	/** Lets the splash give way to the game and plays the GL thread's first surface change. */
	private GLSurfaceView.Renderer startGame() throws Exception {
		// Three seconds on the main looper lets the splash hand over to the game view; the launch
		// test pins that switch at exactly 3000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		// Constructing the recorder runs the AegisLibControl constructor, so after this both
		// aegis.m_LibControl and AegisLibControl.lib_instance point at it.
		engine = Engine.attach(aegis);
		GLSurfaceView.Renderer renderer = Engine.renderer(aegis.GetGameView());
		// A portrait size is passed on purpose: the engine is expected to receive it long side
		// first, as 1280 by 720.
		renderer.onSurfaceChanged(null, 720, 1280);
		started = new ArrayList<>(engine.calls);
		engine.calls.clear();
		return renderer;
	}

	@Test
	public void launchShowsSplashThenGameAndFetchesOperatorIndex() throws Exception {
		int flags = aegis.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue(CrashReport.initialized);
		assertEquals(aegis.getDir("tomb", Context.MODE_PRIVATE).getAbsolutePath(), CrashReport.tombPath);
		assertEquals(aegis.getPackageResourcePath(), Aegis.s_apkPath);
		assertEquals(aegis.getFilesDir().getAbsolutePath(), Aegis.s_localFilePath);
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), Aegis.s_sdCardPath);
		assertTrue(aegis.IsDelOldFiles());
		DkPlatformSettings settings = DkPlatform.settings;
		assertEquals("YOUR_APP_ID", settings.appid);
		assertEquals("YOUR_APP_KEY", settings.appkey);
		assertEquals("1.0.14", settings.versionName);
		assertEquals(DkPlatformSettings.SCREEN_ORIENTATION_LANDSCAPE, settings.orient);
		assertEquals(DkPlatformSettings.GameCategory.ONLINE_Game, settings.category);

		assertFalse(Engine.content(aegis) instanceof RelativeLayout);
		// The splash is still up at 2900 ms and the game layout appears only 100 ms later, which
		// places the switch at 3000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(2900, TimeUnit.MILLISECONDS);
		assertFalse(Engine.content(aegis) instanceof RelativeLayout);
		shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		RelativeLayout game = (RelativeLayout) Engine.content(aegis);
		// Child 0 is the GL view and child 1 the text editor; the text-box tests read the editor
		// by this index.
		assertSame(aegis.GetGameView(), game.getChildAt(0));
		assertTrue(game.getChildAt(1) instanceof CTextEdit);
		assertSame(ViewManager.viewmanager_instance, aegis.GetViewManager());
		// The stand-in answers only a GET with cmd=102.
		Engine.await(() -> "2".equals(Aegis.s_operatorIndex));
	}

	@Test
	public void gameLoopStartsOnceWithLongSideFirstAndClampsFrameTime() throws Exception {
		GLSurfaceView.Renderer renderer = startGame();
		// A second surface change must not start the game again, so no further calls appear.
		renderer.onSurfaceChanged(null, 1280, 720);
		assertEquals(Collections.singletonList("GameStart 1280 720 0"), started);
		assertTrue(engine.calls.isEmpty());
		assertSame(Looper.getMainLooper(), MainHandler.mainhandler_instance.getLooper());

		// The first frame and the frame after five idle seconds both report 1000, while the
		// back-to-back second frame reports 40. So elapsed time reaching the engine is held
		// between 40 and 1000 ms.
		renderer.onDrawFrame(null);
		renderer.onDrawFrame(null);
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		renderer.onDrawFrame(null);
		assertEquals(Arrays.asList("GameRun 1000", "GameRun 40", "GameRun 1000"), engine.calls);
	}

	@Test
	public void touchesReachTheEngine() throws Exception {
		startGame();
		View view = aegis.GetGameView();
		// Action codes pass through unchanged with the raw coordinates: ACTION_DOWN is 0,
		// ACTION_MOVE 2 and ACTION_UP 1.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 11, 21, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 12, 22, 0));
		assertEquals(Arrays.asList("GameTouchEvent 0 10 20", "GameTouchEvent 2 11 21", "GameTouchEvent 1 12 22"), engine.calls);
	}

	/**
	 * Builds the bundle the engine sends to show a text box: position 5,6, size 100 by 30, form id
	 * 7 and control id 8, plus the given type, length limit and current text.
	 */
	private static Bundle textBox(int type, int max, String text) {
		Bundle b = new Bundle();
		b.putInt(MESSAGE_STRUCT.MSG_TEXTBOX_TYPE, type);
		b.putInt(MESSAGE_STRUCT.MSG_INPUTMAXLENGTH, max);
		b.putInt(MESSAGE_STRUCT.MSG_POSX, 5);
		b.putInt(MESSAGE_STRUCT.MSG_POSY, 6);
		b.putInt(MESSAGE_STRUCT.MSG_WIDTH, 100);
		b.putInt(MESSAGE_STRUCT.MSG_HEIGHT, 30);
		b.putInt(MESSAGE_STRUCT.MSG_FORMUID, 7);
		b.putInt(MESSAGE_STRUCT.MSG_CONTROLUID, 8);
		b.putString(MESSAGE_STRUCT.MSG_CURTEXT, text);
		return b;
	}

	@Test
	public void textBoxShowsForTheEngineAndHides() throws Exception {
		startGame();
		CTextEdit edit = (CTextEdit) ((RelativeLayout) Engine.content(aegis)).getChildAt(1);
		// Password type, limit 4, text "ab". The box must come up visible and placed by its
		// margins, with the soft keyboard open and the engine told of the change.
		Engine.send(MESSAGE_TYPE.SET_EDITTEXT_VISIBLE, textBox(TEXT_BOX_TYPE.TEXT_BOX_PASSWORD, 4, "ab"));
		assertEquals(View.VISIBLE, edit.getVisibility());
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, edit.getInputType());
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) edit.getLayoutParams();
		assertEquals(Arrays.asList(5, 6, 100, 30), Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
		assertEquals(Arrays.asList(7, 8), Arrays.asList(edit.m_formUID, edit.m_controlUID));
		assertTrue(shadowOf((InputMethodManager) aegis.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
		assertTrue(engine.calls.contains("GameTextEditorChanged"));

		int changes = engine.calls.size();
		// Six characters against a limit of four leave "abcd", and the edit causes exactly one
		// more bridge call.
		edit.setText("abcdef");
		assertEquals("abcd", aegis.GetViewManager().GetTextEditContent());
		assertEquals(changes + 1, engine.calls.size());

		// Hiding also shrinks the width to 0, not only the visibility.
		Engine.send(MESSAGE_TYPE.SET_EDITTEXT_INVISIBLE, new Bundle());
		assertEquals(View.INVISIBLE, edit.getVisibility());
		assertEquals(0, edit.getLayoutParams().width);
		// The visible flag is only stored by the setter and applied by ExcuteTextEditVisible, so
		// both calls are needed, in this order.
		aegis.GetViewManager().SetTextEditVisibleFlag(true);
		aegis.GetViewManager().ExcuteTextEditVisible();
		assertEquals(View.VISIBLE, edit.getVisibility());
		aegis.GetViewManager().SetTextEditVisibleFlag(false);
		aegis.GetViewManager().ExcuteTextEditVisible();
		assertEquals(View.INVISIBLE, edit.getVisibility());
	}

	@Test
	public void textBoxInputTypesAndLengthLimit() throws Exception {
		startGame();
		CTextEdit edit = (CTextEdit) ((RelativeLayout) Engine.content(aegis)).getChildAt(1);
		// A limit of -1 sets no cap, so all ten digits stay.
		Engine.send(MESSAGE_TYPE.SET_EDITTEXT_VISIBLE, textBox(TEXT_BOX_TYPE.TEXT_BOX_NUMBER, -1, ""));
		assertEquals(InputType.TYPE_CLASS_NUMBER, edit.getInputType());
		edit.setText("1234567890");
		assertEquals("1234567890", edit.getText().toString());
		Engine.send(MESSAGE_TYPE.SET_EDITTEXT_VISIBLE, textBox(TEXT_BOX_TYPE.TEXT_BOX_ALL, 3, "1234567890"));
		assertEquals(InputType.TYPE_CLASS_TEXT, edit.getInputType());
		int changes = engine.calls.size();
		// Type 9 is none of the types used above and ends up as plain text. The text equals what
		// the box already holds, so nothing new reaches the engine.
		Engine.send(MESSAGE_TYPE.SET_EDITTEXT_VISIBLE, textBox(9, 3, "1234567890"));
		assertEquals(InputType.TYPE_CLASS_TEXT, edit.getInputType());
		assertEquals("unchanged text reaches the engine no more", changes, engine.calls.size());
		// The cap of 3 from the last message now applies, so "abcdef" is cut to "abc".
		edit.setText("abcdef");
		assertEquals("abc", edit.getText().toString());
	}

	@Test
	public void backShowsExitDialogWithTheEngineTipOrTheDefault() throws Exception {
		startGame();
		List<Integer> sent = new ArrayList<>();
		// Records every message type this handler receives, then runs MainHandler's own handling;
		// the exit path is expected to post exactly one type here.
		new MainHandler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				sent.add(msg.getData().getInt(MESSAGE_STRUCT.MSG_TYPE));
				super.handleMessage(msg);
			}
		};
		aegis.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The engine's tip is still null, so the dialog shows its built-in default message.
		assertEquals("每日连续登录，更多豪礼等你来拿！", shadowOf(dialog).getMessage().toString());
		// The positive button keeps the game running.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(aegis.isFinishing());

		// Repeat count 1 marks an auto-repeated press from a held key, which must not open another
		// dialog.
		aegis.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1));
		assertSame("a held key shows no second dialog", dialog, ShadowAlertDialog.getLatestAlertDialog());

		engine.tip = "连续登录七天送礼包";
		aegis.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("连续登录七天送礼包", shadowOf(dialog).getMessage().toString());
		// The negative button quits. Once the looper runs, the activity is finishing and the only
		// message sent is THIRD_PARTY_DESTORY_GAME.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(aegis.isFinishing());
		assertEquals(Collections.singletonList(MESSAGE_TYPE.THIRD_PARTY_DESTORY_GAME), sent);
	}

	@Test
	public void exitDialogsFromTheEngine() throws Exception {
		startGame();
		engine.tip = "明日再来";
		// Showing DIALOG_EXIT_GAME directly also takes its message from the bridge's tip.
		aegis.showDialog(Aegis.DIALOG_EXIT_GAME);
		assertEquals("明日再来", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		aegis.GetViewManager().callExitDialog();
		AlertDialog exit = (AlertDialog) aegis.GetViewManager().m_exitDialog;
		assertTrue(exit.isShowing());
		assertEquals("退出游戏", shadowOf(exit).getTitle().toString());
		// Focus is cleared first, so the check below shows that the negative button of the
		// engine's exit dialog gives focus back to the game view.
		aegis.GetGameView().setFocusable(false);
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(aegis.GetGameView().isFocusable());
	}

	/**
	 * Makes the given package the top activity of the only running task, which decides how Aegis
	 * pauses in the test below.
	 */
	private void topTask(String packageName) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, "Top");
		ActivityManager am = (ActivityManager) aegis.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
	}

	@Test
	public void enginePausesOnlyWhenAnotherAppIsOnTop() throws Exception {
		startGame();
		// With Aegis itself on top, a pause only silences music and effects; the engine is not
		// paused.
		topTask(aegis.getPackageName());
		controller.pause();
		assertFalse(DKGameSDK.resumed);
		controller.resume();
		assertTrue(DKGameSDK.resumed);
		assertEquals(Arrays.asList("PauseMusic", "DisableMusicEffect", "ResumeMusic", "EnableMusicEffect"), engine.calls);

		engine.calls.clear();
		// With another app on top, the engine is paused and resumed as well, each call ahead of
		// the music calls.
		topTask("com.example.other");
		controller.pause();
		controller.resume();
		assertEquals(Arrays.asList("GamePause", "PauseMusic", "DisableMusicEffect",
				"GameResume", "ResumeMusic", "EnableMusicEffect"), engine.calls);
	}

	@Test
	public void dialogsShowTheirMessages() {
		int[] ids = {Aegis.DIALOG_SD_DISABLE, Aegis.DIALOG_GAME_DIR_DISABLE, Aegis.DIALOG_DOWNLOAD_FILE_ERROR,
				Aegis.DIALOG_NET_ERROR, Aegis.DIALOG_MEM_NOT_ENOUGH, Aegis.DIALOG_INIT_GAME_FAILED};
		String[] messages = {"没有检测到存储卡，或存储卡无法使用，请检查后重新启动游戏。", "初始化游戏目录失败，请检查存储卡是否可以正确使用。",
				"网络异常，下载文件失败！", "网络连接错误，请检查网络设置！", "SD卡剩余空间不足90M，请清理后重新再试。",
				"初始化游戏失败，请检查SD 卡是否可以正常使用。"};
		// Every dialog must be non-cancellable. The negative button of the last one shown finishes
		// the activity.
		for (int i = 0; i < ids.length; i++) {
			aegis.showDialog(ids[i]);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(messages[i], shadowOf(dialog).getMessage().toString());
			assertFalse(shadowOf(dialog).isCancelable());
		}
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(aegis.isFinishing());
	}

	@Test
	public void gameDirPrefersSdCardOverFilesDir() {
		String sd = Environment.getExternalStorageDirectory().getAbsolutePath();
		assertEquals(sd + "/QQDBDJ", aegis.GetGameDirPath());
		assertTrue(new java.io.File(sd, "QQDBDJ").isDirectory());

		// The SD path is static and would carry over into the new activity, so it is cleared and
		// the card marked removed first. The game folder then falls back to the app's files
		// directory.
		Aegis.s_sdCardPath = null;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Aegis noCard = Robolectric.buildActivity(Aegis.class).setup().get();
		assertNotSame(aegis, noCard);
		assertEquals(noCard.getFilesDir().getAbsolutePath() + "/QQDBDJ", noCard.GetGameDirPath());
	}
}
