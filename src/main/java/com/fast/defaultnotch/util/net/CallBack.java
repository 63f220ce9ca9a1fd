/*
 * Receives one string; HttpConnect hands it the response body.
 */
package com.fast.defaultnotch.util.net;

public interface CallBack {
	void callBack(String data);
}
