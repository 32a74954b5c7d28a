/*
 * Listens on config.startingPort plus PORT_DIFF and, on its own thread, accepts one connection at
 * a time, reading a single serialized String from each. Each string goes to the listener with a
 * null device. closeMe stops the loop by setting done and closing the server socket, which makes a
 * waiting accept throw.
 */
package com.renvoro.carrom3dfree;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.ServerSocket;
import java.net.Socket;

class UnicastServer extends Thread {
	int port;
	boolean byMessage;
	ServerSocket providerSocket;
	UnicastListener listener;
	boolean done;
	static final int PORT_DIFF = 1;
	
	public UnicastServer(int port, UnicastListener listener, boolean byMessage, GameConfig config) {
		this.listener = listener;
        this.byMessage = byMessage;
        this.done = false;
        // With startingPort 5000, the server binds port 5001.
        int sport = config.startingPort + PORT_DIFF;
        try {	
			// If binding fails, providerSocket stays null and run returns at once.
			providerSocket = new ServerSocket(sport);
		} 
		catch (Exception e) {
			
		}
	}
	public void run() {
		if(byMessage && providerSocket != null) {
			this.listenByMessage();
		}
	}
	
	void listenByMessage() {
		while(!done) {
			Socket connection = null;
			try {
				connection = providerSocket.accept();
				
				if(listener!=null) {
					// Deserialization accepts only String; any other class, or any proxy, throws
					// InvalidClassException, and the catch below then closes the connection.
					ObjectInputStream in = new ObjectInputStream(connection.getInputStream()) {
						@Override
						protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
							if(!String.class.getName().equals(desc.getName())) {
								throw new InvalidClassException("Unexpected class", desc.getName());
							}
							return super.resolveClass(desc);
						}
						@Override
						protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
							throw new InvalidClassException("Unexpected proxy class");
						}
					};
					String dataIn = (String)in.readObject();
					// The listener runs on this thread, so the next connection waits until it
					// returns.
					listener.listen(dataIn, null);
					
					in.close();
				}
				
				connection.close();
			}
			catch(Exception e) {
				// A connection whose read failed is closed here.
				try {
					connection.close();
				}
				catch(Exception e2) {
				}
			}
		}
		try {
			providerSocket.close();
		}
		catch(Exception e) {
		}
	}
	
	void closeMe() {
		this.done = true;
		try {
			providerSocket.close();
		}
		catch(Exception e) {
		}
	}
}
