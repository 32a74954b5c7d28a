/*
 * Shared RFCOMM service UUID and service name for client and server.
 */
package com.renvoro.carrom3dfree;

public class BluetoothUtils {

	static final String UUID_STR = "DBA92C97-4107-4344-90A2-054AE7FE950C";  
    final static String APP_NAME = "carromthreed";
}
