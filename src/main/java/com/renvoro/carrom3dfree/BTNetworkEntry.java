/*
 * Holds one bonded device's display name, address string and the device object.
 */
package com.renvoro.carrom3dfree;

import android.bluetooth.BluetoothDevice;

class BTNetworkEntry {
    String device, ip;
    BluetoothDevice btDevice;
}
