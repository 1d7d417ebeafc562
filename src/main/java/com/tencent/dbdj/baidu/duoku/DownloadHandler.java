/*
 * Handles the callbacks for a resumable download of one archive into filePath. Progress is kept on
 * disk: the archive "ResDownLoad.zip" grows by appends, and "d.cofig" stores the expected total
 * length as a single long. The constructor reads both files, so a new handler resumes from the
 * bytes already saved and asks for the rest through a Range header. onReceive must run before
 * receive, because it allocates the 1,024,000-byte buffer. receive fills that buffer from the
 * stream, flushes it to disk when it is full or when the data ends, and reports each read to the
 * service. Any state other than STATE_DEFAULT stops the loop. On completion the config file is
 * renamed to "unzip.ini".
 */
package com.tencent.dbdj.baidu.duoku;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

///////////////////////////////////////////////////////////////////////////
//
//    文件：DownloadHandler.java
//    功能：网络下载处理器，下载状态回调类。包括当前资源包整体下载进度状态等。
//
///////////////////////////////////////////////////////////////////////////
public class DownloadHandler implements HttpHandler {
	
	/**
	 * 状态
	 */
	public static final int STATE_DEFAULT = 0;
	/**
	 * receive keeps looping only while the state is STATE_DEFAULT, so setting any of these values
	 * ends the transfer at the next check.
	 */
	public static final int STATE_ERROR = 1;
	public static final int STATE_NET_CHANGE = 2;
	public static final int STATE_MEM_NOT_ENOUGH= 3;
	public static final int STATE_DEL_PROESS = 4;
	public static final int STATE_COMPLETE = 5;
	public static final int STATE_ENTER_GAME = 6;
	

	/**
	 * Message
	 */
	public static final int MESSAGE_ID =0x01000000;

	/**
	 * 缓冲区大小
	 */
	public static final int BUFFER_SIZE =1024000;
	
	/**
	 * 网络连接类型
	 */
	public static final int NET_STATE_GPRS =0;
	/**
	 * These use the same values that DownloadService.connectionChange assigns.
	 */
	public static final int NET_STATE_WIFI =1;
	public static final int NET_STATE_GONE =2;
	

	/**
	 * Must be set through setService before any callback that reports, because they call it
	 * without a null check.
	 */
	private DownloadService service = null;
	
	private String url = null;
	private String filePath = null;
	
	/**
	 * 目标文件的断点位置
	 */
	private long length = 0;
	
	/**
	 * 目标文件的长度
	 */
	private long totalLenght = 0;
	
	/**
	 * 下载的状态
	 */
	private int state = STATE_DEFAULT;
	
	/**
	 * 删除操作
	 */
	public int totalFilesNum=0;
	/**
	 * Written only by onDelProcess, for listeners to read when they get the callback.
	 */
	public int curFilesNum=0;
	
	/**
	 * 缓冲区
	 */
	private byte[] buffer = null;
	/**
	 * Count of bytes in buffer not yet on disk; getDownloadSize adds it to length.
	 */
	private int b_offset = 0;
	/**
	 * Once a closing write has happened, writeBufferToDisk refuses further writes until onReceive
	 * resets this flag.
	 */
	private boolean b_writeClose = false;


	
	/**
	 * 网络状态
	 */
	private int net_state = NET_STATE_GPRS;
	
	/**
	 * 版本
	 */
	private int version = 0;
	
	/**
	 * 构造
	 * @param net_state 网络状态
	 * @param url 请求网络
	 * @param filePath 文件路径
	 */
	public DownloadHandler(int net_state, String url, String filePath) {
		this.net_state = net_state;
		this.url = url;
		this.filePath = filePath;
		// With no config file the total stays 0, which makes getHeaders send no Range and
		// onReceive report nothing to fetch.
		readConfigFile();
		// The size of the existing archive becomes the resume offset.
		getPakcageFileSize();
		
		Log.e("DownloadHandler", totalLenght+"/"+length);	
	}
	
