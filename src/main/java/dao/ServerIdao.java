/*
 * Operations that the UDP server loop calls, each passed the socket so it can send to devices.
 */
package dao;

import java.net.DatagramSocket;

public interface ServerIdao {

	String receiveBeat(DatagramSocket socket, String code, String ip);

	Boolean transmitData(DatagramSocket socket, String data, String to_code);

	void checkCache(DatagramSocket socket, String code);
}
