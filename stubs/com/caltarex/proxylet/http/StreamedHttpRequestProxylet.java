// Stand-in for the proxy server's request proxylet interface: what the server calls on a proxylet
// that it loads.
package com.caltarex.proxylet.http;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletException;

public interface StreamedHttpRequestProxylet {

  void init(ProxyletConfig config) throws ProxyletException;

  String getProxyletInfo();

  /** 0: the proxylet leaves the request alone; otherwise doRequestHeaders is called. */
  int accept(HttpRequestProlog prolog, HttpHeaders headers);

  int doRequestHeaders(HttpRequestProlog prolog, HttpHeaders headers);

  void doRequestBody(HttpBody body, boolean last);

  void destroy();
}
