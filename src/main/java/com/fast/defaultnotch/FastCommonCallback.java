/*
 * Callback interface that receives a result as an integer code and a message.
 */
package com.fast.defaultnotch;

public interface FastCommonCallback {
	void onResult(int code, String msg);
}
