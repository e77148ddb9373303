// Stand-in for the proxy server's NestedException: an exception with a message and a cause.
package alcatel.tess.hometop.gateways.utils;

public class NestedException extends Exception {

  public NestedException(String message) {
    super(message);
  }

  public NestedException(String message, Throwable cause) {
    super(message, cause);
  }
}
