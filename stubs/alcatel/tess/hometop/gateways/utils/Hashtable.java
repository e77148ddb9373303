// Stand-in for the proxy server's Hashtable utility: a plain java.util.Hashtable.
package alcatel.tess.hometop.gateways.utils;

public class Hashtable extends java.util.Hashtable {
}
