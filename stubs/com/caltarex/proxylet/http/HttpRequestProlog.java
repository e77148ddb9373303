// Stand-in for the proxy server's request prolog: here, only the session the request belongs to.
package com.caltarex.proxylet.http;

public class HttpRequestProlog {

  private final HttpSession session;

  public HttpRequestProlog(HttpSession session) {
    this.session = session;
  }

  public HttpSession getSession() {
    return session;
  }
}
