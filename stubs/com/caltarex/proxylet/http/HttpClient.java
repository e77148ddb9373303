// Stand-in for the proxy server's HTTP client interface.
package com.caltarex.proxylet.http;

import java.io.IOException;
import java.util.Map;

public interface HttpClient {

  void setHeader(String name, String value);

  /** Sends the GET and returns the response status. */
  int doGET() throws IOException;

  byte[] getResponse();

  String getReason();

  /** The response headers, by name without regard to case. */
  Map getHeaders();
}
