package com.caltarex.uaprof.store;

import com.caltarex.uaprof.ProfileManager;

import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;

/**
 * This abstract class handles the user/profile-name mapping.
 */

public abstract class UserStore {
  /** String that must be defined in config at the installation step */
  public static final String CNF_USERSTORE_CLASS = "prof.store.userStoreClass";

  protected ProfileManager mngr;

  /**
   * Constructor of the UserStore
   */
  public UserStore(ProfileManager mngr) {
    // Kept so that subclasses can reach the manager.
    this.mngr = mngr;
  }

  /**
   * Returns a {@link UserStore UserStore} instance
   * @param mngr The {@link ProfileManager ProfileManager} associated with this UserStore
   */
  public static UserStore newInstance(ProfileManager mngr) throws UserStoreException {
    // The concrete class is named in the configuration. If the entry is absent, creation fails at
    // once.
    String storeClassName = mngr.getConfig(CNF_USERSTORE_CLASS);
    if (storeClassName == null) {
      throw new UserStoreException("missing parameter " + CNF_USERSTORE_CLASS);
    }
    UserStore store = null;
    try {
      // The class must be a UserStore subclass with a public constructor taking exactly one
      // ProfileManager.
      Class classFactory = Class.forName(storeClassName);
      Class[] params = { ProfileManager.class };
      store = (UserStore) classFactory.getConstructor(params).newInstance(new Object[] { mngr });
    }
    catch (InvocationTargetException ite) {
      // The exception thrown by the store's own constructor is unwrapped, so its cause is reported
      // rather than the reflection wrapper.
      throw new UserStoreException("Could not load user store class " + storeClassName,
                                   ite.getCause());
    }
    catch (Exception ex) {
      // Covers a class that is not found, a missing constructor, and a class that is not a
      // UserStore.
      throw new UserStoreException("Could not load user store class", ex);
    }
    return store;
  }

  /**
   * Returns the UAProf profile name of a user.
   */
  public abstract String getUserProfileName(String user) throws UserStoreException;

  /**
   * Registers the UAProf profile name of a user to a UserStore.
   */
  public abstract void setUserProfileName(String user, String uaprofName) throws UserStoreException;

  /**
   * Unregister any UAProf profile name of a user in the UserStore.
   */
  public abstract void removeUserProfileName(String user) throws UserStoreException;

  /**
   * Clears the table and fills it with every user of the UserStore, mapped to its profile name.
   */
  public abstract void loadAllUsers(Hashtable users) throws UserStoreException;

  /**
   * Closes the UserStore (called on Profile Service stop).
   */
  public abstract void close();

}
