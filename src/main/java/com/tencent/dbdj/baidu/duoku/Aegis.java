/*
 * Drives the game's startup as a single activity. onCreate records the screen size, creates the
 * native library bridge and music manager, starts crash reporting, and passes the APK, local and
 * SD card paths to the library. It then reads the first-install flag, prepares the download
 * application and its handlers, and calls StartGamePlatform, which shows a splash screen and
 * builds the game view after three seconds when m_nDownloadState is FINISH. Download-service
 * messages arrive in DownloadHandlerCallBack: COMPLETE moves the state to INITGAME and starts
 * InitGameRunnable, whose progress comes back through InitGameHandlerCallBack; ENTER_GAME or init
 * completion sets FINISH and reruns StartGamePlatform. The lifecycle callbacks pause and resume
 * the game, music and platform SDK.
 */
package com.tencent.dbdj.baidu.duoku;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.feedback.eup.CrashReport;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Aegis extends Activity{
	/* 静态对象 */
	
	// activity instance
	public static Aegis	activity_instance;

	public static final String ACTIVITY_TAG = "Aegis";
	/**
	 * These three paths are filled in by InitGameDir. s_sdCardPath stays null while external
	 * storage is not mounted; downloadAction and getAvailaleSize test for that, and GetGameDirPath
	 * then falls back to s_localFilePath.
	 */
	public static String s_apkPath             = null;
	public static String s_localFilePath       = null;
  	public static String s_sdCardPath          = null;
  	
	AegisView	               m_AegisView;
    AegisLibControl            m_LibControl;
    MusicManager               m_MusicManager;
    
    /**
     * Shared buffer: displayBriefMemory and GetSysAvailMem both overwrite it on each call.
     */
    private ActivityManager.MemoryInfo memInfo                = new ActivityManager.MemoryInfo();	
    
    Context	                   context;
    AssetManager               m_AssetMgr                = null;
    /**
     * Captured once in onCreate; SetDownloadResUrl picks the resource package from m_screenHeight,
     * so the orientation at creation time decides the package.
     */
    private int               m_screenWidth               = 0; // 初始化时保存屏幕信息
    private int               m_screenHeight              = 0; //
  
    private DownloadUpdateHandle m_downloadUpdatehandler = null;
    
    private DownLoadApp          m_downloadApplication   = null;
    private DownloadHandlerCallBack      m_callBackHandler = null;
    private InitGameHandlerCallBack         m_InitGameHandlerCallBack = null;
    private InitGameRunnable m_initGameThreadObj = null;
    
    /**
     * Set by CheckIsHasInstall to true until CreateInstallInfo has written the install flag.
     */
    private boolean m_bDelOldFiles                      = false;
   
    ViewManager	       m_ViewManager;
    RelativeLayout     m_mainlayout;
    
    public static final int EXIT_APPLICATION = 1;
    
    public static final int VERSION_480_320  = 0;
    public static final int VERSION_800_480  = 1;
    public static final int VERSION_1024_960 = 2;
    
    public static final String PACKAGE_NAME_480_320  = "res_480_320_";
    public static final String PACKAGE_MD5_480_320   = "";
    public static final String PACKAGE_NAME_800_480   = "res_800_480_";
    public static final String PACKAGE_MD5_800_480    = "";
    public static final String PACKAGE_NAME_1024_960 = "res_1024_960_";
    public static final String PACKAGE_MD5_1024_960  = "";
    
    public static int   m_nVerisonID                 = 2;
    /*0: 480*320 
	      1: 800*480
	      2: 1024*960*/
    public static int   m_nVerisonType               = 0;
    /**
     * Base that SetDownloadResUrl prefixes to the chosen package file name.
     */
    public static String hostUrl                     =  "http://res.example/zip/";
    
    public static final String DOWNLOAD_ZIP_NAME     = "/ResDownLoad.zip";
    public static final String DOWNLOAD_PAK_NAME     = "/ResDownLoad.pak";
    
    private static final String GAME_RES_DIR             = "/QQDBDJ";
    private static final String OLD_GAME_RES_DIR          = "/Aegis";
    
    private static final int LIMIT_FILES_NUM       = 10;
    
    /**
     * Download state machine: DownloadHandlerCallBack moves to INITGAME on STATE_COMPLETE and to
     * FINISH on STATE_ENTER_GAME, and InitGameHandlerCallBack moves to FINISH when initialization
     * completes; onResume and onServiceDisconnect branch on it.
     */
    private static final int DOWNLOAD_STATE_NOT_FINISH                 = 1;
    private static final int DOWNLOAD_STATE_INITGAME                 = 2;
    private static final int DOWNLOAD_STATE_FINISH                 = 3;
  
    /**
     * Starts at FINISH, so the StartGamePlatform call in onCreate goes straight to the splash
     * screen.
     */
    private int m_nDownloadState = DOWNLOAD_STATE_FINISH; 
    
    /**
     * Cached by the first GetGameDirPath call that finds a base directory; m_strOldGameDirPath is
     * set in the same step.
     */
    private String m_strGameDirPath                  = null;
    private String m_strOldGameDirPath                  = null;
    
    /**
     * Guards StartGameEngine: StartGamePlatform can run more than once, and each run posts another
     * delayed start, but only the first builds the view.
     */
    private boolean m_bIsStartGameEngine            = false;
    
    /**
     * Empty until UrlGetterThread stores the server response body here from its background thread.
     */
    static String s_operatorIndex = "";

    interface CONNECTION_OPERATOR {
		int YIDONG = 0;
		int LIANTONG = 1;
		int DIANXIN = 2;
	}

	/**
	 * Each call starts a new thread; StartGameEngine calls it once, when the view is first built.
	 */
	static void Connection_GetOptimalServerUrl() {
		new UrlGetterThread().start();
	}

	private static class UrlGetterThread extends Thread {
	    /**
	     * Read from the system property aegis.server.url, with a built-in default when the
	     * property is absent.
	     */
	    static final String HTTP_SERVER_URL = System.getProperty("aegis.server.url", "http://server.example/?cmd=102");
	    
	    // 从服务器读取运营商索引
	    private static void connectHttpServer() {
	    	// The body is read only for HTTP 200 with a positive Content-Length. An unknown length
	    	// of -1 leaves s_operatorIndex unchanged. readFully blocks until exactly length bytes
	    	// arrive and throws EOFException if the stream ends early; that exception is caught
	    	// and printed here.
	    	HttpURLConnection connection = null;
	    	InputStream inStream = null;
	    	try {
	    		URL url = new URL(HTTP_SERVER_URL);
	    		connection = (HttpURLConnection) url.openConnection();
	    		connection.setRequestMethod("GET");
	    		int code = connection.getResponseCode();
	    		if(code == 200){
	    			inStream = connection.getInputStream();
	    			int length = connection.getContentLength();
	    			if(length > 0){
	    				byte[] body = new byte[length];
	    				new DataInputStream(inStream).readFully(body);
	    				if(body.length > 0)
	    					s_operatorIndex = new String(body,"UTF-8");
	    			}
	    		}
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	} finally {
	    		// Closes the stream before disconnecting; failures during cleanup are only
	    		// printed.
	    		try {
	    			if(inStream != null) inStream.close();
		    		if(connection != null) connection.disconnect();	    			
	    		} catch(Exception e) {
	    			e.printStackTrace();
	    		}
	    	}
	    }
	    
	    @Override
	    public void run() {
	    	connectHttpServer();
	    }
	}

	/* 对话框ID定义 */
	public static final int DIALOG_SD_DISABLE = 0;
	public static final int DIALOG_GAME_DIR_DISABLE = 1;
	public static final int DIALOG_DOWNLOAD_FILE_ERROR = 2;
	public static final int DIALOG_NET_ERROR = 3;
	public static final int DIALOG_DONT_FIND_ZIP = 4;
	public static final int DIALOG_UNZIP_FAIL = 5;
	public static final int DIALOG_EXIT_GAME = 6;
	public static final int DIALOG_MEM_NOT_ENOUGH = 7;
	public static final int DIALOG_INIT_GAME_FAILED = 8;

    public void SetDelOldFiles(boolean bDelOldFiles){
    	m_bDelOldFiles = bDelOldFiles;
    }
    
    public boolean IsDelOldFiles(){
    	return m_bDelOldFiles;
    }
    
	/**
	 * Needs s_sdCardPath or s_localFilePath to be set (by InitGameDir), because GetGameDirPath
	 * only fills m_strOldGameDirPath when one of them exists. The old directory is always removed;
	 * the current game directory is removed only when bDelGameDir is true.
	 */
	public void DelOldFile(boolean bDelGameDir) {
		if (m_strOldGameDirPath == null) {
			// 初始化
			GetGameDirPath();
		}
		deleteDirectory(m_strOldGameDirPath);
		if (bDelGameDir)
			deleteDirectory(GetGameDirPath());
	}  	

	// 删除整个目录
	public boolean deleteDirectory(String sDir) {
		File dirFile = new File(sDir);
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			return false;
		}
		boolean bIsTrue = true;
		File files[] = dirFile.listFiles();
		for (int i = 0; i < files.length; i++) {
			// 删除子文件
			if (files[i].isFile()) {
				bIsTrue = deleteFile(files[i].getAbsolutePath());
				if (!bIsTrue)
					break;
			}// 删除子目录
			else {
				bIsTrue = deleteDirectory(files[i].getAbsolutePath());
				if (!bIsTrue)
					break;
			}
		}
		if (!bIsTrue)
			return false;
		// 删除当前目录
		if (dirFile.delete()) {
			return true;
		} else {
			return false;
		}
	}
	// 删除文件
	@Override
	public boolean deleteFile(String sFile) {
		File file = new File(sFile);
		if (file.isFile() && file.exists()) {
			return file.delete();
		}
		return false;
	}
    
	/**
	 * Removes the downloaded archive ResDownLoad.zip from the game directory if it is there.
	 */
	public void DelZipFile() {
		String strDownLoadFile = GetGameDirPath() + DOWNLOAD_ZIP_NAME;
		File zipFile = new File(strDownLoadFile);
		if (zipFile.exists())
			zipFile.delete();
	}

	/**
	 * 创建配置文件， 表示第一次启动以及安装通过.
	 */
	public void CreateInstallInfo() {
		// 退出最后创建一个配置配置文件，表示已通过一次完整的安装程序.
		try {
			// commit writes synchronously. Any exception is swallowed, which leaves the install
			// flag unset, so the next launch still counts as a first install.
			SharedPreferences sp = getSharedPreferences("INSTALL", MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor spEditer = sp.edit();
				if (spEditer != null) {
					spEditer.putInt("INFO", 1); // 表示是否安装.
					spEditer.commit();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * A fresh install has no INFO key, so getInt returns the default 0 and old files are marked
	 * for deletion. Once CreateInstallInfo has stored 1, the flag stays false. Exceptions leave
	 * the default false.
	 */
	public void CheckIsHasInstall() {
		SetDelOldFiles(false); // 默认:第一次启动不删除.
		// 判断是否第一次安装.
		try {
			SharedPreferences sp = getSharedPreferences("INSTALL", MODE_PRIVATE);
			if (sp != null) {
				if (sp.getInt("INFO", 0) > 0) {
					// 已经安装过，不需要删除旧文件
				} else {
					SetDelOldFiles(true);
				}
			} else {
				// 未找不到配置文件，表示没有安装或安装不完全未安装.
				SetDelOldFiles(true);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// For a first, non-repeated BACK press, this shows the exit confirmation and then still
		// passes the event to super.onKeyDown. If building the dialog throws, it returns false
		// without calling super.
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				// Uses the tip text from the native library and falls back to a fixed message when
				// that returns null.
				String strLogOutTips = m_LibControl.GetAegisLogOutTips();
				if (strLogOutTips != null) {
					builder.setMessage(strLogOutTips);
				} else {
					builder.setMessage("每日连续登录，更多豪礼等你来拿！");
				}

				builder.setPositiveButton("继续游戏",
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int pos) {
						// 取消程序退出
					}
				});
				builder.setNegativeButton("退出游戏",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int pos) {
								// The activity finishes first, then the main handler is told to
								// destroy the game.
								finish();
								// 通知java程序退出
								Message msg = MainHandler.mainhandler_instance.obtainMessage();
								// The message type is carried in the bundle under
								// MESSAGE_STRUCT.MSG_TYPE rather than in msg.what.
								Bundle b = new Bundle();
								b.putInt(MESSAGE_STRUCT.MSG_TYPE, MESSAGE_TYPE.THIRD_PARTY_DESTORY_GAME);
								msg.setData(b);
								MainHandler.mainhandler_instance.sendMessage(msg);
							}
						});
				builder.setCancelable(false);
				builder.show();
			} catch (Exception e) {
				e.printStackTrace();
				return ret;
			}
		}
		ret = super.onKeyDown(keyCode, event);
		return ret;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Order matters: requestWindowFeature must come before any content is set; m_LibControl
		// must exist before InitGameDir hands it paths; the screen height must be stored before
		// StartDownloadEngine calls SetDownloadResUrl; and StartDownloadEngine must create the
		// handlers before StartGamePlatform or any callback uses them.
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Aegis.activity_instance = this;

		// 全屏
		Window window=getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		DisplayMetrics metrics = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// 保存屏幕信息： 宽、高.
		m_screenWidth = metrics.widthPixels;
		m_screenHeight = metrics.heightPixels;
		
		context = this;
		// 游戏引擎尚未启动，在StartGameEngine中设为true;
		m_bIsStartGameEngine = false;

		int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		window.setFlags(flag, flag);
		
		m_LibControl = new AegisLibControl();
		m_MusicManager = new MusicManager();	

		// 初始化崩溃上报
		CrashReport.setLogAble(true, false);
		CrashReport.initCrashReport(context);
		// getDir creates the private "tomb" directory when needed; native crash data is written
		// there.
		String tombPath = context.getDir("tomb", MODE_PRIVATE).getAbsolutePath();
		CrashReport.initNativeCrashReport(context, tombPath, true);

		// 初始化程序包路径以及sdcard路径等信息
		InitGameDir();
		
		// 检测是否已完成安装.
		CheckIsHasInstall();

		StartDownloadEngine();

        StartGamePlatform(); // 启动游戏多酷平台.
	}

    private void StartGamePlatform() {
		// Runs only in FINISH state. The Handler is bound to the calling thread's looper, so
		// StartGameEngine runs on the main thread 3000 ms after the splash layout is shown.
		// PlatformHandle is initialized right away, without waiting for the delay.
		if (m_nDownloadState == DOWNLOAD_STATE_FINISH) {
			// 添加Splash图。
			this.setContentView(R.layout.thirdparty_duoku_splashscreen);
			// 延迟3s处理
			Runnable task = new Runnable() {
				@Override
				public void run() {
					Aegis.this.StartGameEngine();
				}
			};
			Handler mHandler = new Handler();
			mHandler.postDelayed(task, 3000);
			PlatformHandle.getInstance().init(new DuoKuHandleManager());
		}
    }

    private void StartDownloadEngine() {
    	Log.i(ACTIVITY_TAG, "下载没有完成，继续下载");
    	// Requires the manifest's Application class to be DownLoadApp, or the cast throws. Both
    	// Handlers are created here on the main thread, so their messages are handled on the main
    	// looper.
    	m_downloadApplication = (DownLoadApp) getApplication();
    	m_downloadApplication.setMainActivity(this);
    	SetDownloadResUrl();
    	m_downloadUpdatehandler = new DownloadUpdateHandle();
    	m_callBackHandler = new DownloadHandlerCallBack();
    }

    // 启动初始化游戏线程
    private void StartInitGameThread() {
    	// Starts at most one init thread. The retry button in DIALOG_INIT_GAME_FAILED nulls
    	// m_initGameThreadObj first so that a new one can start. The callback handler is created
    	// once and then reused.
    	if (m_initGameThreadObj == null) {
    		m_initGameThreadObj = new InitGameRunnable();
    		if (m_InitGameHandlerCallBack == null)
    			m_InitGameHandlerCallBack = new InitGameHandlerCallBack();
    		m_initGameThreadObj.SetHandler(m_InitGameHandlerCallBack);
    		new Thread(m_initGameThreadObj).start();
    	}
    }

    // 根据屏幕高度选择资源包下载地址
    public void SetDownloadResUrl() {
    	// Chooses the package by pixel height: 400 selects the 480x320 package, 600 the 800x480
    	// package, and 720 or more the 1024x960 package. Below 320, no URL is set and
    	// m_nVerisonType keeps its earlier value.
    	if (m_downloadApplication != null) {
    		if (m_screenHeight >= 320 && m_screenHeight < 480) {
    			m_nVerisonType = VERSION_480_320;
    			m_downloadApplication.setUrl(hostUrl + "res_480_320_8.zip");
    		} else if (m_screenHeight >= 480 && m_screenHeight < 640) {
    			m_nVerisonType = VERSION_800_480;
    			m_downloadApplication.setUrl(hostUrl + "res_800_480_8.zip");
    		} else if (m_screenHeight >= 640) {
    			m_nVerisonType = VERSION_1024_960;
    			m_downloadApplication.setUrl(hostUrl + "res_1024_960_8.zip");
    		}
    	}
    }

    /* 创建游戏视图并启动游戏引擎 */
    public void StartGameEngine() {
    	// Replaces the splash layout with a RelativeLayout that holds the full-screen AegisView;
    	// ViewManager receives the same layout to add further views. Memory is logged before and
    	// after the view is built.
    	if (!m_bIsStartGameEngine) {
    		Log.i(ACTIVITY_TAG, "游戏开始时:");
    		displayBriefMemory();
    		m_AegisView = new AegisView(this);
    		m_mainlayout = new RelativeLayout(this);
    		setContentView(m_mainlayout);
    		m_AegisView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    		m_mainlayout.addView(m_AegisView);
    		m_ViewManager = new ViewManager(this, m_mainlayout);
    		Log.i(ACTIVITY_TAG, "加载完view后");
    		displayBriefMemory();
    		Connection_GetOptimalServerUrl();
    		m_bIsStartGameEngine = true;
    	}
    }

    // 打印当前内存信息
    public void displayBriefMemory() {
    	// Shifting right by 10 converts bytes to KB: 2,097,152 bytes is logged as 2048k.
    	ActivityManager mActivityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
    	mActivityManager.getMemoryInfo(memInfo);
    	Log.i(ACTIVITY_TAG, "剩余内存:" + (memInfo.availMem >> 10) + "k");
    	Log.i(ACTIVITY_TAG, "是否处于低内存运行：" + memInfo.lowMemory);
    	Log.i(ACTIVITY_TAG, "剩余内存低于" + (memInfo.threshold >> 10) + "k时就看成低内存运行");
    }

    // 系统可用内存(KB)
    public int GetSysAvailMem() {
    	// Returns KB truncated to int, which fits until available memory reaches about 2 TB.
    	ActivityManager mActivityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
    	mActivityManager.getMemoryInfo(memInfo);
    	return (int) (memInfo.availMem >> 10);
    }

    public AssetManager GetAssetManager() {
    	// Fetched lazily on the first call and cached.
    	if (m_AssetMgr == null) {
    		m_AssetMgr = getResources().getAssets();
    	}
    	return m_AssetMgr;
    }

    public void CloseAssetManager() {
    	// Closes the cached instance; the field keeps its reference.
    	if (m_AssetMgr != null) {
    		m_AssetMgr.close();
    	}
    }

    public AegisView GetGameView() {
    	return m_AegisView;
    }

    public ViewManager GetViewManager() {
    	return m_ViewManager;
    }

    public int GetDirectoryFilesNum(String sDir) {
    	// Counts files and subdirectories directly inside sDir; returns 0 when sDir is missing or
    	// is not a directory.
    	File dir = new File(sDir);
    	if (dir.exists() && dir.isDirectory())
    		return dir.listFiles().length;
    	return 0;
    }

    // sd卡是否可用，可用时保存sd卡路径
    public boolean GetSdCardPath() {
    	// s_sdCardPath is only ever set here, never cleared, so a card removed later keeps the old
    	// path.
    	boolean bMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    	if (bMounted) {
    		s_sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    	}
    	return bMounted;
    }

    // sd卡剩余空间(字节)
    public long getAvailaleSize() {
    	// Without an SD path, this shows DIALOG_SD_DISABLE and returns 0. The int block count is
    	// widened to long by the multiplication: 1000 blocks of 4096 bytes give 4,096,000.
    	if (s_sdCardPath == null) {
    		showDialog(DIALOG_SD_DISABLE);
    		return 0;
    	}
    	StatFs stat = new StatFs(s_sdCardPath);
    	long blockSize = stat.getBlockSize();
    	return stat.getAvailableBlocks() * blockSize;
    }

    public void renameCofigFileToFinish() {
    	// Renames unzip.ini to finish.ini in the game directory through AegisUtils.
    	AegisUtils.renameFileTo(GetGameDirPath() + "/unzip.ini", GetGameDirPath() + "/finish.ini");
    }
    
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Reports an error only while a download is unfinished; in other states it does nothing.
	 */
	public void onServiceDisconnect(){
		//下载暂停
		if(m_nDownloadState == DOWNLOAD_STATE_NOT_FINISH) showDialog(DIALOG_DOWNLOAD_FILE_ERROR);
	}
	
	@Override
	protected void onPause() {

        super.onPause();

		boolean flag = false;
		// Asks for the single top task; only when its top activity belongs to another package is
		// the game paused and the app marked as in the background. Platform pause and music pause
		// run on every onPause.
		ActivityManager mActivityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);
		if(!rti.isEmpty())
		{
			String top = rti.get(0).topActivity.getPackageName();
			if(!top.equals(this.getPackageName())){
				flag = true;
			}
		}
		if(flag)
		{
			if( m_LibControl != null ) m_LibControl.GamePause();

			GetAegisApplication().setAppFront(false);
		}
		
		/* 执行停止游戏前准备逻辑 */
        PlatformHandle.getInstance().onPause();
  		
        /* 暂停音乐和音效 */
        if (m_LibControl != null) {
        	m_LibControl.PauseMusic();
            m_LibControl.DisableMusicEffect();
        }
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// During init, this restarts the init thread if there is none and shows its progress.
		// Otherwise the game resumes only when onPause had marked the app as in the background, so
		// a pause within the same package does not resume it twice.
		if(m_nDownloadState == DOWNLOAD_STATE_INITGAME){
			StartInitGameThread();
			if(m_initGameThreadObj != null)
				showInitGameUI(m_initGameThreadObj);
		} else
		{
			/* 判断是否真正从后台转入前台 */
			if(!GetAegisApplication().isAppFront())                  
			{  		
				if( m_LibControl != null )  m_LibControl.GameResume();
			}		
	
			GetAegisApplication().setAppFront(true);
			/* 唤醒游戏平台SDK */
			PlatformHandle.getInstance().onResume();
	
			/* 恢复音乐和音效 */
			if (m_LibControl != null ) {
				m_LibControl.ResumeMusic();
	            m_LibControl.EnableMusicEffect();
	        }
		}
	}  	

	/**
	 * 显示游戏下载相关的UI
	 */
	public void showDownloadUI(DownloadHandler downloadHandler) {
		// 初始化下载界面UI
		setContentView(R.layout.download_view);
		// 刷新下载界面UI
		updateDownloadUI(downloadHandler);
	}
    
	/****
	 * 初始化游戏界面
	 */
	public void showInitGameUI(InitGameRunnable handler){
		// download_view has to be set first, because the update step looks up its progress bar and
		// text views.
		setContentView(R.layout.download_view);
		updateInitGameUI(handler);
	}
	
	/**
	 * totalNum must be non-zero for the integer percentage: 3 of 8 files gives 300/8 = 37%.
	 */
	public void updateDelProcessUI(int totalNum, int curNum){
		// 更新进度条
		ProgressBar pb = (ProgressBar) findViewById(R.id.pb_download);
		if (pb != null) {
			pb.setMax(totalNum);
			pb.setProgress(curNum);
		}
		// 百分比显示(根据当前数据和总数据算出百分比)
		int percent = 100*curNum/totalNum;
		String percentStr = percent + "%";
		// 获取进度文本
		TextView tx = (TextView) findViewById(R.id.tx_dwonload);
		// 设置文本
		if (tx != null) {
			tx.setText(percentStr);
		}
	}
	
	/**
	 * With no handler, this shows 0 of 100. The float division gives 5 of 12 files as 41%; 0 of 0
	 * yields NaN, which the cast turns into 0.
	 */
	public void updateInitGameUI(InitGameRunnable handler) {
		TextView tx = (TextView) findViewById(R.id.textView1);
		int totalNum,curNum;
		if(handler != null){
		    totalNum = handler.GetTotalFileNum();
		    curNum   = handler.GetCurFileNum();
		}
		else
		{
			totalNum = 100;
			curNum   = 0;
		}
		// 更新进度条
		ProgressBar pb = (ProgressBar) findViewById(R.id.pb_download);
		pb.setMax(totalNum);
		pb.setProgress(curNum);
		// 百分比显示(根据当前数据和总数据算出百分比)
		int percent = (int)((float)curNum/totalNum*100f);
		String percentStr = percent + "%";
		// 获取进度文本
		TextView tx_perc = (TextView) findViewById(R.id.tx_dwonload);
		// 设置文本
		if (tx_perc != null) {
			tx_perc.setText(percentStr);
		}
		
		String txt = "正在初始化游戏环境，请不要退出游戏。";
		if (tx != null) {
			tx.setText(txt);
		}

	}
	
	/**
	 * 刷新下载界面UI
	 * @param downloadHandler
	 */
	public void updateDownloadUI(DownloadHandler downloadHandler) {
		// Lengths are cast to int. Megabytes use integer division, so 52,428,800 bytes shows as
		// 50. A total under 1 MB gives totalValue 0, and the initializing message replaces the
		// progress text.
		int totalNum = (int) downloadHandler.getTotalLength();
		int curNum = (int) downloadHandler.getCurrentLength();
		// 更新进度条
		ProgressBar pb = (ProgressBar) findViewById(R.id.pb_download);
		pb.setMax(totalNum);
		pb.setProgress(curNum);
		// 百分比显示
		int percent = downloadHandler.getPercent();
		String percentStr = percent + "%";
		// 获取进度文本
		TextView tx = (TextView) findViewById(R.id.tx_dwonload);
		// 设置文本
		tx.setText(percentStr);
		
		TextView tv_last = (TextView) findViewById(R.id.textView1);

		int curValue = curNum/1024/1024;
		int totalValue = totalNum/1024/1024;
		
		String strTail = "稍等，马上就好。我们正在配置最适合您手机的游戏资源，请您理解。战国的精彩程度将超乎您的想象，绝不会让您失望的。正在更新游戏资源，建议您在wifi环境下进行下载。下载进度"+curValue+"/"+totalValue+" M";
		if (totalValue == 0) {
			strTail = "正在初始化游戏环境，请不要退出游戏。";
		}
		
		if (tv_last != null) {
			tv_last.setText(strTail);
		}
	}
	
	@Override
	protected void onDestroy() {

		// The platform cleanup runs before the activity tears down. Killing the process afterwards
		// discards all static fields and native library state, so the next launch starts in a
		// fresh process.
		PlatformHandle.getInstance().clean();
		super.onDestroy();
		// 程序退出
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	//初始化游戏SD卡目录
	private void InitGameDir(){
		// The SD path is passed to the library only when storage is mounted.
		s_apkPath       = getPackageResourcePath();
		m_LibControl.GameSetApkPath(s_apkPath); 

        s_localFilePath = getFilesDir().getAbsolutePath();
		m_LibControl.GameSetLocalFilePath(s_localFilePath); 

		// 判断sdcard目录是否存在，传递目录没必要检查成功与失败！

		boolean bGetSd = GetSdCardPath();
		if ( bGetSd )
		{   
			m_LibControl.GameSetSdCardPath(s_sdCardPath); 
		}
	}
	
	/* 取得OpenGL扩展信息后通知主线程 */
	public class TryBind implements GLSurfaceView.Renderer {
		
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// onSurfaceCreated runs on the GL thread; posting the extension string through
			// m_downloadUpdatehandler moves the work to the main thread.
			String extensions = gl.glGetString(GL10.GL_EXTENSIONS);//从OpenGL实现中获取关于OpenGL的特定属性
			Message msg = new Message();
			msg.obj = extensions;
			m_downloadUpdatehandler.sendMessage(msg);
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int w, int h) {

		}

		@Override
		public void onDrawFrame(GL10 gl) {
			
		}
	}

	/**
	 * A surface view whose only renderer is TryBind.
	 */
	public class GLBindView extends GLSurfaceView {
		public GLBindView(Context context) {
			super(context);
			setRenderer(new TryBind());
		}
	}
	
	/* 主线程收到消息后绑定下载服务. */
	public class DownloadUpdateHandle extends Handler {

		/**
		 * Ignores the message content; any message triggers binding of the download service.
		 */
		@Override
		public void handleMessage(Message msg) {
			// 接受到消息，绑定下载服务。
			m_downloadApplication.bindService();
		}

	};
	
	public void downloadAction() {
		// Checks for an SD card and then the game directory, showing a blocking exit dialog if
		// either is missing. Only after both pass does it ask the bound service to send its
		// handler and show progress, which requires getService to be non-null.
		if(s_sdCardPath == null){
			// 没有存储卡
			showDialog(DIALOG_SD_DISABLE); 
			return;	
		}
		
		if(!CheckGameDirExists())
		{
			showDialog(DIALOG_GAME_DIR_DISABLE);
			return;// 游戏目录创建失败	
		}
		
		// 准备数据，开始下载引用.
		m_downloadApplication.getService().sendDownloadHandler();								
		// 显示下载状态UI
		showDownloadUI(m_downloadApplication.getService().getDownloadHandler());
	}

	public DownLoadApp GetAegisApplication() {
		// Fetches the application on each call instead of using m_downloadApplication.
		return (DownLoadApp) getApplication();
	}
	
	/**
	 * 初始化更新下载逻辑.
	 *  
	 */
	public void initDownload(){
		// Registers m_callBackHandler so that service progress reaches this activity. With no
		// download handler, showMainUI runs and leads back into downloadAction.
		DownloadService service = m_downloadApplication.getService();
		service.setHandler(m_callBackHandler);
		DownloadHandler downLoadhandler = service.getDownloadHandler();
		
		// 必须要先将那个通知取消，否则度会出先问题
		m_downloadApplication.getNotiryManager().cancelDownloadNotify();
		if(downLoadhandler==null)
		{
			// 当handler为空时，直接显示主界面。
			showMainUI();
		}else
			showDownloadUI(downLoadhandler);
		Log.e("Download()------------","initDownload");
	}

	/* 下载线程句柄 */
	private class DownloadHandlerCallBack extends Handler {
		/**
		 * msg.obj must be a DownloadHandler. The STATE_COMPLETE and STATE_ENTER_GAME cases drive
		 * the state machine; the others only refresh the UI or show dialogs. Messages that arrive
		 * while finishing are dropped.
		 */
		@Override
		public void handleMessage(Message msg) {
			// 退出时不能显示.
			if (isFinishing())
				return;

			DownloadHandler handler = (DownloadHandler) msg.obj;
			// Any other state is ignored.
			switch (handler.getState()) {

			case DownloadHandler.STATE_DEFAULT:
				updateDownloadUI(handler);
				break;
			case DownloadHandler.STATE_ERROR: // 文件下载失败.
			{
				showDialog(DIALOG_DOWNLOAD_FILE_ERROR);
				break;
			}
			case DownloadHandler.STATE_MEM_NOT_ENOUGH: // 空间不足
			{
				showDialog(DIALOG_MEM_NOT_ENOUGH);
				break;
			}
			case DownloadHandler.STATE_DEL_PROESS: // 删除旧文件进度.
			{
				updateDelProcessUI(handler.totalFilesNum, handler.curFilesNum);
				break;
			}
			case DownloadHandler.STATE_COMPLETE: // 开始初始化游戏.
				m_nDownloadState = DOWNLOAD_STATE_INITGAME;
				StartInitGameThread();
				break;
			case DownloadHandler.STATE_ENTER_GAME: // 启动游戏平台.
			{
				m_nDownloadState = DOWNLOAD_STATE_FINISH;
				StartGamePlatform();
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Unlike the download callback, this dispatches on msg.what. It reads m_initGameThreadObj, so
	 * messages that arrive after completion has nulled the field are ignored.
	 */
	private class InitGameHandlerCallBack extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// 退出时不能显示.
			if (isFinishing())
			{
				return;
			}
			InitGameRunnable obj = m_initGameThreadObj;

			if(obj == null)
				return;
			
			// STATE_DEFAULT and STATE_GET_INFO both refresh progress.
			switch (msg.what) {

			case InitGameRunnable.STATE_DEFAULT: // 显示进度
			{
				updateInitGameUI(obj);
				break;
			}
			case InitGameRunnable.STATE_COMPLETE:{
				// The install flag is written before the platform starts, so a later launch skips
				// old-file deletion.
				m_nDownloadState = DOWNLOAD_STATE_FINISH;
				m_initGameThreadObj = null;
				// 初始化游戏完成以后创建游戏安装信息
				CreateInstallInfo();

				StartGamePlatform();
				break;
			}
			case InitGameRunnable.STATE_ERROR: // 初始化失败
			{
				showDialog(DIALOG_INIT_GAME_FAILED);
				break;
			}
			case InitGameRunnable.STATE_GET_INFO: {
				updateInitGameUI(obj);
				break;
			}
			default:
				break;
			}
		}		
	}

    public void showMainUI(){
    	// Sets the main layout before the update check.
    	this.setContentView(R.layout.main);
    	//检测更新
    	downloadAction();
    }
     
     /**
      * 创建各类提示对话框
      */
     @Override
     protected Dialog onCreateDialog(int id) {
    	 // Activity calls onCreateDialog only the first time an id is shown and caches the result,
    	 // so the DIALOG_EXIT_GAME tip text is fixed at first display. None of the dialogs can be
    	 // cancelled; dismissal is only through their buttons.
    	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	 switch(id)
    	 {
    	 case DIALOG_SD_DISABLE:
    		 builder.setMessage("没有检测到存储卡，或存储卡无法使用，请检查后重新启动游戏。");
    		 builder.setPositiveButton("退出游戏",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
	                finish();
				}
			});
    		 builder.setCancelable(false);
    		 break;
    	 case DIALOG_GAME_DIR_DISABLE:
    		 builder .setMessage("初始化游戏目录失败，请检查存储卡是否可以正确使用。");
    		 builder  .setPositiveButton("退出游戏",new DialogInterface.OnClickListener() { 			 
    			 @Override
    			 public void onClick(DialogInterface dialog, int which){
                    finish();
    			 }
    		 });
    		 builder.setCancelable(false);
    		 break;
    	 case DIALOG_DOWNLOAD_FILE_ERROR:
    	 	 builder.setMessage("网络异常，下载文件失败！");
    		 builder.setPositiveButton("重试",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//重试下载
				downloadAction();
			}
		});
    		 builder.setNegativeButton("退出游戏",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
			                	finish();
				}
			});
    		 builder.setCancelable(false);
    		 break;
    	 case DIALOG_NET_ERROR:
     	 	 builder.setMessage("网络连接错误，请检查网络设置！");
    		 builder.setPositiveButton("退出游戏",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                finish();
			}
		});
    		 builder.setCancelable(false);
    		 break;
    	 case DIALOG_EXIT_GAME:
            String strLogOutTips = m_LibControl.GetAegisLogOutTips();

            Log.i(ACTIVITY_TAG, "老子要退出游戏了");

            if (strLogOutTips != null) {
                builder.setMessage(m_LibControl.GetAegisLogOutTips());
                Log.i(ACTIVITY_TAG, "老子要退出游戏了----有提示");
            } else {
                builder.setMessage("每日连续登录，更多豪礼等你来拿！");
            }
    		 builder.setPositiveButton("继续游戏",new DialogInterface.OnClickListener() {
   			  @Override
   			  public void onClick(DialogInterface dialog, int which) {
   			  }
   			  });
    		 builder.setNegativeButton("退出游戏",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
                    finish();
				}
			});
    		 builder.setCancelable(false);
    		 break;
    	 case DIALOG_MEM_NOT_ENOUGH:
    		 builder.setMessage("SD卡剩余空间不足90M，请清理后重新再试。");
    		 builder.setPositiveButton("退出游戏",new DialogInterface.OnClickListener() {
    			 @Override
    			 public void onClick(DialogInterface dialog, int which) {
	                 finish();
    			 }
    		 });
    		 builder.setCancelable(false);
    		 break;
    case DIALOG_INIT_GAME_FAILED:
    	builder.setMessage("初始化游戏失败，请检查SD 卡是否可以正常使用。");
		 builder.setPositiveButton("重试一次",new DialogInterface.OnClickListener() {
		 @Override
		 public void onClick(DialogInterface dialog, int which) {
			m_initGameThreadObj = null; // 置空以便重新启动初始化线程
			StartInitGameThread();
	        if(m_initGameThreadObj != null)
	    		showInitGameUI(m_initGameThreadObj);
		 }
	});
		 builder.setNegativeButton("退出游戏",new DialogInterface.OnClickListener() {
		 @Override
		 public void onClick(DialogInterface dialog, int which) {
	                finish();
		 }
	});
		 builder.setCancelable(false);
		 break;
    		 
    	 default:
    		 break;
    	 }
    	 
    	 return builder.create();
     }
     
 	/**
 	 * 检查游戏目录是否存在，不存在则创建
 	 */
 	public boolean CheckGameDirExists() {
		// mkdir creates only the last path component, so the parent has to exist already.
		File gamedir = new File(GetGameDirPath());
		if(gamedir.exists())
			return true;
		else
			return gamedir.mkdir();
	}
 	
 	public	String GetGameDirPath()
	{
	// Prefers the SD card over the app files directory and appends GAME_RES_DIR. The mkdir result
	// is ignored, and the path is cached either way. With neither base path set, it returns null
	// and retries on the next call.
	if(m_strGameDirPath==null){
		String strdir = null;
		if (s_sdCardPath != null) {
			strdir = s_sdCardPath;
		} else if (s_localFilePath != null) {
			strdir = s_localFilePath;
		}
		if (strdir != null) {
			File file = new File(strdir + GAME_RES_DIR);
			if (file.exists() == false) {
				file.mkdir();
			}

			m_strGameDirPath = file.getPath();//获取路径
			m_strOldGameDirPath = strdir+OLD_GAME_RES_DIR;
		}
	}
	return m_strGameDirPath;
	}
 	
 	/**
 	 * Returns the application context rather than the activity.
 	 */
 	public Context GetAegisApplicationContext() {
 		return getApplicationContext();
 	}
}
