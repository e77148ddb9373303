// Stand-in for the proxy server's proxylet context: its log, written to standard error.
package com.caltarex.proxylet;

public class ProxyletContext {

  private final boolean debug;

  public ProxyletContext(boolean debug) {
    this.debug = debug;
  }

  public boolean isDebugEnabled() {
    return debug;
  }

  public void debug(String msg) {
    debug(msg, null);
  }

  public void debug(String msg, Throwable t) {
    if (debug)
      print("DEBUG", msg, t);
  }

  public void log(String msg) {
    print("LOG", msg, null);
  }

  public void log(String msg, Throwable t) {
    print("LOG", msg, t);
  }

  public void warn(String msg) {
    print("WARN", msg, null);
  }

  public void warn(String msg, Throwable t) {
    print("WARN", msg, t);
  }

  private void print(String tag, String msg, Throwable t) {
    System.err.println(tag + " " + msg + (t != null ? " " + t : ""));
  }
}
