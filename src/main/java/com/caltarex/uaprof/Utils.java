/*
 * Copies every parameter of a ProxyletConfig into a new Properties object, keyed by parameter
 * name.
 */
package com.caltarex.uaprof;

import com.caltarex.proxylet.ProxyletConfig;

import java.util.Enumeration;
import java.util.Properties;

public class Utils {

  public static Properties getProperties(ProxyletConfig config) {
    Properties props = new Properties();
    for (Enumeration e = config.getParameterNames(); e.hasMoreElements();) {
      String key = (String) e.nextElement();
      // Each value is read as a string with a null default.
      props.setProperty(key, config.getStringParameter(key, null));
    }

    return props;
  }

}
