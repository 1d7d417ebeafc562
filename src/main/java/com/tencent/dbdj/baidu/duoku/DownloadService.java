/*
 * Bound service that owns the current DownloadHandler, starts an HttpConnector for it and forwards
 * its state changes to a UI Handler as Messages whose obj is the handler. For its whole life it
 * listens for connectivity broadcasts: connectionChange classifies the network as WIFI, GPRS or
 * GONE, then either restarts a download paused by a network change or tells the handler that the
 * network changed. Errors, low memory, completion and entering the game drop the handler
 * reference, so the next sendDownloadHandler builds a new handler, which reloads its progress from
 * disk.
 */
package com.tencent.dbdj.baidu.duoku;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

///////////////////////////////////////////////////////////////////////////
//
//    文件：DownloadService.java
//    功能：百度SDK自身更新代码，插件SDK更新处理类。
//
///////////////////////////////////////////////////////////////////////////
public class DownloadService extends Service {

  //监听网络状态改变类
  private ConnectionChangeReceiver changeReceiver = null;
  /**
   * Taken from getApplication in onCreate; the cast requires the application class to be
   * DownLoadApp.
   */
  private DownLoadApp app = null;
  /**
   * Last classified network, passed to each new DownloadHandler.
   */
  private int net_state = DownloadHandler.NET_STATE_GPRS;
  /**
   * Messages are sent only when this has been set through setHandler.
   */
  private Handler handler = null;
  private DownloadHandler downloadHandler = null;

    public class ServiceBinder extends Binder {
  	
    	public DownloadService getService(){
    		return DownloadService.this;
    	}
	}
    
    private ServiceBinder binder = new ServiceBinder();
    
    
    /**
     * 连接状态改变的时候回调方法
     */
    public synchronized void connectionChange() {
  	
    	ConnectivityManager con= (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE); 
    	
    	if (con == null) 
    	{
    		// With no connectivity manager the network is treated as wifi.
    		net_state=DownloadHandler.NET_STATE_WIFI;
    	}
    	else
    	{
    		// A device without a radio of one type, such as a wifi-only tablet, has no NetworkInfo for it.
    		NetworkInfo wifiInfo = con.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    		NetworkInfo gprsInfo = con.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    		NetworkInfo.State wifi = wifiInfo == null ? null : wifiInfo.getState(); 
    		NetworkInfo.State gprs = gprsInfo == null ? null : gprsInfo.getState(); 
    		// Wifi wins when both networks report connected.
    		if(NetworkInfo.State.CONNECTED == wifi) {
    			net_state=DownloadHandler.NET_STATE_WIFI;
    		}
    		else if(NetworkInfo.State.CONNECTED == gprs) {
    			net_state=DownloadHandler.NET_STATE_GPRS;
    		}
    		else
    		{
    			net_state=DownloadHandler.NET_STATE_GONE;
    		}
    	}
    	
    	
    	if(downloadHandler != null)
    	{

    		// A download paused by a network change resumes once any network is back, on a new handler
    		// that re-reads its config and archive from disk; a connector still blocked in a read on
    		// the old one sees its state unchanged and writes nothing more.
    		if(downloadHandler.getState() == DownloadHandler.STATE_NET_CHANGE && net_state != DownloadHandler.NET_STATE_GONE) 
        	{
    			downloadHandler = null;
    			sendDownloadHandler();
        	}
    		else if(downloadHandler.getNetState() != net_state)
    		{
    			// Only a real change in network type is passed on, and the handler pauses only
    			// from its default state.
    			downloadHandler.onConnectorChange(net_state);
    		}
    	}

    }
    
    
    /**
     * DownloadHandler 回调接口
     * @param handler
     */
    public void downloadHandlerCallBack(DownloadHandler handler) {
    	
    	
    	switch(handler.getState())
    	{
    	case  DownloadHandler.STATE_ERROR:
    	case  DownloadHandler.STATE_MEM_NOT_ENOUGH:
    		// Dropping the reference makes the next sendDownloadHandler start over from what is on
    		// disk.
    		downloadHandler = null;
    		break;
    	case  DownloadHandler.STATE_NET_CHANGE:
    		// A network pause sends no message; connectionChange resumes it later.
    		return;
    	case  DownloadHandler.STATE_COMPLETE:
    	case  DownloadHandler.STATE_ENTER_GAME:
    		downloadHandler = null;
    		break;
    	default:
    		break;
    	}

    	if(this.handler != null) 
    	{
    		 // The message carries only the handler in obj, with no what code, so the receiver
    		 // must read the state from the handler.
    		 Message msg =new Message();
     		 msg.obj = handler;
    		 this.handler.sendMessage(msg);
    	}

    }
    
    public DownloadHandler getDownloadHandler()
    {
    	return downloadHandler;
    }
    
    @Override
	public IBinder onBind(Intent intent) {
		Log.e("DownloadService", "onBind");
		return binder;
	}
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	app = (DownLoadApp) getApplication();
    	
    	//DownloadService只要在活着，就一直监听网络状态变化。
    	changeReceiver = new ConnectionChangeReceiver();
		changeReceiver.setDownloadService(this);
    	IntentFilter filter = new IntentFilter();
    	filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    	// Registered for the service's lifetime and unregistered in onDestroy.
    	this.registerReceiver(changeReceiver, filter);
    	
    	Log.e("DownloadService", "onCreate");
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	if(downloadHandler != null)
    	{
    		// Marks the transfer as failed so the receive loop ends and flushes its buffer; the
    		// callback then posts a message and clears the reference.
    		downloadHandler.onErrorConnector();
    		downloadHandler=null;
    	}
    	unregisterReceiver(changeReceiver);
    	
    	Log.e("DownloadService", "onDestroy");
    }
    
    /**
     * 添加监听
     */
    public void sendDownloadHandler() {
  	
    	if(downloadHandler==null)
    	{
    	  // A new handler takes its URL and target folder from the application at this moment, and
    	  // its saved progress from that folder.
    	  downloadHandler = new DownloadHandler(net_state, app.getUrl(), app.getGameDirPath());
          downloadHandler.setService(this);
    	}
      
    	HttpConnector connector = new HttpConnector(downloadHandler);
    	connector.start();
    }
    
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

}
