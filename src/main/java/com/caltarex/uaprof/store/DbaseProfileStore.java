package com.caltarex.uaprof.store;

import alcatel.tess.hometop.gateways.utils.Charset;
import alcatel.tess.hometop.gateways.utils.Hashtable;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;
import com.caltarex.uaprof.Profile;
import com.caltarex.uaprof.ProfileException;
import com.caltarex.uaprof.ProfileManager;

import java.util.Vector;

/**
 * <p>
 * This implementation of the ProfileStore interface stores Profiles and profile
 * aliases in 2 FastCache tables.
 * </p>
 * <p>
 * Table-ID values are defined in this class. Note: entries in these tables are
 * written without expiry. Profiles that are loaded by a ProfileManager should
 * only be removed by a call to removeProfile().
 * </p>
 */
public class DbaseProfileStore extends ProfileStore {

  /**
   * The Database Table ID used for storing Profiles.
   */
  public static final int PROFILE_TID = 130;

  /**
   * The Database Table ID used for storing Profile aliases.
   */
  public static final int ALIAS_TID = 133;

  // the profile manager
  private ProfileManager mngr;

  /**
   * The necessary constructor.
   * 
   * @param mngr
   *          The instance of ProfileManager which is used internally by this
   *          ProfileStore implementation (the ProfileManager will use this
   *          ProfileStore in return.
   */
  public DbaseProfileStore(ProfileManager mngr) {
    this.mngr = mngr;
  }

  /**
   * Returns the profile identified by the given name.
   * 
   * @param profileName
   * @return the profile found, null otherwise.
   */
  public Profile getProfile(String profileName) throws ProfileStoreException,
      ProfileException {
    byte[] b = null;
    try {
      FastCache fc = NxFastCache.getFastCache();
      // Profiles are keyed by the bytes of their name; the stored value is the profile's
      // toString() text.
      b = fc.get(PROFILE_TID, Charset.makeBytes(profileName));
    } catch (FastCacheException e) {
      // A FastCache error with code -7 yields null instead of an exception. Every other code is
      // wrapped in ProfileStoreException.
      if (e.getCode() == -7)
        return null;
      throw new ProfileStoreException("Could not get profile "
          + profileName + " from database", e);
    }

    // The stored text is parsed back by the profile manager, so it must stay in the form
    // addProfile writes.
    return this.mngr.makeProfile(Charset.makeString(b, 0, b.length),
        profileName);
  }

  /**
   * Adds the passed-in profile into persistent storage. Upon successful return
   * from this call, the profile may be obtained at a later time by name
   * reference only.
   * 
   * @param profile
   *          The profile to register in persistent storage.
   */
  public void addProfile(Profile profile) throws ProfileStoreException {
    try {
      FastCache fc = NxFastCache.getFastCache();
      // Expiry 0 is used, matching the class note that profile entries never expire.
      fc.update(PROFILE_TID, Charset.makeBytes(profile
          .getProfileName()), Charset.makeBytes(profile.toString()),
          0, true);
    } catch (FastCacheException e) {
      throw new ProfileStoreException("Could not add profile "
          + profile.getProfileName() + " in database", e);
    }
  }

  /**
   * Removes the profile from the persistent store.
   * 
   * @param profile
   *          The profile to remove.
   */
  public void removeProfile(Profile profile) throws ProfileStoreException {
    try {
      FastCache fc = NxFastCache.getFastCache();
      // Only the profile table entry is removed; entries in ALIAS_TID naming this profile are left
      // as they are.
      fc.remove(PROFILE_TID, Charset.makeBytes(profile
          .getProfileName()));
    } catch (FastCacheException e) {
      // An error with code -7 on remove is ignored, so removing an absent profile does nothing.
      if (e.getCode() != -7)
        throw new ProfileStoreException(
            "could not remove profile " + profile.getProfileName()
                + " from database", e);
    }
  }

