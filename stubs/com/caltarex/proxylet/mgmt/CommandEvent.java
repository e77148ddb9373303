// Stand-in for the proxy server's management command (here: flush) sent to a proxylet.
package com.caltarex.proxylet.mgmt;

import java.util.EventObject;

public class CommandEvent extends EventObject {

  public CommandEvent(Object source) {
    super(source);
  }
}
