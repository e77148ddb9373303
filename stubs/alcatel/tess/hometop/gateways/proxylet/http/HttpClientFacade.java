// Stand-in for the proxy server's HTTP client: a plain HTTP GET through java.net. Redirects are
// not followed here; callers follow 302 themselves.
package alcatel.tess.hometop.gateways.proxylet.http;

import com.caltarex.proxylet.http.HttpClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HttpClientFacade implements HttpClient {

  private final URL url;
  private final Map requestHeaders = new TreeMap(String.CASE_INSENSITIVE_ORDER);
  private final Map responseHeaders = new TreeMap(String.CASE_INSENSITIVE_ORDER);
  private byte[] response;
  private String reason;

  public static void init() {
  }

  public HttpClientFacade(String url) throws IOException {
    this.url = new URL(url);
  }

  public void setHeader(String name, String value) {
    requestHeaders.put(name, value);
  }

  public int doGET() throws IOException {
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setInstanceFollowRedirects(false);
    for (Object name : requestHeaders.keySet())
      conn.setRequestProperty((String) name, (String) requestHeaders.get(name));
    int code = conn.getResponseCode();
    reason = conn.getResponseMessage();
    for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet())
      if (h.getKey() != null)
        responseHeaders.put(h.getKey(), h.getValue().get(0));
    InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    if (in != null) {
      in.transferTo(body);
      in.close();
    }
    response = body.toByteArray();
    return code;
  }

  public byte[] getResponse() {
    return response;
  }

  public String getReason() {
    return reason;
  }

  public Map getHeaders() {
    return responseHeaders;
  }
}
