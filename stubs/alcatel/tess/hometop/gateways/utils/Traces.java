// Stand-in for the proxy server's trace utility: the Traces.pxlet logger, written to standard error.
package alcatel.tess.hometop.gateways.utils;

public class Traces {

  /** Levels as isEnabled takes them: 3 error, 4 warning, 7 debug. */
  public static final Traces pxlet = new Traces(Integer.getInteger("traces.level", 4).intValue());

  private final int level;

  private Traces(int level) {
    this.level = level;
  }

  public boolean isEnabled(int lvl) {
    return lvl <= level;
  }

  public void logErr(String msg, Throwable t) {
    log(3, "ERROR", msg, t);
  }

  public void logWarn(String msg, Throwable t) {
    log(4, "WARN", msg, t);
  }

  public void logDebug(String msg) {
    log(7, "DEBUG", msg, null);
  }

  public void logDebug(String msg, Throwable t) {
    log(7, "DEBUG", msg, t);
  }

  private void log(int lvl, String tag, String msg, Throwable t) {
    if (!isEnabled(lvl))
      return;
    System.err.println(tag + " " + msg + (t != null ? " " + t : ""));
  }
}
