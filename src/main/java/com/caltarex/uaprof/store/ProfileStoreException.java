/*
 * Reports a profile store failure as a ProfileException, with or without a cause.
 */
package com.caltarex.uaprof.store;

import com.caltarex.uaprof.ProfileException;

public class ProfileStoreException extends ProfileException {

  public ProfileStoreException (String msg) {
    super(msg);
  }

  public ProfileStoreException (String msg, Throwable t) {
    super(msg, t);
  }
}
