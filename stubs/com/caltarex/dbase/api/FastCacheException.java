// Stand-in for the FastCache database client's exception; code -7 means no such key.
package com.caltarex.dbase.api;

public class FastCacheException extends Exception {

  private final int code;

  public FastCacheException(String message, int code) {
    super(message + " (code " + code + ")");
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
