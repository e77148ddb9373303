/*
 * Defines what every profile store offers, namely lookup, storage and removal of profiles and
 * aliases, bulk load and close, and chooses the implementation at run time. newInstance reads a
 * class name from the manager's configuration, loads that class by name and calls its public
 * constructor that takes a ProfileManager, so any store can be plugged in by configuration.
 * Failures during loading or construction all surface as ProfileStoreException.
 */
package com.caltarex.uaprof.store;

import alcatel.tess.hometop.gateways.utils.Hashtable;

import com.caltarex.uaprof.Profile;
import com.caltarex.uaprof.ProfileException;
import com.caltarex.uaprof.ProfileManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public abstract class ProfileStore {

	public static final String CNF_PROFSTORE_CLASS= "prof.store.profileStoreClass";

	// ==================================================
	// Static methods

	public static ProfileStore newInstance (ProfileManager mngr) throws
        ProfileStoreException {
    String psClass= mngr.getConfig(CNF_PROFSTORE_CLASS);
    if (psClass==null)
      throw new ProfileStoreException("missing parameter "+CNF_PROFSTORE_CLASS);
    Class psc;
    try {
      psc= Class.forName(psClass);
      Class[] types= {ProfileManager.class};
      Object[] vals= {mngr};
      // Only a public constructor taking exactly one ProfileManager is found; any other signature
      // ends in the generic handler below.
      Constructor constructor= psc.getConstructor(types);
      return (ProfileStore) constructor.newInstance(vals);

    } catch (InvocationTargetException ite) {
      // Unwrapping gives the caller the constructor's own error, such as a missing-setting
      // ProfileStoreException, as the cause.
      throw new ProfileStoreException("Could not load profile store class "+psClass, ite.getCause());
    } catch (Exception e) {
      throw new ProfileStoreException("Could not load profile store class "+psClass, e);
    }
  }

	// ==================================================
	// Public Abstract methods

  public abstract Profile getProfile (String profileName) throws
      ProfileException, ProfileStoreException;

  public abstract void addProfile (Profile profile) throws ProfileStoreException;

  public abstract void removeProfile (Profile profile) throws ProfileStoreException;

  public abstract String getAlias (String alias) throws ProfileStoreException;

  public abstract void addAlias (String alias, Profile profile) throws
      ProfileStoreException;

  public abstract void removeAlias (String alias) throws ProfileStoreException;

  public abstract void removeAllProfiles () throws ProfileStoreException;

  public abstract void loadAllProfiles (Hashtable profiles, Hashtable aliases)
      throws ProfileException, ProfileStoreException;

  public abstract void close ();
}