	/**
	 * 写入磁盘
	 * @param bs
	 * @param length
	 * @return          true 成功 false 失败
	 */
	private boolean diskWrite(byte[] bs, int length) {

		FileOutputStream outputStream = null;
		String filename = filePath + "/ResDownLoad.zip";
		File file = new File(filename);
		boolean bool = true;
		
		try {
			if (file.exists()) {
				// Appending keeps the bytes from earlier sessions, which the Range offset assumes
				// are already present.
				outputStream = new FileOutputStream(file, true);
			} else {
				outputStream = new FileOutputStream(file);
			}
			outputStream.write(bs, 0, length);
			outputStream.flush();
			
			// length only counts bytes that reached the file; if the write fails it stays
			// unchanged.
			this.length = this.length + length;
			
			Log.e("diskWrite", "length="+this.length);			
		}catch(Exception e)	{
			bool = false;	
		}
		finally {
			
			if (outputStream != null)
			{
				try {
					outputStream.close();
			    } catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return bool;
	}

	/**
	 * 获取包文件的长度
	 */
	private void getPakcageFileSize() {
		
		String path = filePath+"/ResDownLoad.zip";
		File file = new File(path);
		
		// Reset first so a missing archive means starting from byte 0.
		length=0;
		
		if(file.exists())	length = file.length();
	}

	/**
	 * 读取配置文件,初始化
	 */
	private void readConfigFile() {
		
		String configPath=filePath + "/d.cofig";

		DataInputStream dataInputStream = null;
		FileInputStream inputStream=null;
		
		try {			
			File configFile = new File(configPath);	
			if(!configFile.exists())
			{
				totalLenght =0;	
				return;
			}	
			
			inputStream = new FileInputStream(configPath);
			dataInputStream = new DataInputStream(inputStream);
			// Reads the eight-byte long written by saveCofigFile.
			totalLenght = dataInputStream.readLong();
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}	
		finally
		{
			if (dataInputStream != null)
			{
				try {
					dataInputStream.close();
			    } catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if (inputStream != null)
			{
				try {
					inputStream.close();
			    } catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void saveCofigFile()
	{
		
		String configPath=filePath + "/d.cofig";
		FileOutputStream fileOutputStream = null;
		DataOutputStream dataOutputStream = null;
		
		try {
			
			File configFile = new File(configPath);	
			// An existing config is never overwritten; onInitDownLoadContent always deletes it
			// first, and onRange deletes it when the total changed.
			if(configFile!=null&&configFile.exists())	return ;

			fileOutputStream = new FileOutputStream(configPath);
			dataOutputStream = new DataOutputStream(fileOutputStream);
			dataOutputStream.writeLong(this.totalLenght);
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			if (dataOutputStream != null)
			{
				try {
					dataOutputStream.close();
			    } catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if (fileOutputStream != null)
			{
				try {
					fileOutputStream.close();
			    } catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
     * 同步将缓冲区写入磁盘，写入成功后清空缓冲区偏移
     * @param b_writeClose
     */
	private synchronized boolean writeBufferToDisk(boolean b_writeClose) {
		
		boolean bool = false;
		
		// After a closing write, later calls write nothing and return false.
		if(this.b_writeClose) 
		{
		    return bool;  //true 成功 false 失败
		}
		else
		{
			// The flag is set before writing, so even a failed closing write blocks any later
			// flush.
			this.b_writeClose = b_writeClose;
			
			if(diskWrite(buffer,b_offset))
			{
				bool = true;
				// The offset is cleared only on success; on failure the buffered bytes stay
				// counted, and receive throws.
				b_offset = 0;
			}

		}
		
		return bool;
	}
	
	/**
	 * 创建版本文件
	 */
	public void CreateVersionFile()
	{
		FileOutputStream fileOutputStream = null;
		DataOutputStream dataOutputStream = null;
		int verison = Aegis.m_nVerisonID;
		// The name includes the version, for example version 12 gives "version12.ini", whose
		// content is that int; an existing file is left as it is.
		String path = filePath + "/version"+verison+".ini";
		File verisonFie = new File(path);
		
		try {
			if(verisonFie.exists()) return;
				
			fileOutputStream = new FileOutputStream(path);
			dataOutputStream = new DataOutputStream(fileOutputStream);
			dataOutputStream.writeInt(verison);
			
		} catch (Exception e) {}
		finally
		{
			if (dataOutputStream != null)
			{
				try {
					dataOutputStream.close();
			    } catch (Exception e) {}
			}
			
			if (fileOutputStream != null)
			{
				try {
					fileOutputStream.close();
			    } catch (Exception e) {}
			}
		}
	}

	/**
	 * 设置默认
	 */
	@Override
	public void SetDefaultState() {
		
		state = STATE_DEFAULT;
		CreateVersionFile();
	}
	
	@Override
	public void SetEnterGame()
	{
		state = STATE_ENTER_GAME;
		// The service clears its handler reference for this state and passes it to the UI handler.
		service.downloadHandlerCallBack(this);
	}
	
	/**
	 * 删除配置文件
	 */
	public void deleteCofigFile() {
		
		String path=filePath + "/d.cofig";
		File file = new File(path);
		if(file.exists()) file.delete();
		
	}
	
	/**
	 * 删除压缩包
	 */
	public void deleteZip() {
		
		String path=filePath + "/ResDownLoad.zip";
		File file = new File(path);
		if(file.exists()) file.delete();
		
		// Keeps the resume offset in line with the now-missing file.
		length= 0;
	}
	
	/**
	 * 获取当前的大小
	 */
	public long getCurrentLength() {
		
		long downLength = getDownloadSize();
		long currentLength = 0;
		
		// The displayed progress runs at three times the real rate until the download passes 20%
		// of the total (60% shown), then covers the rest at half the real rate. With a total of
		// 1000: 100 downloaded shows 300; 600 downloaded gives (600-200)*0.5+600 = 800; 1000
		// downloaded shows 1000.
		float i = getTotalLength() * 0.6f;
		float iF = downLength * 3;
		
		if(iF < i) 
		{
			currentLength = (long)iF;
		}
		else
		{
			float value = i / 3.0f;
			float current = (downLength-value) * 0.5f;
			currentLength = (long)(i + current) ;
		}

		return currentLength;
	}

	/**
	 * 获取下载的大小
	 */
	public long getDownloadSize() {
		// Includes bytes still in the buffer, so progress advances between disk writes.
		return length + b_offset;	
	}

	/**
	 * 请求头处理，断点续传时带上Range
	 */
	@Override
	public Header[] getHeaders() {
		
		Header[] headers =null;
		
		// A total of 0 means no saved config, so a full request is made.
		if(totalLenght == 0) 
	    {
	         headers =null;
	    }
	    else
	    {
	         headers = new Header[1]; 
	         // Open-ended range from the bytes on disk, for example 5000 saved bytes give
	         // "bytes=5000-".
	         headers[0] = new BasicHeader("Range", "bytes="+length+"-"); 
	         Log.e("range", "bytes="+length+"-");
	    }

		return headers;
	}

	/**
	 * 获取长度
	 */
	public long getLength() {
		return length;
	}

	/**
	 * 获取当前的网络状态
	 */
	public int getNetState() {
		return net_state;
	}

	/**
	 * 获取当前的下载百分比
	 */
	public int getPercent() {
		
		float t = getCurrentLength();
		float b = getTotalLength();
		// Based on the shaped length from getCurrentLength, so with a total of 1000 and 100 bytes
		// received it reports 30.
		int p = (int) (t/b * 100);
		return p;
	}

	@Override
    public int getState() {
		return state;
	}

	/**
	 * 获取内容总的大小
	 */
	public long getTotalLength() {
		return totalLenght;
	}

	/**
	 * 获取网络路径
	 */
	@Override
	public String getUrl() {
		return url;
	}

	/**
	 * 数据传输完毕时回调
	 */
	@Override
	public void onComplete() {
		// Completion is reported only when the bytes on disk reach the saved total; otherwise
		// nothing is reported.
		if(totalLenght>0 && length>=totalLenght)
		{
			// The config is renamed before the service is told, so "unzip.ini" already exists when
			// listeners react.
			renameCofigFileToUnzip();
			state = STATE_COMPLETE;
			service.downloadHandlerCallBack(this);
		}
	}

	/**
	 * 网络连接改变时回调
	 */
	public void onConnectorChange(int net_state) {
		// Only a transfer still in the default state is paused, so repeated network changes are
		// reported once.
		if(state == STATE_DEFAULT)
		{
			state = STATE_NET_CHANGE;
			this.net_state = net_state;	
			
			// Flushes buffered bytes so the archive size matches what a resumed Range request will
			// assume.
			writeBufferToDisk(true);
			
			service.downloadHandlerCallBack(this);
		} 
	}
	
	@Override
	public void onDelProcess(int curfileNum, int totalfileNum) 
	{
		// Unlike the other callbacks, this one changes state whatever the current state is.
		state=STATE_DEL_PROESS;
		totalFilesNum = totalfileNum;
		curFilesNum = curfileNum;
			
		service.downloadHandlerCallBack(this);
	}


	/**
	 * 错误连接时回调
	 */
	@Override
	public void onErrorConnector() {
		
		Log.e("call", "onErrorConnector :"+state);
		if(state == STATE_DEFAULT)
		{
			state = STATE_ERROR;
			// The closing flush keeps the bytes received so far for a later resume.
			writeBufferToDisk(true);
			service.downloadHandlerCallBack(this);
		}
	}

	/**
	 * 传输前回调
	 */
	@Override
	public void onInitDownLoadContent(long totalLenght) {
		
		Log.e("DownloadHandler", "onInitDownLoadContent......Content length:  "	+ totalLenght);
		
		// A fresh transfer discards any old config and archive before recording the new total.
		deleteCofigFile();
		deleteZip();
		
		this.totalLenght  = totalLenght;
		saveCofigFile();
		CreateVersionFile();
	}
	
	/**
	 * 内存不足回调
	 */
	@Override
	public void onMemOutEnough() {

		if(state == STATE_DEFAULT)
		{
			state = STATE_MEM_NOT_ENOUGH;
			service.downloadHandlerCallBack(this);
		}
		
	}

	/**
	 * 没有下载完时设置，断点续传处理
	 */
	@Override
	public void onRange(long totalLenght) {
			
		Log.e("DownloadHandler", "onRange "+totalLenght);
		
		// A different total means the partial archive holds other content, so it is discarded; the
		// same total keeps it for resuming.
		if(this.totalLenght != totalLenght) 
		{
			deleteCofigFile();
			deleteZip();
		}
		
		this.totalLenght  = totalLenght;
		saveCofigFile();
		CreateVersionFile();

	}
	
	/**
	 * 是否需要接收数据
	 */
	@Override
	public boolean onReceive() {
		
		// Refreshes the resume offset from the archive's real size.
		getPakcageFileSize();
		
        // A buffer is allocated on first use; an existing full-size one is zeroed and reused.
        if(buffer==null || buffer.length<BUFFER_SIZE) 
        {
	        buffer = null;
	        buffer = new byte[BUFFER_SIZE];
        }
        else
        {
               for(int i=0;i<BUFFER_SIZE;i++)
               {
            	   buffer[i]=0;
               }
        }

		b_offset = 0;
		b_writeClose =false;
		
		// False when the archive is already complete or no total is known, so nothing needs to be
		// received.
		return (length < totalLenght);
	}

	@Override
	public void receive(InputStream inputStream) throws Exception {

		int cout = 0;
		
		while(state == STATE_DEFAULT)
		{
			// Reads into the unused tail of the buffer, never past BUFFER_SIZE.
			cout = inputStream.read(buffer, b_offset, (BUFFER_SIZE - b_offset));
			
			if(cout==-1)
			{
                 // At end of stream the remainder is flushed; a failed write is raised as an
                 // exception.
                 if(!writeBufferToDisk(true)) throw new Exception();  //写异常
                 break;
			}

            b_offset =b_offset + cout; 
            
            // Stops as soon as saved plus buffered bytes reach the total, without waiting for end
            // of stream.
            if(getDownloadSize() >= totalLenght) 
            {
                   writeBufferToDisk(true);
                   break;
            }
            
            if(b_offset==BUFFER_SIZE) {
            	
            		// A full buffer is flushed without closing, so later flushes are still
            		// allowed.
            		if(!writeBufferToDisk(false)) throw new Exception();//写异常
    					
            }
            
            // Reports progress after every read while the state is still default.
            service.downloadHandlerCallBack(this);
		}
	}
	
	public void renameCofigFileToUnzip() 
	{
		String configPath =filePath + "/d.cofig";
		String unzipUrl   =filePath + "/unzip.ini";
		AegisUtils.renameFileTo(configPath,unzipUrl);
	}

	public void setNetState(int net_state) {
		this.net_state = net_state;
	}

	public void setService(DownloadService service) {
		this.service = service;
	}

	public void setState(int state) {
		this.state = state;
	}
	
	public void setURL(String url) {
		this.url = url;
	}

}
