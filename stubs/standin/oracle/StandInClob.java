// Stand-in for an Oracle LOB locator (oracle.sql.CLOB) of the Oracle server stand-in: it reads the
// value of one CLOB column of one row, and what is written to its character output stream is
// stored into that row, in the connection's transaction, when the stream is closed.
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
        try (PreparedStatement st = conn.prepareStatement(update)) {
          st.setString(1, toString());
          st.setObject(2, key);
          st.executeUpdate();
          text = toString();
        } catch (SQLException e) {
          throw new java.io.IOException(e);
        }
      }
    };
  }
}
