// Stand-in for the management server's reporter: a public property is the Java system property
// of that name, and null when it is unset.
package com.caltarex.mgmt.reporter;

import com.caltarex.mgmt.bos.PropValue;

public class Reporter {

  public static PropValue getPublicPropertyValue(String module, String name) {
    String value = System.getProperty(name);
    return value == null ? null : new PropValue(value);
  }
}
