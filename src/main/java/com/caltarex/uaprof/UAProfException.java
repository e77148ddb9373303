/*
 * Exception type for this package that passes a message, and optionally a cause, to
 * NestedException.
 */
package com.caltarex.uaprof;

import alcatel.tess.hometop.gateways.utils.NestedException;

public class UAProfException extends NestedException {

  public UAProfException(String message) {
    super(message);
  }

  public UAProfException(String message, Throwable cause) {
    super(message, cause);
  }
}
