// Stand-in for the proxy server's proxylet configuration: the proxylet's parameters, its context
// and the listener it registers for parameter changes.
package com.caltarex.proxylet;

import com.caltarex.proxylet.event.ProxyletConfigListener;

import java.util.Enumeration;
import java.util.Properties;

public class ProxyletConfig {

  private final Properties params;
  private final ProxyletContext context;
  private ProxyletConfigListener listener;

  public ProxyletConfig(Properties params, ProxyletContext context) {
    this.params = params;
    this.context = context;
  }

  public ProxyletContext getProxyletContext() {
    return context;
  }

  public Enumeration getParameterNames() {
    return params.propertyNames();
  }

  public String getStringParameter(String name, String def) {
    return params.getProperty(name, def);
  }

  public boolean getBooleanParameter(String name) throws ProxyletException {
    String value = params.getProperty(name);
    if (value == null)
      throw new ProxyletException("missing parameter " + name);
    return Boolean.parseBoolean(value.trim());
  }

  public boolean getBooleanParameter(String name, boolean def) {
    String value = params.getProperty(name);
    return value == null ? def : Boolean.parseBoolean(value.trim());
  }

  public void setParameter(String name, String value) {
    params.setProperty(name, value);
  }

  public void registerProxyletConfigListener(ProxyletConfigListener l) {
    listener = l;
  }

  public ProxyletConfigListener getProxyletConfigListener() {
    return listener;
  }
}
