/*
 * Stores device capability profiles and their aliases in two Oracle tables, TAB_UAPROFILE and
 * TAB_UAPROFILE_ALIASES, behind the ProfileStore operations. The constructor reads the JDBC
 * settings from the manager's configuration and initializes the static OracleConnectionPool if it
 * is not yet initialized. Every method then takes a connection from that pool, runs its statements
 * and closes everything in a finally block. Profile text lives in a CLOB column: reads decode it
 * through dumpClob, and writes lock the row with a FOR UPDATE select (inserting an EMPTY_CLOB row
 * first when none exists) before streaming the text in. Writes run with autocommit off and commit
 * only when a row was affected; otherwise they end in a ProfileStoreException.
 */
package cn.com.norverio.wapgw.uaprof.store;

import alcatel.tess.hometop.gateways.utils.Hashtable;
import alcatel.tess.hometop.gateways.utils.Traces;

import cn.com.norverio.wapgw.utils.OracleConnectionPool;

import com.caltarex.uaprof.Profile;
import com.caltarex.uaprof.ProfileException;
import com.caltarex.uaprof.ProfileManager;
import com.caltarex.uaprof.store.ProfileStore;
import com.caltarex.uaprof.store.ProfileStoreException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.sql.CLOB;

/**
 * 用户终端能力信息（UAProf）Oracle数据库读写器
 * <p>
 * 使用表 TAB_UAPROFILE (URL, UAPROFILE) 和 TAB_UAPROFILE_ALIASES (ALIAS, URL)
 * </p>
 */
public class OracleProfileStore extends ProfileStore {
	
	/**
	 * Supplies the configuration read in the constructor and turns stored profile text back into
	 * Profile objects in getProfile and loadAllProfiles.
	 */
	private ProfileManager mngr;
	
	/**
	 * Settings copied from the manager's configuration in the constructor. After construction only
	 * queryTimeout is read again, as the per-statement timeout in seconds.
	 */
	String url = null;
	String uid = null;
	String pwd = null;
	int loginTimeout = 0;
	int queryTimeout = 0;
	int minLimit;
	int maxLimit;

