/*
 * Clears and then recreates the game directory on a worker thread. Progress is reported to an
 * optional Handler by sending the current state constant as an empty message. run reports
 * STATE_GET_INFO while deleting. It reports STATE_ERROR when there is no SD card path, when the
 * directory can't be recreated, or when anything throws. It reports STATE_COMPLETE after clearing
 * the activity's old-files flag. Progress is exposed as GetCurFileNum out of GetTotalFileNum, set
 * to 0 of 100 at the start and 100 of 100 at each phase end.
 */
package com.tencent.dbdj.baidu.duoku;

import android.os.Handler;
import android.util.Log;

import java.io.File;

public class InitGameRunnable implements Runnable {
	
	public final static int STATE_DEFAULT = 0;
	public final static int STATE_ERROR = 1;
	public final static int STATE_COMPLETE = 2;
	public final static int STATE_GET_INFO = 3;

	/**
	 * When no handler is set, state changes are only stored in m_curState and never sent.
	 */
	private Handler m_handler = null; 

	
	private int m_nTotalFileNum = 0;
	private int m_nCurDelFileNum = 0;
	
	private int m_curState = STATE_DEFAULT;
	
	public int GetCurFileNum()
	{
		return m_nCurDelFileNum;
	}
	
	public int GetTotalFileNum()
	{
		return m_nTotalFileNum;
	}
	
	public int GetState()
	{
		return m_curState;
	}
	
	public void SetHandler(Handler handler)
	{
		m_handler = handler;
	}
	
	private void OnComplete()
	{
		m_curState = STATE_COMPLETE;
		if(m_handler != null){
			// The message's what is the state constant itself, for example 2 for complete.
			m_handler.sendEmptyMessage(m_curState);
		}
	}
	
	private void OnDefault()
	{
		m_curState = STATE_DEFAULT;
		if(m_handler != null){
			m_handler.sendEmptyMessage(m_curState);
		}
	}
	
	private void OnError()
	{
		Log.e("call", "SDCARD CREATE OnError :");
		m_curState = STATE_ERROR;
		if(m_handler != null){
			m_handler.sendEmptyMessage(m_curState);
		}
	}
	
	private void OnGetInfo()
	{
		m_curState = STATE_GET_INFO;
		if(m_handler != null){
			m_handler.sendEmptyMessage(m_curState);
		}
	}
	
	public boolean deleteFile(String scrFile)
	{
		boolean bSuccess = false;
		
		File diyfile = new File(scrFile);
        if (diyfile.isFile() && diyfile.exists())
        {
           	bSuccess = diyfile.delete();
        }

		return bSuccess;
	}
	
	/**
	 * Deletes recursively and stops at the first entry that fails. The directory itself is removed
	 * only when every child went first, and a missing path or a non-directory returns false.
	 */
	private boolean deleteDirectory(String dir)
	{
		File diyDir = new File(dir);
		if(!diyDir.exists() || !diyDir.isDirectory())   
		{
			return false;
		}
		
		boolean bSuccess = true;
		File [] files = diyDir.listFiles();
		m_nCurDelFileNum = 0;
		m_nTotalFileNum = 100;
		
		OnGetInfo();
		for(int i = 0; i < files.length; ++ i){
			// For 5 entries, this reports 0/5 through 4/5. Nested directories reset the counters
			// in their own call, so the reported progress jumps around.
			m_nCurDelFileNum = i;
			m_nTotalFileNum = files.length;
			OnGetInfo();
			if(files[i].isFile()){
				bSuccess = deleteFile(files[i].getAbsolutePath());
				 if(!bSuccess)    
			     {    
			        break;    
			     } 
			}	
			else
			{
				bSuccess = deleteDirectory(files[i].getAbsolutePath());
				 if(!bSuccess)    
			     {    
			        break;    
			     } 
			}
		}
		
		// The counters are set to 100/100 even if the loop stopped early.
		m_nTotalFileNum = 100;
		m_nCurDelFileNum = m_nTotalFileNum;
		OnGetInfo();
		if(bSuccess && diyDir.delete()) 
		     {    
		         return true;  
		     } 
		else 
		     {    
		         return false;  
		     } 
	}
	
	
	@Override
	public void run()
	{
		try {

			m_nTotalFileNum = 100;
			m_nCurDelFileNum = 0;
			OnGetInfo();
			
			if(Aegis.s_sdCardPath == null)
			{
				OnError();
			}
			else
			{
				String gamePath = Aegis.activity_instance.GetGameDirPath();
				if(gamePath != null)
				{
					// The result isn't checked: the next step recreates the directory only if it
					// no longer exists, so a partial delete leaves the old directory in place.
					deleteDirectory(gamePath);
					
					File dirFile = new File(gamePath);
					if(!dirFile.exists())
					{
						// mkdir creates only the last path element; if it fails, the error is
						// reported and the old-files flag and completion are both skipped.
						if(!dirFile.mkdir())
						{
							OnError();
							return;
						}
					}
					
					m_nTotalFileNum = 100;
					m_nCurDelFileNum = 100;
					OnGetInfo();
				}
				
				// Also reached when GetGameDirPath returns null, so no directory work happens in
				// that case.
				Aegis.activity_instance.SetDelOldFiles(false);
				OnComplete();
			}
			
		} catch (Exception e) {
			OnError();
		}
	}
}
