// Stand-in for the proxy server's Config: settings loaded from a properties file.
package alcatel.tess.hometop.gateways.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Config {

  private final Properties props = new Properties();

  public Config(String file) throws ConfigException {
    try (InputStream in = new FileInputStream(file)) {
      props.load(in);
    } catch (IOException e) {
      throw new ConfigException("Could not load config " + file, e);
    }
  }

  /** An absent property reads as false. */
  public boolean getBoolean(String name) {
    return Boolean.parseBoolean(props.getProperty(name));
  }
}
