/*
 * Finds a PrintMate on the local network over UDP. A sender thread broadcasts a
 * timestamp-plus-port packet to port 9987, while a listener thread bound to port 9988 waits for
 * one reply and passes it to the shared callback. The listener and sender report through the
 * single udpCallBack field. Their error paths go through claimReport, so a search gives at most
 * one error callback from them. seekPrintMate starts the listener thread before the sender thread.
 */
package com.vallenor.mobile.util.lck.discover;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class PrintMateHelper implements Runnable {

	/**
	 * Destination of the discovery broadcast; it defaults to the limited broadcast address and can
	 * be overridden with the printmate.discovery.address system property.
	 */
	private final String sendToIP = System.getProperty("printmate.discovery.address", "255.255.255.255");

	/**
	 * Local port the reply is awaited on; the sender appends it to its payload after a colon.
	 */
	private final int inPort = 9988;

	private final int outPort = 9987;

	private final String content = "Hello:" + inPort;

	private DatagramSocket inSocket = null;

	private static PrintMateHelper pmInstance = null;

	private final String PreparationTimeout = "Timeout: Datagramsocket is not ready to listen port.";
	private final String ReceivingTimeout = "Timeout: Datagramsocket has not received any packet.";
	private Boolean isReceived = false;
	private Boolean isReady = false;
	/**
	 * Set once something has been reported for the current search; volatile so the sender and
	 * listener threads see each other's writes.
	 */
	private volatile boolean isReported = false;

	/**
	 * Tests and sets isReported under the lock and returns true only to the first caller, so
	 * competing timeout and socket errors yield a single onError call.
	 */
	private synchronized boolean claimReport() {
		if (isReported)
			return false;
		isReported = true;
		return true;
	}

	/**
	 * Creates the shared helper lazily on the first call and returns that same instance afterward.
	 */
	public static PrintMateHelper getInstance() {
		if (pmInstance == null) {
			pmInstance = new PrintMateHelper();
		}
		return pmInstance;
	}

	ListenThread lThread;

	SendThread sThread;

	/**
	 * Only threads that are not alive are replaced, so calling again during a search reuses the
	 * running pair; isReported is reset only when no sender is running, so a live search cannot
	 * report twice.
	 */
	public void seekPrintMate(PrintMateListener callBack) throws IOException {
		if (sThread == null || !sThread.isAlive()) {
			isReported = false;
		}
		if (lThread == null || !lThread.isAlive()) {
			lThread = new ListenThread();
			lThread.start();
		}
		if (sThread == null || !sThread.isAlive()) {
			sThread = new SendThread(callBack);
			sThread.start();
		}
	}

	/**
	 * Always starts a fresh pair without checking running ones; the sender polls 10 times, so it
	 * gives up after about 1 s instead of 5 s.
	 */
	public void seekPrintMateByUDPThread(PrintMateListener callBack) {

		isReported = false;
		new ListenThread().start();
		new SendThread(callBack, 10).start();
	}

	Thread myThread = null;
	/**
	 * Callback shared by all threads; each SendThread or UDPThread constructor overwrites it, and
	 * ListenThread reports through whatever was set last.
	 */
	private PrintMateListener udpCallBack;

	UDPThread udpThread;

	/**
	 * Single-socket variant that sends Hello:9988 from the reply port and waits on that same
	 * socket for the answer.
	 */
	class UDPThread extends Thread {

		DatagramPacket packet = null;
		DatagramSocket socket = null;

		public UDPThread(PrintMateListener callBack) {
			udpCallBack = callBack;
		}

		@Override
		public void run() {
			try {
				this.setName("PrintMateUDP");
				if (socket == null || socket.isClosed()){
					socket = new DatagramSocket(inPort); }
				socket.setBroadcast(true);
				packet = new DatagramPacket(content.getBytes(),
						content.getBytes().length, new InetSocketAddress(
								sendToIP, outPort));
				int bufferLen = 4096;
				byte[] inBuff = new byte[bufferLen];
				DatagramPacket inPacket = new DatagramPacket(inBuff,
						inBuff.length);

				// Daemon timer first fires 1 s after scheduling, then every 5 s, reporting a
				// timeout and closing the socket held by udpThread; a reply received below cancels
				// it.
				Timer timer = new Timer(true);
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						udpCallBack.onError("Time out");
						Log.e("UDP Time Out", "The operation is time out ");
						cancel();
						udpThread.socket.close();
						}
				}, 1000, 5000);

				socket.send(packet);
				Log.d("UDP", "packet was sent out--" + getCurrentTime());

				socket.receive(inPacket);
				timer.cancel();
				Log.d("UDP", "packet was received--" + getCurrentTime());

				String strInPacket = new String(inBuff, 0, inPacket.getLength());
				Log.d("UDP", strInPacket);

				// The reply is reported with the sender's address text and source port.
				udpCallBack
						.onPrintMateDiscovered(new PrintMate(inPacket
								.getAddress().toString(), inPacket.getPort()));

			} catch (IOException e) {
				e.printStackTrace();

			} finally {
				if (socket != null)
					socket.close();
			}

		}

	}

	/**
	 * Binds the reply port, waits for one packet and treats its text as the PrintMate address.
	 */
	class ListenThread extends Thread {
		@Override
		public void run() {
			try {
				this.setName("PrintMateListener");
				if (inSocket == null || inSocket.isClosed())
					inSocket = new DatagramSocket(inPort);
				int bufferLen = 4096;
				byte[] inBuff = new byte[bufferLen];
				DatagramPacket inPacket = new DatagramPacket(inBuff,
						inBuff.length);
				isReady = true;
				// After 6000 ms receive throws SocketTimeoutException, which the IOException
				// handler below reports.
				inSocket.setSoTimeout(6000);
				inSocket.receive(inPacket);
				isReady = false;
				isReceived = true;
				Log.d("UDP", "packet was received--" + getCurrentTime());
				String strInPacket = new String(inBuff, 0, inPacket.getLength());
				Log.d("UDP", strInPacket);
				// An empty payload is reported as an error, and only if nothing was reported yet.
				if (strInPacket != null && !strInPacket.equals("")) {
					// Success sets the flag directly rather than through claimReport, so it is
					// delivered even after a claimed timeout and it suppresses any later error.
					isReported = true;
					udpCallBack.onPrintMateDiscovered(new PrintMate(
							strInPacket,inPacket.getPort()));
				} else if (claimReport())
					udpCallBack.onError("invalid server  ip");

			} catch (IOException e) {
				Log.e("ListenThread error", e.toString());
				if (claimReport())
					udpCallBack.onError(e.toString());

			} finally {
				if (inSocket != null) {
					inSocket.close();
				}
			}
		}
	}

	/**
	 * Broadcasts one packet, then polls isReceived every 100 ms for _time rounds; the default 50
	 * gives about 5 s, less than the listener's 6 s socket timeout.
	 */
	class SendThread extends Thread {
		int _time = 0;

		public SendThread(PrintMateListener callBack) {
			this.setName("PrintMateSender");
			udpCallBack = callBack;
			_time = 50;
		}

		public SendThread(PrintMateListener callBack, int time) {
			this.setName("PrintMateSender");
			udpCallBack = callBack;
			_time = time;
		}

		public void run() {
			DatagramSocket socket = null;
			try {
				socket = new DatagramSocket();

				socket.setBroadcast(true);
				// The payload is local wall-clock millis, a colon and the reply port; at UTC+2
				// without DST, 7,200,000 is added to currentTimeMillis before formatting.
				Calendar calendar = Calendar.getInstance(Locale.getDefault());
				long diff = calendar.get(Calendar.ZONE_OFFSET)
						+ calendar.get(Calendar.DST_OFFSET);
				long seed = diff + System.currentTimeMillis();
				String s = String.valueOf(seed);
				String tmp = s + ":" + inPort;
				DatagramPacket packet = new DatagramPacket(
						tmp.getBytes(),
						tmp.getBytes().length,
						new InetSocketAddress(sendToIP, outPort));
				// Cleared just before sending so a flag left by an earlier search cannot end this
				// wait early.
				isReceived = false;
				socket.send(packet);
				Log.d("UDP", "packet was sent out: " + sendToIP + ":"
						+ outPort + "--" + getCurrentTime());
				for (int i = 0; i < _time && !isReceived; i++) {
					try {
						sleep(100);
					} catch (Exception e) {
					}
				}
				// Reports a timeout only if no reply arrived and no other thread has reported yet.
				if (!isReceived && claimReport()) {
					udpCallBack.onError(ReceivingTimeout);
					Log.w("PrintMateHelper", "(Seeking Timeout)" + ReceivingTimeout);
				}

			} catch (IOException e) {
				e.printStackTrace();
				if (claimReport())
					udpCallBack.onError(e.toString());
				Log.e("SendThread Error", e.toString());

			}
		}
	}

	/**
	 * Log timestamp as H:M:S:ms without zero padding, e.g. 9:5:3:7.
	 */
	private String getCurrentTime() {
		Long currentTime = System.currentTimeMillis();
		Calendar cuCalendar = Calendar.getInstance();
		cuCalendar.setTimeInMillis(currentTime);

		return cuCalendar.get(Calendar.HOUR_OF_DAY) + ":"
				+ cuCalendar.get(Calendar.MINUTE) + ":"
				+ cuCalendar.get(Calendar.SECOND) + ":"
				+ cuCalendar.get(Calendar.MILLISECOND);
	}

	/**
	 * Standalone Runnable: receives one packet on port 9988 and only logs it, leaving the callback
	 * and shared flags untouched.
	 */
	@Override
	public void run() {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket(9988);

			byte[] inBuff = new byte[4096];
			DatagramPacket inPacket = new DatagramPacket(inBuff, inBuff.length);
			socket.receive(inPacket);
			Log.d("UDP", "packet was received--" + getCurrentTime());
			String strInPacket = new String(inBuff, 0, inPacket.getLength());
			Log.d("UDP", strInPacket);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("UDP error", e.toString());
		} finally {
			if (socket != null)
				socket.close();
		}

	}
}
