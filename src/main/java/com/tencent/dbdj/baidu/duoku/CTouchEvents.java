package com.tencent.dbdj.baidu.duoku;

/**
 * Action codes for GameTouchEvent; AegisView passes the same literal values.
 */
interface CTouchEvents {
	  public static int TOUCH_DOWN = 0;
	  public static int TOUCH_UP = 1;
	  public static int TOUCH_MOVE = 2;
}
