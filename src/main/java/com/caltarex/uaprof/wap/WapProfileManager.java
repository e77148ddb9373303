package com.caltarex.uaprof.wap;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.uaprof.Profile;
import com.caltarex.uaprof.ProfileException;
import com.caltarex.uaprof.ProfileManager;
import com.caltarex.uaprof.Utils;
import com.caltarex.uaprof.store.ProfileStoreException;

import java.io.InputStream;
import java.util.Properties;

/**
 * This class is the main class to use to manage UAProfiles. It is a profile manager whose profiles are
 * {@link WapProfile} instances.
 * 
 */
public class WapProfileManager extends ProfileManager {

	/**
	 * Contructor. For internal use only.
	 */
	public WapProfileManager() throws ProfileStoreException {
	}

	/**
	 * Constructs and configures the profile manager.
	 * 
	 * @param props
	 *            The WapProfileManager's properties.
	 */
	public WapProfileManager(Properties props) throws ProfileStoreException {
		super(props);
	}

	/**
	 * Constructs and configures the profile manager.
	 * 
	 * @param props
	 *            The WapProfileManager's properties.
	 * @param storeType
	 *            The type of the store to be used. Currently ignored.
	 */
	public WapProfileManager(Properties props, String storeType) throws ProfileStoreException {
		super(props);
	}

	/**
	 * Constructs and configures the profile manager, using the properties obtained from the proxylet config.
	 * 
	 * @param config
	 *            The proxylet config to get the properties from.
	 */
	public WapProfileManager(ProxyletConfig config) throws ProfileStoreException {
		// Properties are taken from the proxylet config before the base class is configured.
		super(Utils.getProperties(config));
	}

	public WapProfileManager(ProxyletConfig config, String storeType) throws ProfileStoreException {
		// Builds from the config properties in the same way as the single-argument config
		// constructor.
		super(Utils.getProperties(config));
	}

	/**
	 * Returns the Wap profile corresponding to a given profile name.
	 * 
	 * @param name
	 *            The String for which to find the profile in the collection.
	 * @return The Wap Profile corresponding to the input profile name.
	 * @exception ProfileException
	 *                When the profile cannot be retrieved.
	 */
	public WapProfile getWapProfile(String name) throws ProfileException {
		// A null result passes the cast unchanged; a profile of another type raises
		// ClassCastException.
		return (WapProfile) getProfile(name);
	}

	/**
	 * Creates and returns a new profile read from a stream.
	 * 
	 * @param is
	 *            An InputStream from which to get the remote resource for the profile.
	 * @param name
	 *            A string which identifies the profile name or alias.
	 * @return The newly created profile object.
	 * @exception ProfileException
	 *                When the profile cannot be created.
	 */
	public WapProfile makeWapProfile(InputStream is, String name) throws ProfileException {
		// Same cast rule as getWapProfile applies to the created profile.
		return (WapProfile) makeProfile(is, name);
	}

	/**
	 * Creates and returns a new profile read from a stream.
	 * 
	 * @param is
	 *            An InputStream from which to get the remote resource for the profile.
	 * @param replace
	 *            a flag which indicates if the existing profiles with the same name as the one being created should be
	 *            replaced.
	 * @param name
	 *            A string which identifies the profile name or alias.
	 * @return The newly created profile object.
	 * @exception ProfileException
	 *                When the profile cannot be created.
	 */
	public WapProfile makeWapProfile(InputStream is, boolean replace, String name) throws ProfileException {
		// The replace flag is passed to the base class unchanged.
		return (WapProfile) makeProfile(is, replace, name);
	}

	/**
	 * Creates and returns a new profile with a certain name and its associated url.
	 * 
	 * @param name
	 *            A string which identifies the profile name or alias.
	 * @param url
	 *            The remote resource or actual filename associated with this profile.
	 * @return The newly created profile object.
	 * @exception ProfileException
	 *                When the profile cannot be created.
	 */
	public WapProfile makeWapProfile(String name, String url) throws ProfileException {
		// The url is handed to the base class as given; the result is cast like the other
		// factories.
		return (WapProfile) makeProfile(name, url);
	}

	/**
	 * Removes a profile from the profile manager.
	 * 
	 * @param name
	 *            A String which is the profile name.
	 * @exception ProfileException
	 *                if the profile cannot be removed.
	 */
	public void removeWapProfile(String name) throws ProfileException {
		// Removal is left to the base class; there is no WAP-specific cleanup.
		super.removeProfile(name);
	}

	/**
	 * Nothing extra happens when a profile is loaded.
	 */
	protected void profileLoaded(Profile profile) {
	}

	protected Profile getProfileInstance(String name) {
		// Each new profile starts as a WapProfile whose components stay empty until its init runs.
		return new WapProfile(name);
	}

}
