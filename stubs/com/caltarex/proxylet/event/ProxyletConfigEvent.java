// Stand-in for the proxy server's event that tells a proxylet which parameters changed.
package com.caltarex.proxylet.event;

import com.caltarex.proxylet.ProxyletConfig;

import java.util.EventObject;

public class ProxyletConfigEvent extends EventObject {

  private final String[] changed;

  public ProxyletConfigEvent(ProxyletConfig config, String[] changed) {
    super(config);
    this.changed = changed;
  }

  public String[] getChangedParameters() {
    return changed;
  }

  public ProxyletConfig getProxyletConfig() {
    return (ProxyletConfig) getSource();
  }
}
