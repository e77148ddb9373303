// Stand-in for the proxy server's event raised in a proxylet context.
package com.caltarex.proxylet.event;

import com.caltarex.proxylet.ProxyletContext;

import java.util.EventObject;

public class ProxyletContextEvent extends EventObject {

  public ProxyletContextEvent(Object source, ProxyletContext context) {
    super(source);
  }
}
