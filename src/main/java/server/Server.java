/*
 * Runs a single-threaded UDP loop. Each datagram is parsed as a comma command, handled through
 * ServerIdao, and answered to its sender. A heartbeat answered OK then triggers checkCache for
 * that code.
 */
package server;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

import dao.ServerDao;
import dao.ServerIdao;

public class Server {

	public static void main(String[] args) throws Exception {
		// 设备监听1996, 服务器监听1995
		DatagramSocket socket = new DatagramSocket(1995);
		// 等待回执3秒
		socket.setSoTimeout(3000);
		ServerIdao dao = new ServerDao();
		while (true) {
			byte[] buffer = new byte[1024];
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
			} catch (SocketTimeoutException e) {
				// With the 3-second timeout, an idle wait simply loops.
				continue;
			}
			// 1,code 心跳; 2,to_code,data 转发
			String[] parts = new String(buffer, 0, packet.getLength()).trim().split(",", 3);
			// The split limit of 3 keeps commas inside the data, so "2,T1,a,b" forwards "a,b"; any
			// unmatched form stays ERROR.
			String answer = "ERROR";
			if (parts[0].equals("1") && parts.length == 2) {
				answer = dao.receiveBeat(socket, parts[1], packet.getAddress().getHostAddress());
			} else if (parts[0].equals("2") && parts.length == 3 && dao.transmitData(socket, parts[2], parts[1])) {
				answer = "OK";
			}
			byte[] out = answer.getBytes();
			socket.send(new DatagramPacket(out, out.length, packet.getSocketAddress()));
			// Runs after the reply is sent, so the device gets OK before its cached data.
			if (parts[0].equals("1") && answer.equals("OK")) {
				dao.checkCache(socket, parts[1]);
			}
		}
	}
}
