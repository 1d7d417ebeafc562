/*
 * Hosts the game's OpenGL surface. The renderer starts the native game once on the first surface
 * size, then drives it each frame with a clamped elapsed time and paces frames to about 40 ms,
 * while touch events go straight to the game through AegisLibControl.lib_instance. Rendering
 * callbacks run on GLSurfaceView's render thread, whereas dispatchTouchEvent runs on the UI
 * thread.
 */
package com.tencent.dbdj.baidu.duoku;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class AegisView extends GLSurfaceView {
	AegisView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	AegisView(Context context) {
		super(context);
		setRenderer(new AegisRenderer());
	}
	

	private class AegisRenderer implements Renderer {
	    /**
	     * Clamped milliseconds since the previous frame, passed to GameRun.
	     */
	    private long m_frameDT;
	    /**
	     * Start time of the previous frame; it is 0 before the first frame, so the first delta is
	     * clamped to 1000.
	     */
	    private long m_frameDTTimer;
	    private long m_timeWhenFrameStart;
	    /**
	     * Target frame length in milliseconds, about 25 frames per second.
	     */
	    public static final int timeInOneFPS = 40;
	    private boolean s_GameStarted = false;

	    public AegisRenderer()
	    {
	    }

	    /**
	     * Example: a previous start of 5000 and a current one of 5030 give 30; a clock step back
	     * gives 0, and a 3000 ms stall is capped at 1000, which bounds how far the game advances
	     * in one frame.
	     */
	    private void SetFrameDT(long l){
	        m_timeWhenFrameStart = l;
	        m_frameDT = m_timeWhenFrameStart - m_frameDTTimer;
	        if (m_frameDT<0)
	        	m_frameDT = 0;
	        if (m_frameDT>1000)
	        	m_frameDT = 1000;
	        
	        m_frameDTTimer = m_timeWhenFrameStart;
	    }

		@Override
		public void onDrawFrame(GL10 gl) {
			long currentTime = SystemClock.elapsedRealtime();
			SetFrameDT(currentTime);
		    AegisLibControl.lib_instance.GameRun(m_frameDT);
		    long timeForRender= SystemClock.elapsedRealtime() - currentTime;
		    // If GameRun took 15 ms the thread sleeps 25 ms to fill the 40 ms slot; when a frame
		    // overruns, it still sleeps 1 ms.
		    if (timeForRender<timeInOneFPS)
		    	SystemClock.sleep(timeInOneFPS - timeForRender<timeInOneFPS?timeInOneFPS - timeForRender:timeInOneFPS);
		    else
		    	SystemClock.sleep(1);
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			// Only the first surface size starts the game; later size changes are not forwarded.
			if( s_GameStarted == false ) {
	    	    // Swaps so height holds the larger side: 1280x720 becomes GameStart(1280, 720, 0).
	    	    if(width >= height)
	    	    {
	    	        int k = width;
	    	        width = height;
	    	        height = k;
	    	    }
	    	    AegisLibControl.lib_instance.GameStart(height,width,0);//height 在前，width 在后
	    	    s_GameStarted = true;
				Looper looper = Looper.getMainLooper();
				new MainHandler(looper);//在主线程的 Looper 上创建 Handler
			}
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {

		}
	}
	
	/**
	 * Coordinates are truncated to int, and actions other than down, up and move, such as cancel
	 * or a second pointer, are ignored.
	 */
	@Override
	 public boolean dispatchTouchEvent(MotionEvent event){
		int index = 0;
		int x = (int) event.getX(index);
		int y = (int) event.getY(index);
		// Only the first pointer is read, and the event is always consumed.
		switch(event.getAction() & MotionEvent.ACTION_MASK){
		case MotionEvent.ACTION_DOWN:
			AegisLibControl.lib_instance.GameTouchEvent(CTouchEvents.TOUCH_DOWN, x, y);
			break;
		case MotionEvent.ACTION_UP:
			AegisLibControl.lib_instance.GameTouchEvent(CTouchEvents.TOUCH_UP, x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			AegisLibControl.lib_instance.GameTouchEvent(CTouchEvents.TOUCH_MOVE, x, y);
			break;
		}
		return true;
	    }
}
