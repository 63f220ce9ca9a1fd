/*
 * Reacts to a ping reply: it reads a state number and, only when it is 1, reads and logs a string;
 * nothing else changes.
 */
package com.ixnevio.service;

import android.util.Log;

import com.ixnevio.io.UDPByteBuffer;
import com.ixnevio.udp.IMessageHandler;
import com.ixnevio.udp.UDPConnect;

public class PingHandler implements IMessageHandler {

	@Override
	public void read(UDPConnect connect, UDPByteBuffer buffer) {
		int state = buffer.readUDPNumber();
		Log.d("udp", "PingHandler state:" + state);
		if (state == 1) {
			String ping = buffer.readUDPUTF();
			Log.d("udp", ping);
		}
	}

}
