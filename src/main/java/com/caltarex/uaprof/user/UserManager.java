package com.caltarex.uaprof.user;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.uaprof.Profile;
import com.caltarex.uaprof.ProfileManager;
import com.caltarex.uaprof.store.UserStore;
import com.caltarex.uaprof.store.UserStoreException;

import java.util.Hashtable;
import java.util.Properties;

/**
 * This class is the class to use to manage the map between external user info (e.g. cookie, MSISDN) and the profile name.
 * UserManager is a wrapper around two classes :
 * <br> <br>
 * <code>UserStore</code>, which stores the user - profile name associations.
 * <br>
 * <code>ProfileManager</code>. It is used to make the link between the UserStore and Profile objects.
 * <br><br> <i> You should make sure that all the user profile names correspond to profiles
 * existing in the profile manager.</i>
 */
public class UserManager
{
    private UserStore userStore;
    private ProfileManager mngr;

    /**
     * Return a new UserManager instance.
     * @throws UserManagerException If the user manager could not be initialized.
     */
    public static UserManager newInstance(Properties props, ProfileManager manager) throws UserManagerException
    {
        // Delegates to the constructor, so a store that cannot be created surfaces here as a
        // UserManagerException.
        return new UserManager(manager);
    }

    /**
     * Return a new UserManager instance.
     * @throws UserManagerException If the user manager could not be initialized.
     */
    public static UserManager newInstance(ProxyletConfig config, String type, ProfileManager manager)
            throws UserManagerException
    {
        // Same as the other factory: builds the manager through the constructor and reports store
        // creation failures as UserManagerException.
        return new UserManager(manager);
    }

    /**
     * Constructs a UserManager and creates its user store.
     * @throws UserManagerException The user store could not be created.
     */
    public UserManager(ProfileManager mngr) throws UserManagerException
    {

        // The manager is kept before the store is built and is also handed to
        // UserStore.newInstance. A null manager is accepted here; getUserProfile then returns null
        // even for users that have a stored name.
        this.mngr = mngr;

        try
        {
            this.userStore = UserStore.newInstance(mngr);
        }
        catch (UserStoreException e)
        {
            // Wraps the store's checked exception with its cause, so callers only handle
            // UserManagerException.
            throw new UserManagerException("Could not create user store", e);
        }
    }

    /**
     * Finds and returns the profile for a user id. Actually, the user id is used to retrieve the profile name. This
     * name is used by the profile manager to retrieve the real profile. It is expected that profile names map to loaded
     * profiles !
     * @param userId A String, which identifies the user to get the profile from (cookie, MSISDN ...).
     * @return A Profile object which contains the user profile that corresponds to input user id. Returns null if no
     *         profile name is set for this user or if there is no profile manager.
     * @throws UserManagerException If the profile cannot be retrieved.
     */
    public Profile getUserProfile(String userId) throws UserManagerException
    {
        try
        {
            // The store is queried before the manager check, so store failures are reported even
            // when no profile manager is set.
            String profileName = userStore.getUserProfileName(userId);
            if (profileName == null)
                return null;
            if (mngr == null)
                return null;
            return mngr.getProfile(profileName);
        }
        catch (Throwable t)
        {
            // Any Throwable raised above is rewrapped with the user id in the message, including
            // runtime errors from the store or the profile manager.
            throw new UserManagerException("Could not get user profile for user id " + userId, t);
        }
    }

    public String getUserProfileName(String userId) throws UserManagerException
    {
        try
        {
            // Returns the stored name as is, without checking that a matching profile is loaded.
            return userStore.getUserProfileName(userId);
        }
        catch (Throwable t)
        {
            throw new UserManagerException("Could not get user profile name " + userId, t);
        }
    }

    /**
     * Saves a user - profile name association in the UserStore.
     * @param id A String, which identifies the user to get the profile from (cookie, MSISDN ...).
     * @param name A String, which is the profile name associated to the user.
     * @throws UserManagerException If the profile can not be saved.
     */
    public void setUserProfileName(String id, String name) throws UserManagerException
    {

        try
        {
            // The name is saved as given; nothing here checks that the profile manager knows it.
            userStore.setUserProfileName(id, name);
        }
        catch (Throwable t)
        {
            throw new UserManagerException("Could not set profile for user " + id, t);
        }
    }

    /**
     * Returns every user - profile name association of the UserStore, keyed by user id.
     * @throws UserManagerException If the associations cannot be read.
     */
    public Hashtable getUserProfileNames() throws UserManagerException
    {
        try
        {
            Hashtable users = new Hashtable();
            userStore.loadAllUsers(users);
            return users;
        }
        catch (Throwable t)
        {
            throw new UserManagerException("Could not get the user profile names", t);
        }
    }

    /**
     * Close the user manager by closing its user store.
     */
    public synchronized void close()
    {
        // Runs while holding this object's lock; the lookup and set methods do not take that lock.
        userStore.close();
    }
}
