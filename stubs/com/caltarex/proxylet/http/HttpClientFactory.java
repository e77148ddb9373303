// Stand-in for the proxy server's HTTP client factory: builds the HttpClient class named by the
// system property com.caltarex.proxylet.http.HttpClient.class (HttpClientFacade when unset).
package com.caltarex.proxylet.http;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public class HttpClientFactory {

  public static final String CLASS_PROPERTY = "com.caltarex.proxylet.http.HttpClient.class";

  public static HttpClient newHttpClient(String url) throws IOException {
    String name = System.getProperty(CLASS_PROPERTY,
        "alcatel.tess.hometop.gateways.proxylet.http.HttpClientFacade");
    try {
      return (HttpClient) Class.forName(name).getConstructor(String.class).newInstance(url);
    } catch (InvocationTargetException e) {
      throw new IOException("Could not create HTTP client for " + url, e.getCause());
    } catch (ReflectiveOperationException e) {
      throw new IOException("Could not create HTTP client " + name, e);
    }
  }
}
