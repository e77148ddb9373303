// Stand-in for the proxy server's HTTP session interface.
package com.caltarex.proxylet.http;

public interface HttpSession {

  /** The client's id (its MSISDN), or null. */
  String getRemoteId();

  Object getAttribute(Object name);

  void setAttribute(Object name, Object value);
}
