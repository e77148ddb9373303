// Stand-in for the proxy server's standard client: only its threading flag.
package alcatel.tess.hometop.gateways.proxylet.service.client.standard;

public class StandardClient {

  public static boolean multiThread = true;
}
