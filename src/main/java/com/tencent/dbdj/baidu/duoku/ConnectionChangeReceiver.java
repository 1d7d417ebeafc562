/*
 * Forwards each broadcast it receives to the DownloadService given through setDownloadService, and
 * ignores broadcasts until one is set.
 */
package com.tencent.dbdj.baidu.duoku;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectionChangeReceiver  extends BroadcastReceiver {

	private static final String TAG = ConnectionChangeReceiver.class.getSimpleName();
	private DownloadService service = null;   //连接状态发生改变时，通知此 DownloadService
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent is not inspected, so every broadcast this receiver gets triggers
		// connectionChange.
		if(service!=null)
			service.connectionChange();
		
		return;
	}
	
	public void setDownloadService(DownloadService downloadService)
	{
		service = downloadService;
	}
	
	
}
