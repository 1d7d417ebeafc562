package com.duoku.platform;

/**
 * Stand-in for the DuoKu platform SDK's callback: the platform's answer arrives as JSON text.
 */
public interface IDKSDKCallBack {
	void onResponse(String response);
}
