// Stand-in for an Oracle LOB locator (oracle.sql.CLOB) of the Oracle server stand-in: it reads the
// value of one CLOB column of one row. What is written to its character output stream overwrites
// the value from its first character on, without cutting off what lies past the written text, as an
// Oracle locator does; it is stored into that row, in the connection's transaction, when the stream
// is closed. truncate cuts the value and stores it at once.
package standin.oracle;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import oracle.sql.CLOB;

public class StandInClob extends CLOB {

  private final Connection conn;
  private final String update;
  private final Object key;
  private String text;

  StandInClob(Connection conn, ResultSet row, int column, Clob value) throws SQLException {
    super();
    this.conn = conn;
    this.text = value.getSubString(1, (int) value.length());
    ResultSetMetaData md = row.getMetaData();
    String schema = md.getSchemaName(column);
    String table = md.getTableName(column);
    String keyColumn;
    try (ResultSet pk = conn.getMetaData().getPrimaryKeys(null, schema, table)) {
      if (!pk.next())
        throw new SQLException("table " + table + " has no primary key");
      keyColumn = pk.getString("COLUMN_NAME");
    }
    this.key = row.getObject(keyColumn);
    this.update = "UPDATE \"" + schema + "\".\"" + table + "\" SET \"" + md.getColumnName(column)
        + "\" = ? WHERE \"" + keyColumn + "\" = ?";
  }

  public long length() {
    return text.length();
  }

  public Reader getCharacterStream() {
    return new StringReader(text);
  }

  public Writer getCharacterOutputStream() {
    return new StringWriter() {
      public void close() throws java.io.IOException {
        String written = toString();
        try {
          store(written + text.substring(Math.min(written.length(), text.length())));
        } catch (SQLException e) {
          throw new java.io.IOException(e);
        }
      }
    };
  }

  public void truncate(long len) throws SQLException {
    store(text.substring(0, (int) len));
  }

  private void store(String value) throws SQLException {
    try (PreparedStatement st = conn.prepareStatement(update)) {
      st.setString(1, value);
      st.setObject(2, key);
      st.executeUpdate();
      text = value;
    }
  }
}
