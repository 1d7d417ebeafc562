/*
 * Runs UI and platform work on the looper it is built with, for requests posted from other
 * threads. Each message carries a Bundle whose MSG_TYPE picks a case. Text-box and QQ pay cases go
 * to ViewManager.viewmanager_instance, and third-party cases go to PlatformHandle.getInstance().
 * The constructor stores itself in the static mainhandler_instance, which is where senders find
 * it.
 */
package com.tencent.dbdj.baidu.duoku;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class MainHandler extends Handler 
{
	/**
	 * Holds whichever instance was constructed last.
	 */
	public static MainHandler mainhandler_instance = null;

	public MainHandler(Looper main_looper)
	{
		super(main_looper);
		mainhandler_instance = this;
	}

	@Override
	public void handleMessage (Message msg)
	{
		// The action comes from the bundle, not from msg.what. A bundle without MSG_TYPE reads as
		// 0, which matches no case, so the message is ignored.
		Bundle bundle = msg.getData();
		//处理子线程视图任务
		switch(bundle.getInt(MESSAGE_STRUCT.MSG_TYPE))
		{	
			//显示文本输入框
			case MESSAGE_TYPE.SET_EDITTEXT_VISIBLE:
			{
				// Missing int keys read as 0, and a missing MSG_CURTEXT reads as null.
				int iTextBoxType = bundle.getInt(MESSAGE_STRUCT.MSG_TEXTBOX_TYPE);
				int iMaxLength = bundle.getInt(MESSAGE_STRUCT.MSG_INPUTMAXLENGTH);
				int iPosX = bundle.getInt(MESSAGE_STRUCT.MSG_POSX);
				int iPosY = bundle.getInt(MESSAGE_STRUCT.MSG_POSY);
				int iWidth = bundle.getInt(MESSAGE_STRUCT.MSG_WIDTH);
				int iHeight = bundle.getInt(MESSAGE_STRUCT.MSG_HEIGHT);
				int iFormUid = bundle.getInt(MESSAGE_STRUCT.MSG_FORMUID);
				int iControlUid = bundle.getInt(MESSAGE_STRUCT.MSG_CONTROLUID);
				String oldString = bundle.getString(MESSAGE_STRUCT.MSG_CURTEXT);
				ViewManager.viewmanager_instance.SetTextEditVisible(iTextBoxType, iMaxLength, iPosX, iPosY, iWidth, iHeight, iFormUid, iControlUid, oldString);
			}
			break;
			//文本输入框置为不可见
			case MESSAGE_TYPE.SET_EDITTEXT_INVISIBLE:
			{
				ViewManager.viewmanager_instance.SetTextEditInVisible();
			}
			break;
			//QQ支付
			case 1001:
			{
				// The QQ pay request uses plain keys uid, vkey, zoneid and pfid rather than
				// MESSAGE_STRUCT names.
				String openid = bundle.getString("uid");
				String openKey = bundle.getString("vkey");
				String zoneid = bundle.getString("zoneid");
				String pf = bundle.getString("pfid");
				ViewManager.viewmanager_instance.QQPay(openid, openKey, zoneid, pf);
			}
			break;

			case MESSAGE_TYPE.THIRD_PARTY_OPEN_LOGIN_PAGE:
			{
				PlatformHandle.getInstance().OpenLoginPage();
			}
			break;

			case MESSAGE_TYPE.THIRD_PARTY_OPEN_CHARGE_PAGE:
			{
				//登录服ID
				int serverID = bundle.getInt(MESSAGE_STRUCT.MSG_LOGIN_SERVER_ID);
				//角色名称
				String rolename = bundle.getString(MESSAGE_STRUCT.MSG_ROLE_NAME);
				//充值金额
				int charge_num = bundle.getInt(MESSAGE_STRUCT.MSG_CHARGE_NUM);
				//充值钻石数
				int diamond = bundle.getInt(MESSAGE_STRUCT.MSG_DIAMOND);
				// The four values are passed through unchanged.
				PlatformHandle.getInstance().OpenChargePage(serverID, rolename, charge_num, diamond);
			}
			break;


			case MESSAGE_TYPE.THIRD_PARTY_SHOW_FLOAT_BUTTON:
			{
				PlatformHandle.getInstance().showFloatButton();
			}
			break;

			case MESSAGE_TYPE.THIRD_PARTY_HIDE_FLOAT_BUTTON:
			{
				PlatformHandle.getInstance().hideFloatButton();
			}
			break;
			case MESSAGE_TYPE.THIRD_PARTY_LOGOUT:
			{
				PlatformHandle.getInstance().doLogout();
			}
			break;
			case MESSAGE_TYPE.THIRD_PARTY_ENTER_GAME:
			{
				PlatformHandle.getInstance().reallyEnterGame();
			}
			break;
			case MESSAGE_TYPE.THIRD_PARTY_CHANGE_ACCOUNT:
			{
				PlatformHandle.getInstance().changeAccount();
			}
			break;
			case MESSAGE_TYPE.THIRD_PARTY_DESTORY_GAME:
			{
				PlatformHandle.getInstance().DestoryGame();
			}
			break;
		}
	}
} // end main handle class
