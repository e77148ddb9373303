package cn.com.norverio.wapgw.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.Duration;

import org.apache.commons.dbcp2.BasicDataSource;

/**
 * The process-wide pool of database connections used by OracleProfileStore. A connection taken
 * from getConnection goes back to the pool when it is closed.
 */
public class OracleConnectionPool {

	private static BasicDataSource dataSource = null;

	/**
	 * Opens the pool: at least minLimit connections are kept and at most maxLimit are open at
	 * once. Timeouts are in seconds.
	 */
	public static synchronized void init(String url, String uid, String pwd, int loginTimeout,
			int queryTimeout, int minLimit, int maxLimit, String poolName) throws SQLException {
		DriverManager.setLoginTimeout(loginTimeout);
		BasicDataSource ds = new BasicDataSource();
		ds.setUrl(url);
		ds.setUsername(uid);
		ds.setPassword(pwd);
		ds.setInitialSize(minLimit);
		ds.setMinIdle(minLimit);
		ds.setMaxIdle(maxLimit);
		ds.setMaxTotal(maxLimit);
		ds.setMaxWait(Duration.ofSeconds(loginTimeout));
		ds.setDefaultQueryTimeout(Duration.ofSeconds(queryTimeout));
		try {
			// opens the first minLimit connections, so that a wrong URL fails here
			ds.getConnection().close();
		} catch (SQLException e) {
			ds.close();
			throw e;
		}
		dataSource = ds;
	}

	public static synchronized boolean isInitialized() {
		return dataSource != null;
	}

	public static Connection getConnection() throws SQLException {
		BasicDataSource ds;
		synchronized (OracleConnectionPool.class) {
			ds = dataSource;
		}
		if (ds == null)
			throw new SQLException("OracleConnectionPool is not initialized");
		return ds.getConnection();
	}
}
