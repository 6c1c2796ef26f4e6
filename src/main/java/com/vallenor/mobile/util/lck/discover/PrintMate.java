package com.vallenor.mobile.util.lck.discover;

/**
 * A print hub found by PrintMateHelper: the text of its discovery reply (the base URL of the hub) and the
 * port the reply came from.
 */
public class PrintMate {
	private String ip;
	private int port;

	public PrintMate(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	public String getIP() {
		return ip;
	}
}
