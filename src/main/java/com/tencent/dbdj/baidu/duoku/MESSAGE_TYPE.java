/*
 * Integer codes stored under MESSAGE_STRUCT.MSG_TYPE that MainHandler switches on. Codes 10 and 11
 * show and hide the text-entry box, and 1002 to 1010 route third-party platform actions to
 * PlatformHandle. These values must stay clear of the literal 1001, which MainHandler handles as a
 * QQ pay request.
 */
package com.tencent.dbdj.baidu.duoku;

interface MESSAGE_TYPE
{
	public final static int SET_EDITTEXT_VISIBLE = 10;
	public final static int SET_EDITTEXT_INVISIBLE = 11;
	public final static int SET_EDITTEXT_VISIBLE_FLAG = 12;
	public final static int SET_EDITTEXT_VISIBLE_EXCUTE = 13;
	
	public final static int THIRD_PARTY_OPEN_LOGIN_PAGE = 1002;
	public final static int THIRD_PARTY_OPEN_CHARGE_PAGE = 1003;
	public final static int THIRD_PARTY_SHOW_FLOAT_BUTTON = 1005;
	public final static int THIRD_PARTY_HIDE_FLOAT_BUTTON = 1006;
	//登出
	public final static int THIRD_PARTY_LOGOUT = 1007;
	//进入游戏
	public final static int THIRD_PARTY_ENTER_GAME= 1008;
	//换账号
	public final static int THIRD_PARTY_CHANGE_ACCOUNT = 1009;
	//销毁游戏
	public final static int THIRD_PARTY_DESTORY_GAME = 1010;

}
