// Stand-in for the proxy server's ConfigException: a configuration that cannot be read.
package alcatel.tess.hometop.gateways.utils;

public class ConfigException extends NestedException {

  public ConfigException(String message, Throwable cause) {
    super(message, cause);
  }
}
