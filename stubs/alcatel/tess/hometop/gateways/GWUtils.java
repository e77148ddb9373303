// Stand-in for the proxy server's GWUtils: the HTTP client stand-in (HttpClientFacade) goes
// through java.net and needs no set-up, so initHttpClient has nothing to do.
package alcatel.tess.hometop.gateways;

import alcatel.tess.hometop.gateways.utils.Config;

public class GWUtils {

  public static void initHttpClient(Config config) {
  }
}
