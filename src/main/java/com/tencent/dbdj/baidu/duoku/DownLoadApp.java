/*
 * Shared application state for the resource updater: the package info and version name are read
 * once in onCreate, callers set the update URL and a custom version number, and the foreground
 * flag and main activity reference are kept here. bindService binds DownloadService with
 * BIND_AUTO_CREATE, and the service object only becomes available later, in onServiceConnected,
 * which stores it and then calls the activity's initDownload. setMainActivity must therefore run
 * before the connection completes, because that callback uses the activity without a null check. A
 * disconnect clears the service reference and tells the activity.
 */
package com.tencent.dbdj.baidu.duoku;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.util.Log;

///////////////////////////////////////////////////////////////////////////
//
//    文件：DownLoadApp.java
//    功能：百度SDK自身更新代码，插件SDK更新处理类。
//
///////////////////////////////////////////////////////////////////////////
public class DownLoadApp extends Application {

	/**
	 * Null until onServiceConnected runs and again after a disconnect, so callers of getService
	 * must expect null.
	 */
	private DownloadService service = null;  // 下载服务类，共处理下载与升级模块
    private DownloadServiceConnection serviceConnection = null;
	private NotiryManager notiryManager = null;   // 在状态栏中显示通知条处理
	/**
	 * Receives initDownload on connect and onServiceDisconnect on disconnect.
	 */
	private Aegis mainActicity = null;    // 储存主Activity引用
	
	/**
	 * DownloadService reads this through getUrl as the download address whenever it builds a new
	 * DownloadHandler.
	 */
	private String url = null;   // 内部更新网络连接
	private int version = 0;    // 内部升级，定制的版本号
	/**
	 * Filled from the package info in onCreate; it stays empty if that lookup throws.
	 */
	private String versionName = "";  // 当前版本号 
	private PackageInfo pi = null;  //  包信息类
	
	private boolean mIsAppFront = true;  //  当前程序是否在前台
	
	private class DownloadServiceConnection implements ServiceConnection{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast holds because DownloadService.onBind returns its ServiceBinder.
			DownloadService.ServiceBinder serviceBinder = (DownloadService.ServiceBinder)binder;
			service = serviceBinder.getService();
			
			// Runs after service is assigned, so the activity can already call getService from
			// inside initDownload.
			mainActicity.initDownload();
			
			Log.e("DownLoadApp", "onServiceConnected");
		}
		
		//实现onServiceDisconnected方法，该方法将会在与service的连接意外中断时调用
		@Override
		public void onServiceDisconnected(ComponentName name) {
			
			// Unlike onServiceConnected, this path tolerates a missing activity.
			if(mainActicity!=null)
			{
			    mainActicity.onServiceDisconnect();
			}
			// From here getService returns null until a new connection arrives.
			service = null;
			
			Log.e("DownLoadApp", "onServiceDisconnected");
		}

	}
    
	@Override
    protected void attachBaseContext(Context base) {
    	super.attachBaseContext(base);
    }
	
	/*********************************************************************
	 *	功能：绑定Android服务类,绑定成功时，进行更新检测
	 *  参数：null
	 *	返回值：null
	 **********************************************************************/	
	
	public void bindService()
	{
		// Each call makes a new connection object, and unBindService only releases the latest one.
		serviceConnection = new DownloadServiceConnection();
		
		try{
			// The bind is asynchronous, so service is still null when this returns; the exception
			// is logged and otherwise ignored.
			bindService(new Intent(this, DownloadService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		Log.e("DownLoadApp", "bindService");
	}
	
	/*********************************************************************
	 *	功能：获取游戏储存路径
	 *  参数：null
	 *	返回值：String
	 **********************************************************************/
    public String getGameDirPath() {
    	// Reads from the static activity instance rather than mainActicity; DownloadService uses
    	// this folder for the archive and its side files.
    	return Aegis.activity_instance.GetGameDirPath();
    }
	
    public NotiryManager getNotiryManager() {
		return notiryManager;
	}

	public PackageInfo getPackageInfo()
    {
    	return pi;
    }
	
	public DownloadService getService() {
		return service;
	}
	
	/*********************************************************************
	 *	功能：获取内部升级连接
	 *  参数：null
	 *	返回值：String
	 **********************************************************************/
	
	public String getUrl() {
		return url;
	}

	public int getVersion() {
		return version;
	}

	public String getVersionName() {
		return versionName;
	}

	public boolean isAppFront() {
		return mIsAppFront;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		notiryManager = new NotiryManager(this);  
		
		try { 
			// Flag 0 requests only the basic package info, which is enough for versionName.
			pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pi.versionName; 			// 获取版本名
        } catch (Exception e) {

        	// On failure pi stays null, so getPackageInfo can return null.
        	Log.e("DownLoadApp", "onCreate");
        } 
	}

	public void setAppFront(boolean mIsAppFront) {
		this.mIsAppFront = mIsAppFront;
	}

	public void setMainActivity(Aegis mainActicity) {
		this.mainActicity = mainActicity;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	
	/*********************************************************************
	 *	功能：解除服务绑定
	 *  参数：null
	 *	返回值：null
	 **********************************************************************/
	
	public void unBindService()
	{
		// Skipped when bindService was never called.
		if(serviceConnection!=null)
		{
		    unbindService(serviceConnection);
		}
	}
}
