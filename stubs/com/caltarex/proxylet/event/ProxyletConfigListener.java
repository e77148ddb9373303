// Stand-in for the proxy server's listener of proxylet parameter changes.
package com.caltarex.proxylet.event;

public interface ProxyletConfigListener {

  void configEvent(ProxyletConfigEvent event);
}
