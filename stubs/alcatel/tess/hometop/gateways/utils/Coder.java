// Stand-in for the proxy server's Coder: encodes a name into letters and digits only (the hex of
// its UTF-8 bytes), so that it can stand unescaped in an LDAP DN.
package alcatel.tess.hometop.gateways.utils;

import java.nio.charset.StandardCharsets;

public class Coder {

  public static String uuencode(String s) {
    StringBuilder sb = new StringBuilder();
    for (byte b : s.getBytes(StandardCharsets.UTF_8))
      sb.append(String.format("%02x", b & 0xff));
    return sb.toString();
  }
}
