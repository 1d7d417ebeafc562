package com.tencent.dbdj.baidu.duoku;

/**
 * Action codes that AegisView passes to GameTouchEvent.
 */
interface CTouchEvents {
	  public static int TOUCH_DOWN = 0;
	  public static int TOUCH_UP = 1;
	  public static int TOUCH_MOVE = 2;
}
