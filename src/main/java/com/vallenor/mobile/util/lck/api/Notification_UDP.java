/*
 * Listens for UDP datagrams on port 9879 on a thread started by the constructor and passes each
 * one's text to the DataReceiver. onDestroy clears started and closes the socket, which makes a
 * blocked receive throw and lets the loop end. Datagrams that arrive before a receiver is set are
 * dropped.
 */
package com.vallenor.mobile.util.lck.api;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class Notification_UDP {

	final int MPT= 9879;
	boolean started;
	DatagramSocket ds;
	public DataReceiver ls;

	public Notification_UDP() {
		Thread th= new Thread("Notification_UDP"){
			@Override
			public void run() {
				_start();
			}
		};
		th.start();
	}

	public void onDestroy() {
		started = false;
		if (ds != null) {
			ds.close();
			ds = null;
		}
	}

	private void _start() {
		if (started) {
			return;
		}
		started = true;
		try {
			ds = new DatagramSocket(MPT);
		} catch (SocketException e) {
			e.printStackTrace();
			log("start udp server failed");
			started = false;
		}
		// Datagrams longer than 1024 bytes are cut off. The packet is reused, and each receive
		// resets its length.
		byte[] buffer = new byte[1024];
		DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
		for (; started;) {
			try {
				ds.receive(dp);
				this.handleDataRecived(dp);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	private void handleDataRecived(DatagramPacket p) {
		int len = p.getLength();
		byte b[] = p.getData();
		// Decoded with the platform default charset, using only the received length.
		String s = new String(b, 0, len);
		if (s != null && ls != null) {
			ls.onDataRecived(s);
			log("data rcvd:");
	  		log(s);
		}
	}

	private void log(String s) {
		Log.d("Notification_UDP", s);
	}

	public void setDataReceiver(DataReceiver l) {
		ls = l;
	}

	public static interface DataReceiver {
		public void onDataRecived(String s);
	}
}