  /**
   * Returns the name of the profile associated to the given alias.
   * 
   * @param alias
   * @return the name of the profile if the alias is known by this store, null
   *         otherwise.
   */
  public String getAlias(String alias) throws ProfileStoreException {
    byte[] b = null;
    try {
      FastCache fc = NxFastCache.getFastCache();
      b = fc.get(ALIAS_TID, Charset.makeBytes(alias));
    } catch (FastCacheException e) {
      if (e.getCode() == -7)
        return null;
      throw new ProfileStoreException("could not get alias from database",
          e);
    }
    // The stored value is the target profile's name, as written by addAlias.
    return Charset.makeString(b, 0, b.length);
  }

  /**
   * Associates the given alias to the given profile.
   * 
   * @param alias
   * @param profile
   */
  public void addAlias(String alias, Profile profile)
      throws ProfileStoreException {
    try {
      FastCache fc = NxFastCache.getFastCache();
      fc.update(ALIAS_TID, Charset.makeBytes(alias), Charset
          .makeBytes(profile.getProfileName()), 0, true);
    } catch (FastCacheException e) {
      throw new ProfileStoreException("could not add alias " + alias
          + " in database", e);
    }
  }

  /**
   * Removes the given alias. If the alias is unknown, do nothing.
   * 
   * @param alias
   *          The alias to remove.
   */
  public void removeAlias(String alias) throws ProfileStoreException {
    try {
      FastCache fc = NxFastCache.getFastCache();
      fc.remove(ALIAS_TID, Charset.makeBytes(alias));
    } catch (FastCacheException e) {
      if (e.getCode() != -7)
        throw new ProfileStoreException("could not remove alias "
            + alias + " from database", e);
    }
  }

  /**
   * Flushes both tables, so aliases are dropped together with the profiles.
   */
  public void removeAllProfiles() throws ProfileStoreException {
    try {
      FastCache fc = NxFastCache.getFastCache();
      fc.flush(PROFILE_TID);
      fc.flush(ALIAS_TID);
    } catch (FastCacheException e) {
      throw new ProfileStoreException(
          "could not remove all profiles from database", e);
    }
  }

  /**
   * Clears both maps and refills them from the tables. Profiles are keyed by getProfileName();
   * aliases map alias to profile name.
   */
  public void loadAllProfiles(Hashtable profiles, Hashtable aliases)
      throws ProfileStoreException, ProfileException {

    profiles.clear();
    aliases.clear();
    try {
      Vector entries = null;
      int cnt = 0;
      FastCache fc = NxFastCache.getFastCache();
      // listSetup and listEntries are a two-step call on the shared FastCache, so the lock is held
      // across both. Entries are processed after it is released.
      synchronized (fc) {
        cnt = fc.listSetup(PROFILE_TID, null, true);
        if (cnt != 0) {
          entries = fc.listEntries(0);
        }
      }
      for (int i = 0; i < cnt; i++) {
        FastCache.Entry entry = (FastCache.Entry) entries.get(i);
        byte[] b = entry.getKey();
        byte[] v = entry.getValue();
        // A profile that fails to parse throws ProfileException out of this method. Maps already
        // filled are not cleared on that path.
        Profile prof = this.mngr.makeProfile(Charset.makeString(v, 0, v.length),
                                             Charset.makeString(b, 0, b.length));
        profiles.put(prof.getProfileName(), prof);
      }
      synchronized (fc) {
        cnt = fc.listSetup(ALIAS_TID, null, true);
        if (cnt != 0) {
          entries = fc.listEntries(0);
        }
      }
      for (int i = 0; i < cnt; i++) {
        FastCache.Entry entry = (FastCache.Entry) entries.get(i);
        byte[] b = entry.getKey();
        byte[] v = entry.getValue();
        try {
          aliases.put(Charset.makeString(b, 0, b.length), Charset.makeString(v, 0, v.length));
        } catch (Exception e) {
          // An alias entry that cannot be converted is deleted from the table, and loading
          // continues.
          fc.remove(ALIAS_TID, b);
        }
      }

    } catch (FastCacheException e) {
      // On a FastCache failure both maps are emptied before throwing, so callers get no partial
      // load from that path.
      profiles.clear();
      aliases.clear();
      throw new ProfileStoreException(
          "Could not load profiles from database", e);
    }
  }

  public void close() {
    // nothing to release here
  }

}
