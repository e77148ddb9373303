// Stand-in for the proxy server that loads proxylets. It builds the ProxyletConfig and
// ProxyletContext from a properties file of the proxylet's parameters, creates the proxylet and
// calls init; then it reads requests from standard input, each a block of "Header: value" lines
// ended by a blank line, with an optional line "@remote-id <msisdn>" (one session per remote id,
// a fresh one for a request without). For each it calls accept and, when that is not 0,
// doRequestHeaders, and prints both codes, the headers afterwards and the session's attributes
// (a WapProfile by its name and model).
// "@set name=value" changes a parameter and tells the proxylet; "@flush" sends it a CommandEvent.
// At the end of the input it calls destroy.
//
// Usage: java standin.ProxyServer <proxylet class> <parameters file>
package standin;

import alcatel.tess.hometop.gateways.proxylet.http.HttpSessionFacade;

import cn.com.norverio.wapgw.uaprof.UADigest;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.event.ProxyletConfigEvent;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpRequestProlog;
import com.caltarex.proxylet.http.StreamedHttpRequestProxylet;
import com.caltarex.proxylet.mgmt.CommandEvent;
import com.caltarex.proxylet.mgmt.Monitorable;
import com.caltarex.uaprof.wap.WapProfile;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ProxyServer {

  private final StreamedHttpRequestProxylet proxylet;
  private final ProxyletConfig config;
  private final Map<String, HttpSessionFacade> sessions = new HashMap<>();

  public ProxyServer(StreamedHttpRequestProxylet proxylet, ProxyletConfig config) {
    this.proxylet = proxylet;
    this.config = config;
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.err.println("Usage: java standin.ProxyServer <proxylet class> <parameters file>");
      System.exit(1);
    }
    Properties params = new Properties();
    try (InputStream in = new FileInputStream(args[1])) {
      params.load(in);
    }
    ProxyletConfig config =
        new ProxyletConfig(params, new ProxyletContext(Boolean.getBoolean("proxylet.debug")));
    StreamedHttpRequestProxylet proxylet =
        (StreamedHttpRequestProxylet) Class.forName(args[0]).getConstructor().newInstance();
    proxylet.init(config);
    System.out.println("init: " + proxylet.getProxyletInfo());
    new ProxyServer(proxylet, config).run(new BufferedReader(new InputStreamReader(System.in)));
    proxylet.destroy();
    System.out.println("destroyed");
  }

  void run(BufferedReader in) throws Exception {
    HttpHeaders headers = new HttpHeaders();
    String remoteId = null;
    boolean request = false;
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      if (line.startsWith("@set ")) {
        String[] param = line.substring(5).split("=", 2);
        config.setParameter(param[0].trim(), param[1].trim());
        config.getProxyletConfigListener()
            .configEvent(new ProxyletConfigEvent(config, new String[] {param[0].trim()}));
        System.out.println("set " + param[0].trim() + "=" + param[1].trim());
      } else if (line.equals("@flush")) {
        ((Monitorable) proxylet).commandEvent(new CommandEvent(this));
        System.out.println("flushed");
      } else if (line.startsWith("@remote-id ")) {
        remoteId = line.substring(11).trim();
        request = true;
      } else if (line.trim().isEmpty()) {
        if (request)
          handle(remoteId, headers);
        headers = new HttpHeaders();
        remoteId = null;
        request = false;
      } else {
        int colon = line.indexOf(':');
        headers.setHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        request = true;
      }
    }
    if (request)
      handle(remoteId, headers);
  }

  private void handle(String remoteId, HttpHeaders headers) {
    HttpSessionFacade session = remoteId == null ? new HttpSessionFacade(null)
        : sessions.computeIfAbsent(remoteId, HttpSessionFacade::new);
    HttpRequestProlog prolog = new HttpRequestProlog(session);
    System.out.println("request from " + remoteId);
    int accept = proxylet.accept(prolog, headers);
    System.out.println("accept: " + accept);
    if (accept != 0)
      System.out.println("doRequestHeaders: " + proxylet.doRequestHeaders(prolog, headers));
    for (Enumeration e = headers.getHeaderNames(); e.hasMoreElements();) {
      String name = (String) e.nextElement();
      System.out.println("header " + name + ": " + headers.getHeader(name));
    }
    for (Object o : session.getAttributes().entrySet()) {
      Map.Entry attr = (Map.Entry) o;
      System.out.println("attribute " + attr.getKey() + ": " + describe(attr.getValue()));
    }
    System.out.println();
  }

  private static String describe(Object value) {
    if (value instanceof WapProfile)
      return "WapProfile " + ((WapProfile) value).getProfileName() + " model "
          + ((WapProfile) value).getHardwarePlatform().getModel();
    if (value instanceof UADigest) {
      UADigest d = (UADigest) value;
      return "UADigest id=" + d.getId() + " uas=" + d.getUas() + " uaprofurl=" + d.getUaprofurl()
          + " accept=" + d.getAccept() + " charset=" + d.getAcceptCharset()
          + " encoding=" + d.getAcceptEncoding();
    }
    return String.valueOf(value);
  }
}
