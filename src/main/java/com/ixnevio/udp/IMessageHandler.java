package com.ixnevio.udp;

import com.ixnevio.io.UDPByteBuffer;

public interface IMessageHandler {

	/**
	 * Reads one message; the buffer stands after its message id.
	 */
	void read(UDPConnect connect, UDPByteBuffer buffer);
}
