package com.caltarex.uaprof.store;

import com.caltarex.uaprof.UAProfException;

/**
 * The exception thrown by a UserStore
 */
public class UserStoreException extends UAProfException {

  /**
   * Creates an Exception
   */
  public UserStoreException(String msg) {
    super(msg);
  }

  /**
   * Creates an Exception
   */
  public UserStoreException(String msg, Throwable t) {
    // Keeps t as the cause, as newInstance does with constructor failures.
    super(msg, t);
  }
}
