/*
 * Sends one string to ip and port by Java serialization, on a new background thread for each call.
 * sendMessage returns true before any connection is tried, so the result says nothing about
 * delivery.
 */
package com.renvoro.carrom3dfree;

import java.io.ObjectOutputStream;
import java.net.Socket;

class UnicastClient {
	String ip;
	int port;
	Socket clientSocket;
	ObjectOutputStream out;
	
	UnicastClient(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}
	boolean sendMessage(final String msg) {
		new Thread() {
			
			public void run() {
				// Each message has its own socket and stream, so messages sent at once don't meet.
				Socket clientSocket = null;
				ObjectOutputStream out = null;
				try {
					clientSocket = new Socket(ip, port);
				    out = new ObjectOutputStream(clientSocket.getOutputStream());
				  	out.flush();
					
					out.writeObject(msg);
					out.flush();
					
				}
				catch(Exception e) {
					
				}
				try {
					out.close();
					clientSocket.close();
				}
				catch(Exception e) {}
			}
		}.start();
		return true;
	}
}
