// Stand-in for the proxy server's StringCaseHashtable: a table whose String keys ignore case.
package alcatel.tess.hometop.gateways.utils;

public class StringCaseHashtable extends java.util.Hashtable {

  public Object getObject(String key) {
    return get(key.toLowerCase());
  }

  public Object putObject(String key, Object value) {
    return put(key.toLowerCase(), value);
  }

  public Object removeObject(String key) {
    return remove(key.toLowerCase());
  }
}
