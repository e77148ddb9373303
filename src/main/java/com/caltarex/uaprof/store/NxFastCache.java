/*
 * Holds a single process-wide FastCache, created on first request under a class lock and then
 * returned to every caller.
 */
package com.caltarex.uaprof.store;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;

/**
 * This class manages a FastCache
 * 
 */
public class NxFastCache {

  static FastCache fc= null;

  public static FastCache getFastCache () throws FastCacheException {
    synchronized (NxFastCache.class) {
      if (fc==null)
        fc= new FastCache();
    }
    return fc;
  }
}