	/**
	 * 构造函数，初始化Oracle数据库读写器
	 * @param mngr 配置文件管理器
	 */
	public OracleProfileStore(ProfileManager mngr) {
		this.mngr = mngr;

		url = mngr.getConfig("wapgw.oracle.jdbc.url");
		uid = mngr.getConfig("wapgw.oracle.jdbc.uid");
		pwd = mngr.getConfig("wapgw.oracle.jdbc.pwd");
		// Integer.parseInt throws NumberFormatException for a missing (null) or non-numeric value,
		// and these lines sit outside the try, so that exception leaves the constructor.
		loginTimeout = Integer.parseInt(mngr.getConfig("wapgw.oracle.login.timeout"));
		queryTimeout = Integer.parseInt(mngr.getConfig("wapgw.oracle.query.timeout"));
		minLimit = Integer.parseInt(mngr.getConfig("wapgw.oracle.connection.minlimit"));
		maxLimit = Integer.parseInt(mngr.getConfig("wapgw.oracle.connection.maxlimit"));

		// The pool name carries the instance suffix, e.g. application.instance "2" gives
		// "OracleConnectionPool_2".
		String pool = "OracleConnectionPool_" + mngr.getConfig("application.instance");
		// The pool is static and shared, so only the first store constructed initializes it. Later
		// stores reuse it with the first store's settings.
		if (!OracleConnectionPool.isInitialized()) {
			try {
				OracleConnectionPool.init(
						url, 
						uid, 
						pwd, 
						loginTimeout,
						queryTimeout,
						minLimit, 
						maxLimit, 
						pool);
			} catch (Exception e) {
				// An init failure is only logged, and the store is still constructed.
				Traces.pxlet.logErr("ERROR: Initialize OracleConnectionPool failed! ", e);
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.caltarex.uaprof.store.ProfileStore#getProfile(java.lang.String)
	 */
	public Profile getProfile(String url) throws ProfileException, ProfileStoreException {
		// The select uses *, and column 2 is read as the CLOB, so this depends on UAPROFILE being
		// the second column (URL, UAPROFILE).
		String query = "select * from TAB_UAPROFILE where URL=?";

		String profile = null;
		if (Traces.pxlet.isEnabled(7))
			Traces.pxlet.logDebug(query);
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rsUAProfile = null;
		try {
			// 取连接
			conn = OracleConnectionPool.getConnection();
			
			// 创建Statement
			stmt = conn.prepareStatement(query);
			// 设置查询超时时间
			stmt.setQueryTimeout(queryTimeout);
			// Here the parameter url, the profile key, shadows the JDBC url field.
			stmt.setString(1, url);

			// 执行查询
			rsUAProfile = stmt.executeQuery();
			// Only the first matching row is read. If no row matches, profile stays null.
			if (rsUAProfile.next()) {
				CLOB clob = (CLOB) rsUAProfile.getObject(2);
				profile = dumpClob(clob);
			}
		} catch (SQLException e) {
			Traces.pxlet.logErr("ERROR: when query uaprof", e);
			throw new ProfileStoreException(e.getMessage());
		} finally {
			try {
				if (rsUAProfile != null)
					rsUAProfile.close();
				if (stmt != null)
					stmt.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				Traces.pxlet.logErr("ERROR: when close database connection", e);
				throw new ProfileStoreException(e.getMessage());
			}
		}
		
		// A missing row, a null CLOB and an empty CLOB all end here as null, meaning "not found".
		// ProfileException from makeProfile propagates to the caller.
		if (profile != null && profile.length() > 0) {
			if (Traces.pxlet.isEnabled(7))
				Traces.pxlet.logDebug("uaprof=" + profile);
			return mngr.makeProfile(profile, url);
		} else {
			return null;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.caltarex.uaprof.store.ProfileStore#addProfile(com.caltarex.uaprof.Profile)
	 */
	public void addProfile(Profile entry) throws ProfileStoreException {
		// FOR UPDATE locks the row so that its CLOB locator can be written within this
		// transaction. The lock holds until the commit or rollback, because autocommit is turned
		// off below.
		String queryUpdate = "select * from TAB_UAPROFILE where URL=? for update";

		// EMPTY_CLOB() creates a CLOB locator in the new row, which the locking select can then
		// return for writing.
		String insert = "insert into TAB_UAPROFILE(URL, UAPROFILE) values(?, EMPTY_CLOB())";
		
		String update = "update TAB_UAPROFILE set UAPROFILE=? where URL=?";
		
		CLOB clob = null;
		Connection conn = null;
		PreparedStatement stmt = null;
		PreparedStatement pssmt = null;
		ResultSet rs = null;
		boolean added = false;
		try {
			conn = OracleConnectionPool.getConnection();
			conn.setAutoCommit(false);
			stmt = conn.prepareStatement(queryUpdate);
			stmt.setQueryTimeout(queryTimeout);
			// The profile name is the URL key of the row.
			stmt.setString(1, entry.getProfileName());
			// 执行查询
			rs = stmt.executeQuery();
			// 将CLOB游标锁定
			if (rs.next()) {
				clob = (CLOB) rs.getClob(2);
			}

			// No existing row: insert one with an empty CLOB, then run the same locking select
			// again to obtain the new row's locator.
			if (clob == null)
			{
				pssmt = conn.prepareStatement(insert);
				pssmt.setQueryTimeout(queryTimeout);
				pssmt.setString(1, entry.getProfileName());
				int c = pssmt.executeUpdate();
				if (c > 0) {
					// Re-executing stmt reuses its bound URL. Under JDBC, executing again closes
					// the statement's previous result set.
					rs = stmt.executeQuery();
					if (rs.next()) {
						clob = (CLOB) rs.getClob(2);
					}
				}
			}

			// If the insert affected no rows, clob stays null here, added stays false and the
			// method ends in the exception at the bottom.
			if (clob != null) {
				// The writer overwrites the CLOB from its start without shortening it, so the old
				// content is cut off first; a shorter profile would otherwise keep its tail.
				clob.truncate(0);
				Writer os = clob.getCharacterOutputStream();
				try {
					// The profile's toString() text is what gets stored and is later given back to
					// makeProfile.
					os.write(entry.toString());
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
					Traces.pxlet.logErr("ERROR: when write uaprof content into clob", e);
					try {
						os.close();
					} catch (IOException e3) {
					}
					// The IOException is turned into a SQLException so that the outer handler
					// rolls the transaction back.
					throw new SQLException(e.getMessage());
				}
				// Commits only after the writer is closed, so the written text is part of the
				// transaction.
				conn.commit();
				added = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			Traces.pxlet.logErr("ERROR: when insert/update uaprof", e);
			// If the rollback itself fails, its error is thrown in place of the original one.
			try {
				if (conn != null)
					conn.rollback();
			} catch (SQLException e2) {
				e2.printStackTrace();
				Traces.pxlet.logErr("ERROR: when rollback insert/update", e2);
				throw new ProfileStoreException(e2.getMessage());
			}
			throw new ProfileStoreException(e.getMessage());
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
				if (pssmt != null)
					pssmt.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				Traces.pxlet.logErr("ERROR: when close databse connection", e);
				throw new ProfileStoreException(e.getMessage());
			}
		}
		
		// Reached without an exception only when no CLOB locator could be obtained.
		if (!added) {
			throw new ProfileStoreException("ERROR: when add profile");
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.caltarex.uaprof.store.ProfileStore#removeProfile(com.caltarex.uaprof.Profile)
	 */
	public void removeProfile(Profile entry) throws ProfileStoreException {
		// Only the profile row is deleted. Alias rows pointing at this URL stay in
		// TAB_UAPROFILE_ALIASES.
		String del = "delete from TAB_UAPROFILE where URL=?";
		
		Connection conn = null;
		PreparedStatement stmt = null;
		boolean removed = false;
		try {
			conn = OracleConnectionPool.getConnection();
			conn.setAutoCommit(false);
			stmt = conn.prepareStatement(del);
			stmt.setString(1, entry.getProfileName());
			int c = stmt.executeUpdate();
			// Zero deleted rows leaves removed false, so removing an unknown profile also throws
			// at the end.
			if (c > 0) {
				conn.commit();
				removed = true;
			}
		} catch (SQLException e) {
			// The SQL error is logged and not rethrown here. The caller still receives the generic
			// exception below, because removed stays false.
			Traces.pxlet.logErr("ERROR: when delete uaprof", e);
			try {
				if (conn != null)
					conn.rollback();
			} catch (SQLException e2) {
				Traces.pxlet.logErr("ERROR: when rollback delete", e2);
			}
		} finally {
			try {
				if (stmt != null)
					stmt.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e3) {
				Traces.pxlet.logErr("ERROR: when close databse connection", e3);
			}
		}
		
		if (!removed) {
			throw new ProfileStoreException("ERROR: when remove profile");
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.caltarex.uaprof.store.ProfileStore#getAlias(java.lang.String)
	 */
	public String getAlias(String alias) throws ProfileStoreException {
		// Column 2 of the alias table is the URL the alias maps to.
		String query = "select * from TAB_UAPROFILE_ALIASES where ALIAS=?";

		if (Traces.pxlet.isEnabled(7))
			Traces.pxlet.logDebug(query);

		String url = null;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rsUrl = null;
		try {
			conn = OracleConnectionPool.getConnection();
			stmt = conn.prepareStatement(query);
			stmt.setQueryTimeout(queryTimeout);
			stmt.setString(1, alias);

			rsUrl = stmt.executeQuery();
			if (rsUrl.next()) {
				url = rsUrl.getString(2);
			}
		} catch (SQLException e) {
			// A SQL error reaches the caller, so that it is not taken for an unknown alias.
			Traces.pxlet.logErr("ERROR: when query alias", e);
			throw new ProfileStoreException(e.getMessage());
		} finally {
			try {
				if (rsUrl != null)
					rsUrl.close();
				if (stmt != null)
					stmt.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e2) {
				Traces.pxlet.logErr("ERROR: when close database connection", e2);
			}
		}
		// Both branches return url; null means the alias is unknown.
		if (url != null) {
			if (Traces.pxlet.isEnabled(7))
				Traces.pxlet.logDebug("url=" + url);
			return url;
		} else {
			return null;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.caltarex.uaprof.store.ProfileStore#addAlias(java.lang.String, com.caltarex.uaprof.Profile)
	 */
	public void addAlias(String alias, Profile profile) throws ProfileStoreException {
		// The lookup runs on its own connection before the write, and its result decides between
		// update and insert.
		boolean existing = false;
		try {
			if (getAlias(alias) != null)
				existing = true;
		} catch (ProfileException e1) {
			Traces.pxlet.logErr("ERROR: when query alias", e1);
			throw new ProfileStoreException(e1.getMessage());
		}

		String insert = "insert into TAB_UAPROFILE_ALIASES(ALIAS, URL) values(?, ?)";
		
		String update = "update TAB_UAPROFILE_ALIASES set URL=? where ALIAS=?";
		
		Connection conn = null;
		PreparedStatement stmt = null;
		boolean added = false;
		try {
			conn = OracleConnectionPool.getConnection();
			conn.setAutoCommit(false);
			// Example: alias "a" already mapped updates URL to the profile name where ALIAS='a'.
			// An unknown alias inserts the pair (alias, profile name). Note the reversed parameter
			// order between the two statements.
			if (existing)
			{
				stmt = conn.prepareStatement(update);
				stmt.setString(1, profile.getProfileName());
				stmt.setString(2, alias);
			}
			else
			{
				stmt = conn.prepareStatement(insert);
				stmt.setString(1, alias);
				stmt.setString(2, profile.getProfileName());
			}
			int c = stmt.executeUpdate();
			// Zero affected rows means no commit, and the method ends in the exception below.
			if (c > 0) {
				conn.commit();
				added = true;
			}
		} catch (SQLException e) {
			// The error is logged and rolled back but not rethrown. The failure surfaces only
			// through added staying false.
			Traces.pxlet.logErr("ERROR: when insert/update alias", e);
			try {
				if (conn != null)
					conn.rollback();
			} catch (SQLException e2) {
				Traces.pxlet.logErr("ERROR: when rollback insert/update", e2);
			}
		} finally {
			try {
				if (stmt != null)
					stmt.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e3) {
				Traces.pxlet.logErr("ERROR: when close databse connection", e3);
			}
		}

		if (!added) {
			throw new ProfileStoreException("ERROR: when add alias");
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.caltarex.uaprof.store.ProfileStore#removeAlias(java.lang.String)
	 */
	public void removeAlias(String alias) throws ProfileStoreException {
		// Only the alias row is deleted; the profile it pointed at is untouched.
		String del = "delete from TAB_UAPROFILE_ALIASES where ALIAS=?";
		
		Connection conn = null;
		PreparedStatement stmt = null;
		boolean removed = false;
		try {
			conn = OracleConnectionPool.getConnection();
			conn.setAutoCommit(false);
			stmt = conn.prepareStatement(del);
			stmt.setString(1, alias);
			int c = stmt.executeUpdate();
			// Deleting an alias that does not exist affects zero rows and therefore throws at the
			// end.
			if (c > 0) {
				conn.commit();
				removed = true;
			}
		} catch (SQLException e) {
			Traces.pxlet.logErr("ERROR: when delete alias", e);
			try {
				if (conn != null)
					conn.rollback();
			} catch (SQLException e2) {
				Traces.pxlet.logErr("ERROR: when rollback delete", e2);
			}
		} finally {
			try {
				if (stmt != null)
					stmt.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e3) {
				Traces.pxlet.logErr("ERROR: when close databse connection", e3);
			}
		}
		
		if (!removed) {
			throw new ProfileStoreException("ERROR: when remove alias");
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.caltarex.uaprof.store.ProfileStore#removeAllProfiles()
	 */
	public void removeAllProfiles() throws ProfileStoreException {
		// Both deletes run in one transaction. They are committed together after the second
		// succeeds, and a failure in either rolls back both.
		String delU = "delete from TAB_UAPROFILE";
		String delA = "delete from TAB_UAPROFILE_ALIASES";
		
		Connection conn = null;
		PreparedStatement stmt = null;
		boolean removed = false;
		try {
			conn = OracleConnectionPool.getConnection();
			conn.setAutoCommit(false);
			stmt = conn.prepareStatement(delU);
			stmt.executeUpdate();
			// The first statement is closed before stmt is reassigned, because the finally block
			// closes only the last one.
			stmt.close();
			stmt = conn.prepareStatement(delA);
			stmt.executeUpdate();
			conn.commit();
			removed = true;
		} catch (SQLException e) {
			Traces.pxlet.logErr("ERROR: when delete all uaprofs", e);
			try {
				if (conn != null)
					conn.rollback();
			} catch (SQLException e2) {
				Traces.pxlet.logErr("ERROR: when rollback delete", e2);
			}
		} finally {
			try {
				if (stmt != null)
					stmt.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e3) {
				Traces.pxlet.logErr("ERROR: when close databse connection", e3);
			}
		}
		
		if (!removed) {
			throw new ProfileStoreException("ERROR: when remove alias");
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.caltarex.uaprof.store.ProfileStore#loadAllProfiles(alcatel.tess.hometop.gateways.utils.Hashtable, alcatel.tess.hometop.gateways.utils.Hashtable)
	 */
	public void loadAllProfiles(Hashtable profiles, Hashtable aliases) throws ProfileException, ProfileStoreException {
		// The maps are cleared first, so after a SQL error they stay empty or partly filled, and
		// the error reaches the caller.
		profiles.clear();
		aliases.clear();

		String queryU = "select * from TAB_UAPROFILE";
		String queryA = "select * from TAB_UAPROFILE_ALIASES";

		Connection conn = null;
		// One Statement runs both queries in turn.
		Statement stmt = null;
		ResultSet rsUAProfile = null;
		ResultSet rsAlias = null;
		try {
			// 取连接
			conn = OracleConnectionPool.getConnection();
			
			// 创建Statement
			stmt = conn.createStatement();
			// 设置查询超时时间
			stmt.setQueryTimeout(queryTimeout);

			// 执行查询
			rsUAProfile = stmt.executeQuery(queryU);
			// A profile whose CLOB cannot be read or whose text makeProfile rejects is logged and
			// skipped. The other rows still load.
			while (rsUAProfile.next()) {
				String url = (rsUAProfile.getString(1));
				CLOB clob = (CLOB) rsUAProfile.getObject(2);
				try {
					String profile = dumpClob(clob);
					// Example: row ("u1", clob) puts key "u1" with the Profile built from the clob
					// text.
					profiles.put(url, mngr.makeProfile(profile, url));
				} catch (Exception e1) {
					Traces.pxlet.logErr("ERROR: when read char uaprof from clob", e1);
				}
			}
			
			// Running the second query on the same statement closes rsUAProfile, whose loop has
			// already finished.
			rsAlias = stmt.executeQuery(queryA);
			while (rsAlias.next()) {
				String alias = (rsAlias.getString(1));
				String url = (rsAlias.getString(2));
				// The alias map holds alias to URL strings, not Profile objects.
				aliases.put(alias, url);
			}
		} catch (SQLException e) {
			Traces.pxlet.logErr("ERROR: when query uaprof", e);
			throw new ProfileStoreException(e.getMessage());
		} finally {
			try {
				if (rsUAProfile != null)
					rsUAProfile.close();
				// Both result sets are closed. Closing one that JDBC already closed is a no-op.
				if (rsAlias != null)
					rsAlias.close();
				if (stmt != null)
					stmt.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				Traces.pxlet.logErr("ERROR: when close database connection", e);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.caltarex.uaprof.store.ProfileStore#close()
	 */
	public void close() {
	}

	/**
	 * 从数据库读取CLOB大文本
	 * @param clob CLOB对象
	 * @return CLOB对象的字符串内容
	 * @throws SQLException
	 */
	private String dumpClob(CLOB clob) throws SQLException {
		// Both null and zero-length CLOBs give null, so callers see an empty profile as absent.
		if (clob == null)
			return null;
		
		// The whole CLOB is read into one char array of its length, cast to int.
		int length = (int)clob.length();
		if (length == 0)
			return null;

		Reader reader = clob.getCharacterStream();

		// Example: length 5000 with reads returning 4096 and then 904 makes off 4096, then 5000,
		// and the loop ends.
		char[] buffer = new char[length];
		int off = 0;
		try {
			// 一次read可能读不满，循环读到结束
			while (off < length) {
				int size = reader.read(buffer, off, length - off);
				// A read returning -1 or 0 stops the loop early. Unfilled slots stay '\0', and new
				// String(buffer) below still includes them.
				if (size <= 0)
					break;
				off += size;
			}
		} catch (Exception e1) {
			Traces.pxlet.logErr("ERROR: when read char uaprof from clob", e1);
			// Read failures become SQLException so that callers handle them on their SQL error
			// path.
			throw new SQLException(e1.getMessage());
		} finally {
			try {
				reader.close();
			} catch (IOException e2) {
			}
		}
		
		return (new String(buffer));
	}
	
	/**
	 * Standalone run: prints both tables to stdout, then inserts one fixed row through a plain
	 * string bind. The connection is taken from the system properties wapgw.oracle.jdbc.url,
	 * wapgw.oracle.jdbc.uid and wapgw.oracle.jdbc.pwd.
	 */
	public static void main(String[] args) {
		Connection conn = null;
		Statement stmt = null;
		PreparedStatement insert = null;
		ResultSet rsUAProfile = null;
		ResultSet rsAlias = null;

		java.util.Hashtable profiles = new java.util.Hashtable();
		java.util.Hashtable aliases = new java.util.Hashtable();
		
		try {
			// Each system property falls back to its literal default. The pool gets timeouts 10
			// and 5, limits 5 and 10, and the name "test".
			OracleConnectionPool.init(
					System.getProperty("wapgw.oracle.jdbc.url", "jdbc:oracle:thin:@203.0.113.10:1521:test"),
					System.getProperty("wapgw.oracle.jdbc.uid", "DB_USER_PLACEHOLDER"), 
					System.getProperty("wapgw.oracle.jdbc.pwd", "DB_PASSWORD_PLACEHOLDER"), 
					10, 
					5,
					5, 
					10, 
					"test");
			conn = OracleConnectionPool.getConnection();

			stmt = conn.createStatement();
			stmt.setQueryTimeout(5);

			rsUAProfile = stmt.executeQuery("select * from TAB_UAPROFILE");
			while (rsUAProfile.next()) {
				// 读取CLOB内容
				CLOB clob = ((CLOB) rsUAProfile.getObject(2));
				
				// Unlike dumpClob, each CLOB is read with a single read call into a buffer of the
				// CLOB's length.
				Reader reader = clob.getCharacterStream();
				int l = (int)clob.length();
				System.out.println("clob.getLength() = " + l);
		
				char[] buffer = new char[l];
				try {
					reader.read(buffer);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				
				String profile = (new String(buffer));
				profiles.put(rsUAProfile.getString(1), profile);
			}
			
			rsAlias = stmt.executeQuery("select * from TAB_UAPROFILE_ALIASES");
			while (rsAlias.next()) {
				aliases.put(rsAlias.getString(1), rsAlias.getString(2));
			}
			
			// Binds the profile text as a plain string instead of going through addProfile's
			// EMPTY_CLOB and locked-write path.
			String query = "insert into TAB_UAPROFILE(URL, UAPROFILE) values(?, ?)";
			insert = conn.prepareStatement(query);
			insert.setString(1, "ccc");
			insert.setString(2, "111222");
			int ii = insert.executeUpdate();
			System.out.println("insert result is " + ii);
			
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rsUAProfile != null)
					rsUAProfile.close();
				if (rsAlias != null)
					rsAlias.close();
				if (stmt != null)
					stmt.close();
				if (insert != null)
					insert.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e2) {
				e2.printStackTrace();
			}
		}
		// Printed after the finally block, even when an earlier step failed, so the output shows
		// whatever rows were collected before the failure.
		System.out.println("Profiles = " + profiles);
		System.out.println("Aliases = " + aliases);
	}
}
