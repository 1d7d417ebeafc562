/*
 * Runs the app once and prints instead of asserting. The server is started and its address set as
 * aegis.server.url before the activity is built. After the splash print, the looper is advanced
 * three seconds, the renderer is driven by hand, the looper is idled again and the view tree
 * printed. Finally the operator index is polled.
 */
package com.tencent.dbdj.baidu.duoku;

import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Starts the app under Robolectric, its host here: mvn -q test -Dtest=AegisStart
 * It plays the host's part (the activity's life cycle, the main looper, the GL thread that
 * Robolectric never starts) and prints what the screen holds, then the operator index fetched
 * from the server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp")
public class AegisStart {

	@Test
	public void start() throws Exception {
		// The server answers with the DIANXIN index, so that is the value printed at the end.
		OperatorServer server = new OperatorServer(Aegis.CONNECTION_OPERATOR.DIANXIN);
		System.setProperty("aegis.server.url", server.url());
		ActivityController<Aegis> controller = Robolectric.buildActivity(Aegis.class).setup();
		Aegis aegis = controller.get();
		System.out.println("splash:");
		print(aegis.getWindow().getDecorView(), "  ");

		// Moves the main looper's clock on by three seconds, running every task that falls due by
		// then.
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);

		// Robolectric never gives a GLSurfaceView a surface: play the GL thread here.
		GLSurfaceView.Renderer r = Engine.renderer(aegis.GetGameView());
		r.onSurfaceCreated(null, null);
		// 1280x720 matches the w1280dp-h720dp qualifiers that the class is run with.
		r.onSurfaceChanged(null, 1280, 720);
		for (int i = 0; i < 3; i++) {
			r.onDrawFrame(null);
		}
		// Runs any main-looper work the drawn frames left behind before the tree is printed again.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("game:");
		print(aegis.getWindow().getDecorView(), "  ");

		// The index is fetched on a thread of its own: wait a few seconds at most.
		for (int i = 0; i < 50 && Aegis.s_operatorIndex.isEmpty(); i++) {
			// At most 50 waits of 100 ms, about five seconds, stopping as soon as s_operatorIndex
			// is no longer empty; if it is still empty, the empty value is printed.
			Thread.sleep(100);
		}
		System.out.println("operator index: " + Aegis.s_operatorIndex);
		server.stop();
	}

	/**
	 * Walks the tree depth-first, indenting each child two more spaces and marking any view that
	 * is INVISIBLE or GONE as hidden.
	 */
	private static void print(View view, String indent) {
		System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight()
				+ (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
