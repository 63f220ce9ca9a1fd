/*
 * Reacts to a login reply: when the leading state number is 1, it reads and logs an account string
 * and sets the shared OnlineService.islogin flag.
 */
package com.ixnevio.service;

import android.util.Log;

import com.ixnevio.android.service.OnlineService;
import com.ixnevio.io.UDPByteBuffer;
import com.ixnevio.udp.IMessageHandler;
import com.ixnevio.udp.UDPConnect;

public class LoginHandler implements IMessageHandler {

	@Override
	public void read(UDPConnect connect, UDPByteBuffer buffer) {
		// UDPConnect.recive has already read the message id.
		int state = buffer.readUDPNumber();
		Log.d("udp", "LoginHandler state:" + state);
		Log.d("udp", "LoginHandler local port:" + connect.getLocalPort());
		if (state == 1) {
			String account = buffer.readUDPUTF();
			Log.d("udp", account);
			OnlineService.islogin = true;
		}
	}

}
