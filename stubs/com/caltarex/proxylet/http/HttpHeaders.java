// Stand-in for the proxy server's request headers: names kept in order, found without regard to
// case.
package com.caltarex.proxylet.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HttpHeaders {

  private final Map<String, String> headers = new LinkedHashMap<>();

  public String getHeader(String name) {
    String key = find(name);
    return key == null ? null : headers.get(key);
  }

  public void setHeader(String name, String value) {
    String key = find(name);
    headers.put(key == null ? name : key, value);
  }

  public void removeHeader(String name) {
    String key = find(name);
    if (key != null)
      headers.remove(key);
  }

  public Enumeration getHeaderNames() {
    return Collections.enumeration(new ArrayList<>(headers.keySet()));
  }

  private String find(String name) {
    for (String key : headers.keySet())
      if (key.equalsIgnoreCase(name))
        return key;
    return null;
  }
}
