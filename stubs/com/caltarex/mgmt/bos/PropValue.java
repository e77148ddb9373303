// Stand-in for the management server's property value.
package com.caltarex.mgmt.bos;

public class PropValue {

  private final Object value;

  public PropValue(Object value) {
    this.value = value;
  }

  public Object getValue() {
    return value;
  }
}
