/*
 * Announces this device's IP to the multicast group from a background thread, sending the
 * PREFIX-tagged, space-padded message every two seconds until another thread sets done, then
 * closes the socket. MulticastClient listens on the same group and port, strips PREFIX and replies
 * over unicast; done is checked only after each send and sleep, so stopping can take up to two
 * seconds.
 */
package com.renvoro.carrom3dfree;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

/**
 * Multicast Server class
 * It tries to send own network details periodically, until stopped.
 */
class MulticastServer extends Thread {

    final static String PREFIX = "Carrom3D#";
    final static String GROUP_IP = "225.4.5.6";
    final static int GROUP_PORT_DIFF = 0;
    volatile boolean done = false;

    String message;
    int startingPort;

    public MulticastServer(String localIP, GameConfig gameConfig) {
        // A 9-character prefix plus an 11-character IP gives 20 characters, so 12 spaces follow;
        // the listener reads into a 32-byte buffer and trims them off.
        message = PREFIX + localIP;

        // padding to get 32 bytes
        for(int i = message.length(); i < 32; i++)
            message += " ";

        startingPort = gameConfig.startingPort;
        done = false;
    }

    public void run() {
        MulticastSocket socket;
        try {
            // No port is bound because this socket only sends.
            socket = new MulticastSocket();
            NetworkInterface lan = NetworkUtils.lanInterface();
            if (lan != null) socket.setNetworkInterface(lan);
        } catch (IOException e) {
            return;
        }

        while (!done) {
            try {
                byte[] msg = message.getBytes();
                InetAddress groupAddress = InetAddress.getByName(GROUP_IP);
                DatagramPacket pkt = new DatagramPacket(msg, msg.length, groupAddress, startingPort + GROUP_PORT_DIFF);
                socket.send(pkt);

                try { this.sleep(2000); } catch (InterruptedException e) { }

            } catch (IOException e) { }
        }

        socket.close();
    }

}
