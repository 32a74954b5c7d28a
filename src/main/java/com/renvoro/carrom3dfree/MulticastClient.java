package com.renvoro.carrom3dfree;

import android.os.Build;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

/**
 * Multicast Client class
 * It listens for multicast announcements and replies to each announcing
 * player with own details, until stopped.
 */
class MulticastClient extends Thread {

    final static String GROUP_IP = "225.4.5.6";
    final static int GROUP_PORT_DIFF = 0;
    volatile boolean done = false;

    int startingPort;
    GameConfig gameConfig;

    public MulticastClient(GameConfig gameConfig) {
        done = false;
        this.gameConfig = gameConfig;
        startingPort = gameConfig.startingPort;
    }

    public void run() {

        MulticastSocket socket;
        InetAddress groupAddress;
        try {
            // Binds the port MulticastServer sends to (startingPort + 0), so announcements from
            // other devices arrive here.
            socket = new MulticastSocket(startingPort + GROUP_PORT_DIFF);
            // A receive gives up after a second, so done is seen even when no announcement comes.
            socket.setSoTimeout(1000);
            groupAddress = InetAddress.getByName(GROUP_IP);
            NetworkInterface lan = NetworkUtils.lanInterface();
            if (lan == null) socket.joinGroup(groupAddress);
            else {
                socket.setNetworkInterface(lan);
                socket.joinGroup(new InetSocketAddress(groupAddress, startingPort + GROUP_PORT_DIFF), lan);
            }
        } catch (IOException e) {
            return;
        }

        // done is read only between iterations, so the loop ends after the next receive returns or
        // times out.
        while (!done) {
            String detail;
            try {

                // 32 bytes matches the padded announcement length; longer datagrams are truncated
                // to this size.
                byte[] msg = new byte[32];
                DatagramPacket pkt = new DatagramPacket(msg, msg.length);
                socket.receive(pkt);
                detail = new String(pkt.getData());
                // Removes the trailing spaces the server pads with, leaving "Carrom3D#" plus the
                // sender IP.
                detail = detail.trim();

                if (detail.startsWith(MulticastServer.PREFIX)) {
                    detail = detail.substring(MulticastServer.PREFIX.length());
                    String localIP = NetworkUtils.getLocalIpAddress();
                    // ignore own announcements
                    if (detail.equals(localIP)) continue;
                    // Replies go unicast to startingPort + 1 on the announcing device.
                    UnicastClient c = new UnicastClient(detail, startingPort + UnicastServer.PORT_DIFF);
                    String name = "Network Player";
                    if (gameConfig.playerNames.size() > 0)
                        name = gameConfig.playerNames.get(0);
                    // Reply format "1,ip,name,model". Commas in the model become dashes so the
                    // receiver's split(",") still finds the name and model at fields 2 and 3.
                    String nMessage = "1," + localIP + "," + name + "," + Build.MODEL.replaceAll(",", "-");
                    c.sendMessage(nMessage);
                }
                // Any exception is swallowed, so one bad packet does not end the loop.
                try { this.sleep(100); } catch (InterruptedException e) { }

            } catch (Exception e) { }
        }

        try {
            socket.leaveGroup(groupAddress);
            socket.close();

        } catch (Exception e) { }

    }

}
