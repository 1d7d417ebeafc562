/*
 * Callback contract for HttpConnector. The connector reads getUrl, getHeaders and getState. It
 * reports the size through onRange or onInitDownLoadContent, checks onReceive before calling
 * receive, and calls onComplete after each attempt that doesn't stop early.
 */
package com.tencent.dbdj.baidu.duoku;

import java.io.InputStream;

import org.apache.http.Header;

public interface HttpHandler {
	public Header[] getHeaders();
	public String getUrl();
	public int getState();
	public boolean onReceive();
	public void receive(InputStream inStream) throws Exception;
	public void onComplete();
	public void onMemOutEnough();
	public void onInitDownLoadContent(long length);
	public void onDelProcess(int curFileNum,int totalFileNum);
	public void onErrorConnector();
	public void SetEnterGame();
	public void SetDefaultState();
	public void onRange(long length);
}
