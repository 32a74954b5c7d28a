/*
 * Sends one string to a bonded Bluetooth device over RFCOMM without waiting for any reply.
 * sendMessage finds the device by address on the calling thread, then a background thread opens a
 * socket on the shared service UUID, sleeps a random delay, connects, writes the string with Java
 * serialization and closes the stream and socket. Failures on that thread are swallowed, so the
 * caller never learns whether the message arrived.
 */
package com.renvoro.carrom3dfree;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.widget.Toast;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

class BTUnicastClient {

    String deviceAddress;
    Activity activity;

    public BTUnicastClient(String deviceAddress, Activity activity) {
        this.deviceAddress = deviceAddress;
        this.activity = activity;
    }

    /**
     * Sleeps 100 to 1099 ms, since nextInt(1000) yields 0 to 999; an interrupt just ends the wait
     * early.
     */
    void sleepRandomeTime() {
        Random rr = new Random();
        long x = rr.nextInt(1000) + 100;
        try {
            Thread.sleep(x);
        } catch (InterruptedException iex) {
        }
    }

    /**
     * Must run on a thread that can show a Toast, because the unpaired case shows one before any
     * thread starts.
     */
    public void sendMessage(final String msg) {
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            return;
        }
      
        BluetoothDevice tmpDevice = null;
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            // Loop through paired devices
            for (BluetoothDevice device : pairedDevices) {
               // Exact address match, so only a device still in the bonded set can be targeted.
               if (device.getAddress().equals(deviceAddress)) {
                    tmpDevice = device;
                    break;
                }
            }
        }

        if (tmpDevice == null) {       
            Toast.makeText(activity, "The remote bluetooth device is no longer paired to your device.", Toast.LENGTH_SHORT).show();
            return;
        }
        
        final BluetoothDevice target = tmpDevice;
        Thread th = new Thread() {
            public void run() {
                BluetoothSocket tmp = null;
                UUID MY_UUID = null;
                try {
                    MY_UUID = UUID.fromString(BluetoothUtils.UUID_STR);
                    // Uses the same UUID the server listens on, so both ends meet on one service
                    // record.
                    tmp = target.createRfcommSocketToServiceRecord(MY_UUID);
                } catch (Exception e) {
                    try {
                        // Fall back to the hidden createRfcommSocket method on channel 1
                        Method m = target.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                        // Channel 1 is opened directly by reflection, skipping the service record
                        // lookup.
                        tmp = (BluetoothSocket) m.invoke(target, Integer.valueOf(1));
                    } catch (Exception ex) {
                        // No socket could be created, nothing to send over
                        return;
                    }
                }

                BluetoothSocket mmSocket = tmp;
                try {
                    // Discovery is cancelled first because an ongoing scan slows RFCOMM
                    // connections.
                    mBluetoothAdapter.cancelDiscovery();
                    // wait a random time before connecting
                    sleepRandomeTime();
                    try {
                        // Connect the device through the socket. This will block
                        // until it succeeds or throws an exception
                        mmSocket.connect();
                    } catch (IOException connectException) {
                        // Unable to connect; close the socket and get out
                        try {
                            mmSocket.close();
                        } catch (IOException closeException) {
                        }
                        return;
                    }
                } catch (Exception ex) {
                    return;
                }

                ObjectOutputStream out = null;
                try {
                    // ObjectOutputStream writes a stream header on construction; flushing it first
                    // lets the receiving ObjectInputStream, which reads that header in its
                    // constructor, get going.
                    out = new ObjectOutputStream(mmSocket.getOutputStream());
                    out.flush();
                    // The string goes out as a serialized object, matching the server's readObject
                    // that accepts only String.
                    out.writeObject(msg);
                    out.flush();
                } catch (Exception e) {
                }

                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (Exception ex) {
                }

                try {
                    mmSocket.close();
                } catch (IOException closeException) {
                } catch (Exception ex) {
                }
            }
        };

        th.start();
    }
}
