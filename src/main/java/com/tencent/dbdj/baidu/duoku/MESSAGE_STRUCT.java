/*
 * Bundle key names shared by the code that posts messages and by MainHandler. MSG_TYPE picks the
 * action. The size, position, length, type, form, control and text keys describe the text box to
 * show. The server, role, amount and diamond keys carry the charge-page arguments.
 */
package com.tencent.dbdj.baidu.duoku;

interface MESSAGE_STRUCT
{
	public final static String MSG_TYPE = "msg_type";
	/*扩展部分*/
	public final static String MSG_WIDTH = "msg_width";
	public final static String MSG_HEIGHT = "msg_height";
	public final static String MSG_POSX = "msg_posX";
	public final static String MSG_POSY = "msg_posY";
	public final static String MSG_INPUTMAXLENGTH = "msg_maxlength";
	public final static String MSG_TEXTBOX_TYPE = "msg_textboxtype";
	public final static String MSG_FORMUID = "msg_formuid";
	public final static String MSG_CONTROLUID = "msg_controluid";
	public final static String MSG_CURTEXT = "msg_curtext";
	
	
	//登录服ID
	public final static String MSG_LOGIN_SERVER_ID = "msg_login_serverid";
	//角色名称
	public final static String MSG_ROLE_NAME = "msg_role_name";
	//充值金额
	public final static String MSG_CHARGE_NUM = "msg_charge_num";
	//充值钻石数
	public final static String MSG_DIAMOND = "msg_diamond";
	public final static String MSG_VISIBLE_FLAG = "msg_visible_flag";

}
