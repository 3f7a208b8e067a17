/*
 * Deprecated contract for supplying a DatagramSocket, which may fail with SocketException.
 */
package com.sdk.streamingvpn.consumers;

import java.net.DatagramSocket;
import java.net.SocketException;

@Deprecated
public interface DatagramSocketFactory {
	@Deprecated
	DatagramSocket getSocket() throws SocketException;
}
