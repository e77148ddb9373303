package com.caltarex.uaprof.store;

import alcatel.tess.hometop.gateways.utils.Charset;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;
import com.caltarex.uaprof.ProfileManager;

import java.util.Hashtable;
import java.util.Vector;

/**
 * 
 * This class stores clid-to-profile bindings using a FastCache. <br>
 * <br>
 * User bindings that expire can be defined if the prop,
 * <code>prof.store.userStore.expiry.time</code>, is set to a positive int. A
 * value of zero means the user binding never expires. <br>
 * <br>
 * The Database Table ID used to store clid-profile bindings is defined in this
 * class.
 * 
 */
public class DbaseUserStore extends UserStore {

  /**
   * Key used to retrieve the number of seconds until a clid-profile binding
   * expires.
   */
  public static final String CNF_USERSTORE_EXPIRYTIME = "prof.store.userStore.expiry.time";

  /**
   * the FastCache instance
   */
  private FastCache fc;

  /**
   * the table id where user bindings are stored
   */
  private int table = TABLE_ID;

  /**
   * the table id where user bindings are stored
   */
  public static final int TABLE_ID = 131;

  /**
   * The necessary constructor.
   * 
   * @param mngr
   *          The instance of ProfileManager which is used internally by this
   *          UserStore implementation.
   * @throws UserStoreException
   */
  public DbaseUserStore(ProfileManager mngr) throws UserStoreException {
    super(mngr);
  }

  /**
   * Returns the name of the profile associated to the given clid.
   * 
   * @param clid
   * @return the name of the profile, if it exists, null otherwise
   */
  public synchronized String getUserProfileName(String clid)
      throws UserStoreException {
    byte[] b = null;
    try {
      b = NxFastCache.getFastCache().get(table,
          Charset.makeBytes(clid));
    } catch (FastCacheException e) {
      if (e.getCode() == -7)
        return null;
      throw new UserStoreException("Could not get user profile name for "
          + clid, e);
    }
    return Charset.makeString(b, 0, b.length);
  }

  /**
   * Sets the profile name associated to the given clid.<br>
   * A null value for the profile name unsubscribes the submitted clid.
   * 
   * @param clid
   * @param newProfileName
   */
  public synchronized void setUserProfileName(String clid,
      String newProfileName) throws UserStoreException {
    FastCache fc = null;
    // A null profile name removes the binding. An already absent entry (code -7) is not an error.
    if (newProfileName == null) {
      try {
        fc = NxFastCache.getFastCache();
        fc.remove(table, Charset.makeBytes(clid));
      } catch (FastCacheException e) {
        if (e.getCode() != -7) {
          throw new UserStoreException(
              "Could not set user profile name " + clid, e);
        }
      }
      return;
    }

    // The configured value must parse as an int, otherwise parseInt throws NumberFormatException.
    // Zero or negative means the binding never expires.
    int expiryTime = Integer.parseInt(this.mngr
        .getConfig(CNF_USERSTORE_EXPIRYTIME));
    int expTime = 0;
    if (expiryTime > 0) {
      // Expiry is absolute, in epoch seconds. With now = 1,000,000,000,000 ms and 3600 configured,
      // expTime = 1,000,000,000 + 3600 = 1,000,003,600.
      expTime = (int) (System.currentTimeMillis() / 1000 + expiryTime);
    }
    try {
      fc = NxFastCache.getFastCache();
      fc.update(table, Charset.makeBytes(clid), (newProfileName != null) ? Charset
          .makeBytes(newProfileName)
          : null, expTime, true);
    } catch (FastCacheException e) {
      throw new UserStoreException("Could not set user profile name " + clid, e);
    }

  }

  /**
   * Removes the profile identifd name associated to the given clid.
   * 
   * @param clid
   */
  public synchronized void removeUserProfileName(String clid)
      throws UserStoreException {
    try {
      NxFastCache.getFastCache().remove(table, Charset.makeBytes(clid));
    } catch (FastCacheException e) {
      if (e.getCode() != -7)
        throw new UserStoreException("Could not set user profile name " + clid, e);
    }
  }

  /**
   * Clears the table and fills it with the stored bindings, clid to profile name.
   */
  public synchronized void loadAllUsers(Hashtable users)
      throws UserStoreException {
    users.clear();
    try {
      Vector entries = null;
      int cnt = 0;
      FastCache fc = NxFastCache.getFastCache();
      synchronized (fc) {
        cnt = fc.listSetup(table, null, true);
        if (cnt != 0) {
          entries = fc.listEntries(0);
        }
      }
      for (int i = 0; i < cnt; i++) {
        FastCache.Entry entry = (FastCache.Entry) entries.get(i);
        byte[] b = entry.getKey();
        byte[] v = entry.getValue();
        users.put(Charset.makeString(b, 0, b.length), Charset.makeString(v, 0, v.length));
      }
    } catch (FastCacheException e) {
      users.clear();
      throw new UserStoreException("Could not load users from database", e);
    }
  }

  public void close() {
    // nothing to release here
  }

}
