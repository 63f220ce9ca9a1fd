/*
 * Talks to one server over a single DatagramSocket: connect opens the socket and a reusable
 * receive packet, each send hands its payload to a new thread, and recive blocks for one datagram
 * and passes it to the handler registered for its leading number. The first send fixes the
 * destination, and recive drops any datagram whose address and port do not match it, so nothing is
 * dispatched before a send. connect must run before send or recive.
 */
package com.ixnevio.udp;

import android.util.Log;

import com.ixnevio.io.UDPByteBuffer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.HashMap;

public class UDPConnect {

	public static int DEFAULT_RECIVE_TIMEOUT = 1000 * 10;
	/**
	 * 64 KiB minus 36 bytes, used as the receive buffer size unless the three-argument constructor
	 * gives another.
	 */
	public static int DEFAULT_RECIVE_LENGTH = 1024 * 64 - 36;

	private String ip;
	private int port;

	private int reciveLength;

	private DatagramSocket ds;
	private DatagramPacket sendDP;
	private DatagramPacket reciveDP;
	private byte[] reciveBuffer;

	private HashMap<Integer, IMessageHandler> handlerMap = new HashMap<Integer, IMessageHandler>();

	public UDPConnect(String ip, int port) {
		this.ip = ip;
		this.port = port;
		this.reciveLength = DEFAULT_RECIVE_LENGTH;
		this.initReciveBuffer();
	}

	public UDPConnect(String ip, int port, int reciveLength) {
		this.ip = ip;
		this.port = port;
		this.reciveLength = reciveLength;
		this.initReciveBuffer();
	}

	public void connect() throws SocketException {
		if (ds == null) {
			ds = new DatagramSocket();
			Log.d("udp", "LocalPort: " + ds.getLocalPort());
		}
		if (reciveDP == null) {
			reciveDP = new DatagramPacket(reciveBuffer, reciveBuffer.length);
		}
	}

	/**
	 * Returns once the thread starts; failures to resolve the address or send are only logged on
	 * that thread, so callers never see them.
	 */
	public void send(final byte[] bytes, final int timeout) throws IOException {
		Thread sendThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The first send fixes the destination from ip and port; later sends only
					// replace the payload. One send at a time sets and sends the shared packet.
					synchronized (UDPConnect.this) {
						if (sendDP == null) {
							sendDP = new DatagramPacket(bytes, bytes.length,
									InetAddress.getByName(ip), port);
						} else {
							sendDP.setData(bytes);
						}
						ds.send(sendDP);
					}
				} catch (Exception e) {
					Log.w("udp", "send failed: " + e);
				}
			}
		}, "udpsend");
		sendThread.start();

	}

	public void send(byte[] bytes) throws IOException {
		this.send(bytes, UDPConnect.DEFAULT_RECIVE_TIMEOUT);
	}

	public void send(UDPByteBuffer buffer) throws IOException {
		this.send(buffer.toArray(), UDPConnect.DEFAULT_RECIVE_TIMEOUT);

	}

	public void recive() {
		try {
			// Each datagram overwrites the shared reciveBuffer, so it is parsed here before the
			// next receive.
			ds.receive(reciveDP);
			if (!isFromServer(reciveDP)) {
				return;
			}
			UDPByteBuffer buffer = new UDPByteBuffer(reciveDP.getData(),
					reciveDP.getOffset(), reciveDP.getLength());

			// the first number selects the registered handler
			int msgId = buffer.readUDPNumber();
			if (handlerMap.containsKey(msgId)) {
				IMessageHandler handler = handlerMap.get(msgId);
				if (handler != null) {
					handler.read(this, buffer);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * After close, connect must run again, and the next send builds the destination packet anew.
	 */
	public void close() {
		ds.close();
		ds = null;
		sendDP = null;
		reciveDP = null;
	}

	public int getLocalPort() {
		if (ds == null) {
			return 0;
		}
		return ds.getLocalPort();
	}

	public void setHandler(int msgId, IMessageHandler handler) {
		// The first handler registered for an id is kept; later ones for the same id are ignored.
		if (!handlerMap.containsKey(msgId)) {
			handlerMap.put(msgId, handler);
		}
	}

	private void initReciveBuffer() {
		this.reciveBuffer = new byte[this.reciveLength];
	}

	private boolean isFromServer(DatagramPacket packet) {
		DatagramPacket sent = sendDP;
		return sent != null && sent.getAddress() != null
				&& packet.getPort() == sent.getPort()
				&& sent.getAddress().equals(packet.getAddress());
	}

}
