/*
 * Records device heartbeats in the Heart_Beat table and relays UDP messages to a device by its
 * code. receiveBeat upserts the code, IP and current time; getIP reads them back and reports
 * "timeOut" when the last beat is five minutes old or more. sendData sends to that IP on port 1996
 * and waits for an acknowledgement, or hands the data to Cache when the target has timed out.
 * transmitData and checkCache each retry sendData up to three times, checkCache for entries Cache
 * holds for a code.
 */
package dao;

import cache.Cache;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import util.DBUtils;

public class ServerDao implements ServerIdao {

	// 连接超时时间　1000*60*5 ms
	private static final long DURATION = 300000;

	@Override
	public String receiveBeat(DatagramSocket socket, String code, String ip) {
		Connection conn = DBUtils.getConnection();
		PreparedStatement ps = null;
		String insertSql = "replace into Heart_Beat values(?,?,?)";
		int count=0;
		try {
			ps = conn.prepareStatement(insertSql);
			ps.setString(1, code.trim());
			ps.setString(2, ip);
			ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			count += ps.executeUpdate();
			// REPLACE counts 1 for a new row and 2 when an existing row for the same key is
			// deleted and reinserted; both mean the beat was stored.
			if(count==1 || count ==2){
				return "OK";
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return "ERROR";
		}finally{
			DBUtils.closeAll(conn, ps, null);
		}
		return "ERROR";
	}

	/*
	 * 查询指定code的IP
	 * 
	 * @param code 0000000
	 * 
	 * @return String IP地址
	 */
	private String getIP(String code) {
		Connection conn = DBUtils.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "select IP,TIME from Heart_Beat where code=?";
		String ip = "";
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, code);
			rs = ps.executeQuery();
			// 如果此条记录不存在,返回空字符串
			if (!rs.next()) {
				// An empty string tells sendData the code is unknown, so it fails without sending.
				return ip;
			}
			ip = rs.getString(1);
			Timestamp t = rs.getTimestamp(2);
			// A beat 200000 ms old is under 300000 and returns the IP; one 400000 ms old falls
			// through to "timeOut".
			if ((System.currentTimeMillis() - t.getTime()) < DURATION) {
				return ip;
			} 
		} catch (SQLException e) {
			e.printStackTrace();
			return ip;
		}finally{
			DBUtils.closeAll(conn, ps, rs);
		}
		return "timeOut";
	}

	@Override
	public Boolean transmitData(DatagramSocket socket, String data,
			String to_code) {
		// 尝试３次转发
		Boolean isSend=false;
		for (int i = 0; i < 3; i++) {
			isSend = sendData(socket, data, to_code);
			//如果为真则直接退出
			if (isSend) {
				return isSend;
			}
		}
		return isSend;
	}

	private boolean sendData(DatagramSocket socket, String data, String to_code) {
		// Every relayed message is prefixed with "3,".
		byte[] datas = ("3," + data).getBytes();
		try {
			String ip = getIP(to_code);
			if(ip.isEmpty()){
				return false;
			}
			if(ip.equals("timeOut")){
				Cache.addData(to_code, data);
				return true;
			}else{
				InetAddress address = InetAddress.getByName(ip);
				DatagramPacket packet = new DatagramPacket(datas, 0,
						datas.length, address, 1996);
				socket.send(packet);
				// 接收回执
				byte[] buffer = new byte[1024];
				DatagramPacket receivePacket = new DatagramPacket(buffer,
						buffer.length);
				// Blocks on the same socket, so whatever datagram arrives next is read as the
				// reply.
				socket.receive(receivePacket);
				String response = new String(receivePacket.getData());
				System.out.println("ack :" + response);
				// 如果数据到达
				if (response.contains("receiveOK")) {
					return true;
				}
				return false;
			}
		} catch (Exception e) {
			System.out.println(e.toString());
			return false;
		}
	}

	@Override
	public void checkCache(DatagramSocket socket,String code) {
		ArrayList<String> list = Cache.getList(code);
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				String data = list.get(i);
				for (int j = 0; j < 3; j++) {
					if (sendData(socket, data, code) == true) {
						// Only a successful send removes the entry from Cache.
						Cache.RemoveData(code, data);
						break;
					}
				}
			}
		}
	}
}
