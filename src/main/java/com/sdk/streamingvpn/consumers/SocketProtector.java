/*
 * Contract with one overload for UDP sockets and one for TCP sockets, each returning a boolean.
 */
package com.sdk.streamingvpn.consumers;

import java.net.DatagramSocket;
import java.net.Socket;

/**
 * 
 * Protect OpenVPN sockets
 * 
 *
 */
public interface SocketProtector {
	boolean protect(DatagramSocket socket);
	boolean protect(Socket socket);
}
