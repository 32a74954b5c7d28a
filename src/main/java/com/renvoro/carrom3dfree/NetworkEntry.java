package com.renvoro.carrom3dfree;

/**
 * NetworkEntry class
 * Holds network entry for remote player info.
 */
class NetworkEntry {
    /**
     * One discovered player, built from a "1" reply: name, sender IP and device model.
     */
    String name;
    String ip;
    String device;
}
