// Stand-in for the proxy server's client manager: keeps the mux filtering flag it is given.
package alcatel.tess.hometop.gateways.proxylet.nxproxy;

public class PxClientManager {

  private static boolean muxFiltering;

  public static void setMuxFiltering(boolean filtering) {
    muxFiltering = filtering;
  }
}
