/*
 * Starts Server in a daemon thread and acts as a device over loopback UDP, checking the replies in
 * order. It covers a heartbeat, direct forwarding, and data held back for a device whose heartbeat
 * time is set into the past until its next heartbeat. It also checks malformed and unknown-target
 * commands and a target that never sends receiveOK.
 */
package server;

import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

import org.junit.Test;

import util.DBUtils;

public class ServerTest {

	private DatagramSocket device;

	private void send(String text) throws Exception {
		// text.length() counts chars, which match the byte count only for single-byte text.
		device.send(new DatagramPacket(text.getBytes(), text.length(), InetAddress.getLoopbackAddress(), 1995));
	}

	// 发消息, 依次收到answers; 收到3,data就回执receiveOK
	private void check(String message, String... answers) throws Exception {
		send(message);
		for (String answer : answers) {
			DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
			device.receive(packet);
			assertEquals(answer, new String(packet.getData(), 0, packet.getLength()));
			if (answer.startsWith("3,")) {
				send("receiveOK");
			}
		}
	}

	@Test
	public void heartbeatForwardHoldAndDeliver() throws Exception {
		Thread thread = new Thread(() -> {
			try {
				Server.main(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		thread.setDaemon(true);
		thread.start();
		// Gives main time to bind port 1995 before the first send.
		Thread.sleep(1000);
		device = new DatagramSocket(1996, InetAddress.getByName("127.0.0.1"));
		device.setSoTimeout(15000);

		check("1,T1", "OK");
		check("2,T1,hello", "3,hello", "OK");
		// 心跳超过5分钟: 数据先存起来, 下次心跳时发出
		Connection conn = DBUtils.getConnection();
		PreparedStatement ps = conn.prepareStatement("update Heart_Beat set TIME=? where CODE=?");
		// 600000 ms is ten minutes back.
		ps.setTimestamp(1, new Timestamp(System.currentTimeMillis() - 600000));
		ps.setString(2, "T1");
		assertEquals(1, ps.executeUpdate());
		DBUtils.closeAll(conn, ps, null);
		check("2,T1,a", "OK");
		check("2,T1,b", "OK");
		// OK comes first, then the cached items in the order they were sent.
		check("1,T1", "OK", "3,a", "3,b");
		check("2,T1", "ERROR");
		check("2,T9,x", "ERROR");
		// 无人回执: 试3次后ERROR
		device = new DatagramSocket(0, InetAddress.getByName("127.0.0.3"));
		device.setSoTimeout(15000);
		check("1,T8", "OK");
		check("2,T8,x", "ERROR");
	}
}
