// Stand-in for the proxy server's interface of a proxylet that it monitors and sends commands to.
package com.caltarex.proxylet.mgmt;

public interface Monitorable {

  int[] getCounters();

  int getMajorVersion();

  int getMinorVersion();

  void commandEvent(CommandEvent event);
}
