/*
 * Callback that receives a string key together with a message.
 */
package com.fast.defaultnotch.util.net;

public interface MessageCallBack {
	void callBack(String key, String msg);
}
