// Stand-in for the proxy server's Charset utility: strings to and from UTF-8 bytes.
package alcatel.tess.hometop.gateways.utils;

import java.nio.charset.StandardCharsets;

public class Charset {

  public static byte[] makeBytes(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  public static String makeString(byte[] b, int off, int len) {
    return new String(b, off, len, StandardCharsets.UTF_8);
  }
}
