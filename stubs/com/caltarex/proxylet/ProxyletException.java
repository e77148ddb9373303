// Stand-in for the proxy server's ProxyletException.
package com.caltarex.proxylet;

public class ProxyletException extends Exception {

  public ProxyletException(String message) {
    super(message);
  }
}
