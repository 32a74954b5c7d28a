package com.renvoro.carrom3dfree;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * The system property carrom.lan.interface names the network interface the LAN game uses (lo keeps
 * it on this machine). Unset, or naming no interface, the device's own addresses are used.
 */
public class NetworkUtils {

	final static String LAN_INTERFACE_PROPERTY = "carrom.lan.interface";

	/**
	 * The interface named by carrom.lan.interface, or null when unset or not found.
	 */
	static NetworkInterface lanInterface() {
		String name = System.getProperty(LAN_INTERFACE_PROPERTY);
		try {
			return name == null ? null : NetworkInterface.getByName(name);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The IPv4 address of the LAN interface (loopback allowed), else the first non-loopback IPv4
	 * address of the device, in dotted form; null when there is none.
	 */
	static String getLocalIpAddress() {
		try {
			NetworkInterface lan = lanInterface();
			List<NetworkInterface> interfaces = lan != null ? Collections.singletonList(lan)
					: Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface ni : interfaces) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (address instanceof Inet4Address && (lan != null || !address.isLoopbackAddress()))
						return address.getHostAddress();
				}
			}
		} catch (Exception e) { }
		return null;
	}
}
