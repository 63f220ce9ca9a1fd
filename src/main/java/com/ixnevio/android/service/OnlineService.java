/*
 * A started service that acts on the first START intent. It opens a UDP connection on its own
 * thread and sends a login datagram. It then loops on receives while a scheduled executor sends
 * pings. onDestroy clears the running flag, shuts down the pinger and closes the connection.
 */
package com.ixnevio.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.ixnevio.io.UDPByteBuffer;
import com.ixnevio.service.LoginHandler;
import com.ixnevio.service.PingHandler;
import com.ixnevio.udp.UDPConnect;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the player online over UDP: on CMD START it logs in with userName, then keeps receiving
 * and pings the server every PING_INTERVAL seconds.
 */
public class OnlineService extends Service {
	public static final int MSG_LOGIN = 1;
	public static final int MSG_PING = 2;
	public static final int PING_INTERVAL = 5;
	public static boolean islogin = false;

	private UDPConnect connect;
	private ScheduledExecutorService pinger;
	/**
	 * Volatile because the online thread reads it in its loop while onDestroy writes it on the
	 * main thread.
	 */
	private volatile boolean running;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent is null when the system recreates this sticky service; running makes repeat
		// START intents no-ops.
		if (intent != null && "START".equals(intent.getStringExtra("CMD")) && !running) {
			running = true;
			final String ip = intent.getStringExtra("serverIp");
			// The port arrives as a string extra and is parsed here, on the calling thread, before
			// the online thread starts.
			final int port = Integer.parseInt(intent.getStringExtra("serverPort"));
			final String userName = intent.getStringExtra("userName");
			new Thread(new Runnable() {
				@Override
				public void run() {
					online(ip, port, userName);
				}
			}, "online").start();
		}
		return START_STICKY;
	}

	private void online(String ip, int port, String userName) {
		try {
			connect = new UDPConnect(ip, port);
			connect.connect();
			connect.setHandler(MSG_LOGIN, new LoginHandler());
			connect.setHandler(MSG_PING, new PingHandler());
			// Login datagram, e.g. for "bob": 00 00 00 01, then the length 00 03, then three UTF-8
			// bytes, 9 bytes in all.
			connect.send(new UDPByteBuffer().writeUDPNumber(MSG_LOGIN).writeUDPUTF(userName));
			pinger = Executors.newSingleThreadScheduledExecutor();
			pinger.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					// Exceptions are caught inside the task because an uncaught one would cancel
					// every later run of a fixed-rate schedule.
					try {
						connect.send(new UDPByteBuffer().writeUDPNumber(MSG_PING));
					} catch (Exception e) {
						Log.w("udp", "ping failed: " + e);
					}
				}
			}, PING_INTERVAL, PING_INTERVAL, TimeUnit.SECONDS);
			// The flag is checked after each receive returns, so stopping takes effect on the next
			// pass.
			while (running) {
				connect.recive();
			}
		} catch (Exception e) {
			Log.w("udp", "online service stopped: " + e);
		}
	}

	@Override
	public void onDestroy() {
		running = false;
		if (pinger != null) {
			pinger.shutdownNow();
		}
		if (connect != null) {
			connect.close();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
