// Stand-in for the Oracle database server: a JDBC driver for URLs jdbc:standin:oracle:<file>
// that keeps the tables in an embedded H2 database file (Oracle mode), so that separate runs share
// them. It applies sql/uaprofile-oracle.sql when the tables are missing, gives SQL an EMPTY_CLOB()
// function, and hands CLOB columns back as oracle.sql.CLOB (StandInClob).
package standin.oracle;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.rowset.serial.SerialClob;

public class OracleServerDriver implements Driver {

  public static final String PREFIX = "jdbc:standin:oracle:";
  public static final String SCHEMA = "/sql/uaprofile-oracle.sql";

  static {
    try {
      DriverManager.registerDriver(new OracleServerDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  /** EMPTY_CLOB(): an empty CLOB, which unlike an empty string is not NULL. */
  public static Clob emptyClob() throws SQLException {
    return new SerialClob(new char[0]);
  }

  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url))
      return null;
    Connection h2 = new org.h2.Driver().connect(
        "jdbc:h2:file:" + url.substring(PREFIX.length()) + ";MODE=Oracle", info);
    try (Statement st = h2.createStatement()) {
      if (!h2.getMetaData().getTables(null, null, "TAB_UAPROFILE", null).next())
        for (String sql : schema().split(";"))
          if (!sql.isBlank())
            st.execute(sql);
      st.execute("CREATE ALIAS IF NOT EXISTS EMPTY_CLOB FOR '"
          + OracleServerDriver.class.getName() + ".emptyClob'");
    }
    return (Connection) wrap(h2, Connection.class, h2);
  }

  private static String schema() throws SQLException {
    try (InputStream in = OracleServerDriver.class.getResourceAsStream(SCHEMA)) {
      StringBuilder sb = new StringBuilder();
      for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n"))
        if (!line.trim().startsWith("--"))
          sb.append(line).append('\n');
      return sb.toString();
    } catch (IOException | NullPointerException e) {
      throw new SQLException("cannot read " + SCHEMA, e);
    }
  }

  /** Wraps statements and result sets, so that CLOB columns come back as StandInClob. */
  private static Object wrap(Object target, Class<?> type, Connection h2) {
    return Proxy.newProxyInstance(OracleServerDriver.class.getClassLoader(), new Class<?>[] {type},
        (proxy, method, args) -> {
          Object r;
          try {
            r = method.invoke(target, args);
          } catch (InvocationTargetException e) {
            throw e.getCause();
          }
          if (r instanceof ResultSet)
            return wrap(r, ResultSet.class, h2);
          if (r instanceof PreparedStatement)
            return wrap(r, PreparedStatement.class, h2);
          if (r instanceof Statement)
            return wrap(r, Statement.class, h2);
          if (r instanceof Clob && target instanceof ResultSet && args[0] instanceof Integer)
            return new StandInClob(h2, (ResultSet) target, (Integer) args[0], (Clob) r);
          return r;
        });
  }

  public boolean acceptsURL(String url) {
    return url != null && url.startsWith(PREFIX);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() {
    return 1;
  }

  public int getMinorVersion() {
    return 0;
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
