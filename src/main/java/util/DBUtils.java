/*
 * Opens JDBC connections to a local MariaDB database with fixed credentials, and closes JDBC
 * resources.
 */
package util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DBUtils {

	private static final String URL = "jdbc:mariadb://localhost:3306/backend";
	private static final String USER = "backend";
	private static final String PASSWORD = "backend";

	public static Connection getConnection() {
		try {
			return DriverManager.getConnection(URL, USER, PASSWORD);
		} catch (SQLException e) {
			e.printStackTrace();
			// Callers must check for null.
			return null;
		}
	}

	/**
	 * Closes in reverse order of creation and skips nulls; an exception stops the remaining
	 * closes.
	 */
	public static void closeAll(Connection conn, Statement st, ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
			if (st != null) {
				st.close();
			}
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
