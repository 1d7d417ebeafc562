/*
 * Runs an HTTP GET download on its own thread, driven by an HttpHandler. The handler supplies the
 * URL, headers and state and receives every callback. Each pass connects, reports the total size
 * from Content-Range or Content-Length, checks free space, and hands the open stream to the
 * handler. After each pass that doesn't stop early, onComplete runs, and the loop repeats only
 * while the handler's state is still DownloadHandler.STATE_DEFAULT.
 */
package com.tencent.dbdj.baidu.duoku;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.Header;

public class HttpConnector implements Runnable{

	/**
	 * Must be non-null, since run dereferences it on every pass.
	 */
	private HttpHandler message = null;

	public HttpConnector(HttpHandler handler)
	{
		message = handler;
	}
	
	/**
	 * Returns true only when the path names an existing regular file and the delete succeeds; a
	 * directory or a missing path gives false.
	 */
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
	
	@Override
	public void run() {
		HttpURLConnection conn = null;
        InputStream inStream = null;
        boolean bLoop = true;
        while (bLoop)
        {	
			try {
		        // 根据URL地址，创建URL对象
				URL url = new URL(message.getUrl());
		        // 根据URL对象打开链接
		        conn = (HttpURLConnection) url.openConnection();
		        conn.setRequestMethod("GET");//请求方式为get
		        conn.setConnectTimeout(15 * 1000);
		        // A null header array means no extra request properties are set.
		        Header headers[] = message.getHeaders();
		        if(headers != null)
		        {
		        	for(int i = 0; i < headers.length; i ++)
		        	{
		        		conn.setRequestProperty(headers[i].getName(), headers[i].getValue());
		        	} 		        	
		        }

		        conn.connect();
		        int httpResult = conn.getResponseCode();
		        // 访问成功
		        if(httpResult == HttpURLConnection.HTTP_OK || httpResult == HttpURLConnection.HTTP_PARTIAL ){
		        	
                    long allIndex = 0;
                    String range = conn.getHeaderField("Content-Range");
                    
                    //处理内存
                    long availableMemSize = Aegis.activity_instance.getAvailaleSize();
                    
                    if(range != null)
                    {
                    	// Takes the total after the slash: "bytes 100-199/1000" gives 1000.
                    	allIndex = Long.parseLong(range.substring(range.indexOf("/") + 1, range.length()));
                    	message.onRange(allIndex);
                    }
                    else
                    {
                    	// getContentLength returns -1 when the server gives no length, so the
                    	// space check below then never trips.
                    	allIndex = conn.getContentLength();
                    	message.onInitDownLoadContent(allIndex);
                    }

                    // 剩余空间不足时结束下载
                    if(availableMemSize < allIndex * 3){
                    	message.onMemOutEnough();
	                    return;
                    }	
                    //处理文件
		        	inStream = conn.getInputStream();
		        	// The handler can refuse the stream by returning false; the finally block
		        	// still closes it.
		        	if(message.onReceive()) 
		        	{
		        		message.receive(inStream);
		        	}
		        }
		        else
		        {
		        	message.onErrorConnector();
		        }
		        
	         } catch (Exception e) {
	             // Any exception, including a malformed Content-Range, is reported here, and the
	             // pass then continues to onComplete.
	             message.onErrorConnector();
	             e.printStackTrace();
	         }finally {
	        	 if(inStream != null) {
		             try {
						inStream.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}	
		             inStream = null;
	             }
	        	 
	             if (conn != null) {
	                 conn.disconnect();
	                 conn = null;
	             } 			 
	         }

		    	// If the handler leaves its state at STATE_DEFAULT, the whole request is repeated
		    	// immediately.
		    	message.onComplete(); 	
		    	if(message.getState() != DownloadHandler.STATE_DEFAULT)
		    	{
		    		bLoop = false;
		    	}  
        }	
      
	}

	public void start(){
		// Each call starts another thread on this same instance.
		new Thread(this).start();
	}

}
