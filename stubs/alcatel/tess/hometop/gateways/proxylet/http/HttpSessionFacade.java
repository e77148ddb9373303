// Stand-in for the proxy server's HTTP session: the attributes of one client (its remote id).
package alcatel.tess.hometop.gateways.proxylet.http;

import com.caltarex.proxylet.http.HttpSession;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpSessionFacade implements HttpSession {

  private final String remoteId;
  private final Map attributes = new LinkedHashMap();

  public HttpSessionFacade(String remoteId) {
    this.remoteId = remoteId;
  }

  public String getRemoteId() {
    return remoteId;
  }

  public Object getAttribute(Object name) {
    return attributes.get(name);
  }

  /** With remove true, the attribute is taken out of the session. */
  public Object getAttribute(Object name, boolean remove) {
    return remove ? attributes.remove(name) : attributes.get(name);
  }

  public void setAttribute(Object name, Object value) {
    attributes.put(name, value);
  }

  public Map getAttributes() {
    return attributes;
  }
}
