/*
 * Callback that receives each incoming message string and its sending device.
 */
package com.renvoro.carrom3dfree;

import android.bluetooth.BluetoothDevice;

abstract class UnicastListener {
	abstract void listen(String msg, BluetoothDevice dev);
}
