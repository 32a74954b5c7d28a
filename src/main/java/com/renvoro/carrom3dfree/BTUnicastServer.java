package com.renvoro.carrom3dfree;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.UUID;

/**
 * Listening thread that handles one connection at a time. It reads a single String from each
 * connection and passes it, with the sending device, to the listener.
 */
class BTUnicastServer extends Thread {
    UnicastListener listener;
    BluetoothServerSocket mmServerSocket = null;
    boolean done = false;

    public BTUnicastServer(UnicastListener listener) {
        this.listener = listener;
        done = false;
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        BluetoothServerSocket tmpSocket = null;
        // If Bluetooth is missing or off, mmServerSocket stays null and run returns at once.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            try {
	    	    tmpSocket = mBluetoothAdapter.listenUsingRfcommWithServiceRecord(BluetoothUtils.APP_NAME,             
            		UUID.fromString(BluetoothUtils.UUID_STR));
            } catch (IOException e) { 
            }
            mmServerSocket = tmpSocket;
        }
    }

    public void run() {
        BluetoothSocket socket = null;

        // If a socket couldn't be created, like due to bluetooth turned off, just exit out
        if (mmServerSocket == null) {
            return;
        }

        // Keep listening until closed or an exception occurs
        while (done == false) {
            try {
                // Blocks until a client connects, or until closeMe closes the server socket and
                // accept throws; after closeMe has cleared the field, accept on null throws too.
                socket = mmServerSocket.accept();
            } catch (Exception e) {

                // failed to accept, so close the last socket
                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException e2) {
                }
                // Any accept failure ends listening for good. A new server thread is needed to
                // listen again.
                break;
            }
        	// If a connection was accepted
            if (socket != null) {
                // Read the message on this thread, then close the connection
                manageConnectedSocket(socket);
                // Each connection carries one message, so the socket is closed once it has been
                // read.
                try {
                    socket.close();
                } catch (IOException ex) {
                }
            }
        }

        try {
            if (mmServerSocket != null) {
                mmServerSocket.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Will cancel the listening socket, and cause the thread to finish
     */
    public void closeMe() {
        // The field is cleared and done is set before closing, so run leaves its loop once accept
        // fails. If no server socket was created, temp is null and the exception is ignored.
        BluetoothServerSocket temp = mmServerSocket;
        mmServerSocket = null;
        done = true;
        try {
            // Closing the server socket unblocks accept()
            temp.close();
        } catch (Exception e) {
        }
    }

    void manageConnectedSocket(BluetoothSocket socket) {
        try {
            // the sending device
            BluetoothDevice device = socket.getRemoteDevice();
            UnicastListener listener = this.listener;
            if (listener != null) {
                ObjectInputStream ois = new ObjectInputStream(socket.getInputStream()) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc)
                            throws IOException, ClassNotFoundException {
                        // Only java.lang.String may be deserialized. Any other class throws
                        // InvalidClassException, which is swallowed, so nothing reaches the
                        // listener.
                        if (!String.class.getName().equals(desc.getName())) {
                            throw new InvalidClassException(desc.getName(), "Unexpected message type");
                        }
                        return super.resolveClass(desc);
                    }
                };
                String message = (String) ois.readObject();
                listener.listen(message, device);
                ois.close();
            }
        } catch (Exception e) {
        }
    }
}
