/*
 * Keeps in-memory caches of device profiles, user-agent digests and the name mappings that lead to
 * them, backed by stores chosen through configuration. Two static tables are shared. profiles maps
 * a profile name or digest id to a UADigest or to an accept digest string, and aliases maps an
 * alias or user-agent key to a profile name or digest id. The constructor builds the stores and
 * preloads digests into both tables. Digest lookups then read only the caches, getProfile always
 * goes to the profile store, and add methods write to a store before touching the cache.
 * Subclasses pick the concrete Profile type and react to each parsed one.
 */
package com.caltarex.uaprof;

import alcatel.tess.hometop.gateways.utils.Hashtable;
import alcatel.tess.hometop.gateways.utils.Traces;

import cn.com.norverio.wapgw.uaprof.ProfileDigest;
import cn.com.norverio.wapgw.uaprof.ProfileDigestFcdbImpl;
import cn.com.norverio.wapgw.uaprof.UADigest;
import cn.com.norverio.wapgw.uaprof.store.UADigestStore;

import com.caltarex.mgmt.bos.PropValue;
import com.caltarex.mgmt.reporter.Reporter;
import com.caltarex.uaprof.store.ProfileStore;
import com.caltarex.uaprof.store.ProfileStoreException;
import com.caltarex.uaprof.wap.HardwarePlatform;
import com.caltarex.uaprof.wap.SoftwarePlatform;
import com.caltarex.uaprof.wap.WapProfile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public abstract class ProfileManager {
	/**
	 * Static, so every manager shares it and each constructor call replaces it with an empty
	 * table. Values are of mixed types: UADigest objects under digest ids, and
	 * "accept|charset|encoding" strings under profile names or URLs. Readers must check the type
	 * with instanceof.
	 */
	private static Hashtable profiles;

	/**
	 * Also gets alias-to-profile-name entries from getProfile and addAlias, so a value may be
	 * either a digest id or a profile name.
	 */
	private static Hashtable aliases;// alias--uaDigestID

	private ProfileStore profileStore;

	private ProfileDigest profileDigest;

	private UADigestStore uaDigestStore;

	/**
	 * Read through getConfig; UADigestStore.newInstance looks up its class name here.
	 */
	private Properties cnf;

	private static final String PROP_MODULE_NAME = "Proxylet Configuration";

	// Property name
	private static final String PROP_PREFIX = "pxlet.0.";

	private static final String PROP_UAPROF_PROFILE_STORE_CLASS = "prof.store.profileStoreClass";

	private static final String DEFAULT_PROFILE_STORE_CLASS = "com.caltarex.uaprof.store.DbaseProfileStore";

	private static final String PROP_UAPROF_USER_STORE_CLASS = "prof.store.userStoreClass";

	private static final String DEFAULT_USER_STORE_CLASS = "com.caltarex.uaprof.store.DbaseUserStore";

	/**
	 * Same key as UADigestStore.CNF_UADIGESTSTORE_CLASS, so when nothing is published, the default
	 * below is the class that factory loads.
	 */
	private static final String PROP_UAPROF_UADIGEST_STORE_CLASS = "prof.store.uaDigestStoreClass";

	private static final String DEFAULT_UADIGEST_STORE_CLASS = "cn.com.norverio.wapgw.uaprof.store.DbaseUADigestStore";

	private static final String PROP_UAPROF_USER_STORE_EXPIRYTIME = "prof.store.userStore.expiry.time";

	private static final String DEFAULT_USER_STORE_EXPIRYTIME = "0";

	private static final String PROP_UAPROF_LDAP_URL = "prof.store.ldap.url";

	private static final String DEFAULT_LDAP_URL = "ldap://localhost:389";

	private static final String PROP_UAPROF_LDAP_ADMINDN = "prof.store.ldap.adminDn";

	private static final String DEFAULT_LDAP_ADMINDN = "cn=Manager,c=fr";

	private static final String PROP_UAPROF_LDAP_ADMINPASS = "prof.store.ldap.adminPass";

	private static final String DEFAULT_LDAP_ADMINPASS = "secret";

	private static final String PROP_UAPROF_LDAP_ROOTDN = "prof.store.ldap.rootDN";

	private static final String DEFAULT_LDAP_ROOTDN = "c=fr";

	private static final String PROP_UAPROF_OBJCLASS = "prof.store.ldap.objectClass";

	private static final String DEFAULT_OBJCLASS = "person";

	private static final String PROP_UAPROF_LDAP_ATTRKEY = "prof.store.ldap.attrKey";

	private static final String DEFAULT_LDAP_ATTRKEY = "cn";

	private static final String PROP_UAPROF_LDAP_ATTRVAL = "prof.store.ldap.attrVal";

	private static final String DEFAULT_LDAP_ATTRVAL = "sn";

	/**
	 * Builds the configuration from published properties, using the defaults in uapPropMap key by
	 * key.
	 */
	protected ProfileManager() throws ProfileStoreException {
		this(getFcProperties());
	}

	protected ProfileManager(Properties props) throws ProfileStoreException {
		cnf = props;

		profiles = new Hashtable();
		aliases = new Hashtable();

		profileStore = ProfileStore.newInstance(this);

		// init runs before loadAllUADigests, which fills profiles and aliases in place. Any
		// failure here, including a missing or unloadable store class, is rethrown as a
		// ProfileStoreException.
		try {
			profileDigest = new ProfileDigestFcdbImpl(this);
			uaDigestStore = UADigestStore.newInstance(this);
			uaDigestStore.init();
			uaDigestStore.loadAllUADigests(profiles, aliases);
		}
		catch (Exception e) {
			throw new ProfileStoreException(
					"ProfileDigestFcdbImpl instance error.", e);
		}
	}

	/**
	 * Fills the shared tables from the profile store. Store errors pass through unchanged, and any
	 * other ProfileException is wrapped as a ProfileStoreException.
	 */
	public synchronized void loadProfiles() throws ProfileStoreException {
		try {
			this.profileStore.loadAllProfiles(this.profiles, this.aliases);
		}
		catch (ProfileStoreException e) {
			throw e;
		}
		catch (ProfileException e) {
			throw new ProfileStoreException("Could not load profile", e);
		}
	}

	public synchronized void loadProfileDigests() throws ProfileStoreException {
		try {
			profileDigest.init();
		}
		catch (Exception e) {
			throw new ProfileStoreException("Could not load profile", e);
		}
	}

	public synchronized void updateProfiles() throws ProfileStoreException {

	}

	/**
	 * Changes only the cache and writes nothing to the store. A non-blank id maps the key and
	 * returns the id it replaced. A null or blank id such as "  " removes the key and returns the
	 * removed value, or null if there was none.
	 */
	public synchronized String updateUADigestIDCache(String uaKey,
			String uaDigestID) {
		if ((uaDigestID != null) && (uaDigestID.trim().length() > 0)) {
			return (String) aliases.put(uaKey, uaDigestID);
		}
		else {
			return (String) aliases.remove(uaKey);
		}
	}

	public synchronized String getUADigestID(String uaKey) {
		return getUADigestIDFromCache(uaKey);
	}

	public synchronized void addUADigestID(String uaKey, String uaDigestID)
			throws ProfileException {
		// The store is written first, so if it throws, the cache keeps its old mapping.
		uaDigestStore.addUADigestID(uaKey, uaDigestID);
		aliases.put(uaKey, uaDigestID);
	}

	/**
	 * Changes only the cache. A non-null digest replaces whatever was under the id and returns the
	 * old value only if that was a UADigest. Null removes the entry only when it holds a UADigest,
	 * so a digest string under the same id is kept.
	 */
	public synchronized UADigest updateUADegistCache(String uaDigestID,
			UADigest uaDigest) {
		if (uaDigest != null) {
			Object old = profiles.put(uaDigestID, uaDigest);
			return (old instanceof UADigest) ? (UADigest) old : null;
		}
		else if (profiles.get(uaDigestID) instanceof UADigest) {
			return (UADigest) profiles.remove(uaDigestID);
		}
		return null;
	}

	public synchronized UADigest getUADigest(String uaDigestID) {
		return getUADigestFromCache(uaDigestID);
	}

	public synchronized void addUADigest(UADigest uaDigest)
			throws ProfileException {
		uaDigestStore.addUADigest(uaDigest);
		profiles.put(uaDigest.getId(), uaDigest);
	}

	/**
	 * Builds a new digest that is neither cached nor stored. Accept lists are joined with commas,
	 * a blank user agent or upload URL is left out, and a fresh id comes from the store. A null
	 * profile gives null, and any failure, including id generation, becomes a single
	 * ProfileException.
	 */
	public UADigest getUADigestFromWapProfile(WapProfile wapProfile)
			throws ProfileException {
		if (wapProfile == null) {
			return null;
		}
		String uaid = null;
		String accept = null;
		String acceptCharset = null;
		String acceptEncoding = null;
		String uaprofurl = null;
		try {
			UADigest uaDigest = new UADigest();
			SoftwarePlatform swPf = wapProfile.getSoftwarePlatform();
			if (swPf != null) {
				accept = convertString(swPf.getCcppAccept());
				acceptCharset = convertString(swPf.getCcppAcceptCharset());
				acceptEncoding = convertString(swPf.getCcppAcceptEncoding());

				uaDigest.setAccept(accept);
				uaDigest.setAcceptCharset(acceptCharset);
				uaDigest.setAcceptEncoding(acceptEncoding);
			}
			HardwarePlatform hwPf = wapProfile.getHardwarePlatform();
			if (hwPf != null) {
				String uaKey = hwPf.getUserAgent();
				if ((uaKey != null) && (uaKey.trim().length() > 0)) {
					uaDigest.addUA(uaKey);
				}
				uaprofurl = hwPf.getTerminalUploadURL();
				if ((uaprofurl != null) && (uaprofurl.trim().length() > 0)) {
					uaDigest.setUaprofurl(uaprofurl);
				}
			}
			uaid = uaDigestStore.generateUADigestID();
			uaDigest.setId(uaid);
			return uaDigest;
		}
		catch (Exception e) {
			throw new ProfileException("Get UADigest from WAP profile error");
		}
	}

	public synchronized String updateProfDegistCache(String uaDigestID,
			String profileName) {
		// profiles holds UADigests and digest strings under the same ids: a UADigest stays
		if (profiles.get(uaDigestID) instanceof UADigest) {
			return null;
		}
		// Otherwise stores the digest string and returns the previous value only if it was a
		// string.
		Object old = profiles.put(uaDigestID, profileName);
		return (old instanceof String) ? (String) old : null;
	}

	/**
	 * Also resolves through one alias hop via getProfileFromCache; a UADigest found there gives
	 * null.
	 */
	public synchronized String getProfileDigest(String uaDigestID) {
		Object digest = getProfileFromCache(uaDigestID);
		return (digest instanceof String) ? (String) digest : null;
	}

	/**
	 * Always reads from the store. The store first resolves an alias, and that alias is remembered
	 * in the aliases table. The profile is then read under its real name, and its digest string is
	 * cached if it is a WapProfile.
	 */
	public synchronized Profile getProfile(String profileName)
			throws ProfileException {
		Profile profile = null;
		String realName;
		// we have to parse the profile
		if (profile == null) {
			// first, try to find the profile accross the aliases
			realName = profileStore.getAlias(profileName);
			if (realName != null) {
				aliases.put(profileName, realName);
				profileName = realName;
			}
			profile = profileStore.getProfile(profileName);
			cacheDigest(profile);
		}
		return profile;
	}

	/**
	 * Only a WapProfile with a software platform is cached. For example, accept
	 * {"text/html","image/gif"}, charset {"utf-8"} and a null encoding give
	 * "text/html,image/gif|utf-8|" under the profile name.
	 */
	private void cacheDigest(Profile profile) throws ProfileStoreException {
		if (profile instanceof WapProfile) {
			SoftwarePlatform swPf = ((WapProfile) profile)
					.getSoftwarePlatform();

			if (swPf != null) {
				String accept = convertString(swPf.getCcppAccept());
				String acceptCharset = convertString(swPf
						.getCcppAcceptCharset());
				String acceptEncoding = convertString(swPf
						.getCcppAcceptEncoding());
				profiles.put(profile.getProfileName(), accept + "|"
						+ acceptCharset + "|" + acceptEncoding);
			}
		}
	}

	public synchronized void addProfile(Profile profile)
			throws ProfileStoreException {
		profileStore.addProfile(profile);
		cacheDigest(profile);
	}

	/**
	 * Stores the URL with three empty digest fields and caches "||", the same string cacheDigest
	 * builds from three null lists. isKnownProfile is then true for that URL, and getProfileDigest
	 * returns "||".
	 */
	public synchronized void addErrorProfile(String url)
			throws ProfileStoreException {
		try {
			profileDigest.insert(url, "", "", "");
			profiles.put(url, "||");
		}
		catch (Exception e) {
			throw new ProfileStoreException(
					"ProfileDigestFcdbImpl store profil degist error", e);
		}
	}

	/**
	 * Null gives an empty string. Otherwise a comma is added after each element and the last one
	 * is dropped, e.g. {"a","b"} becomes "a,b," and then "a,b". A null element is added as the
	 * text "null".
	 */
	private String convertString(String[] str) throws ProfileStoreException {
		if (str == null) {
			return "";
		}
		try {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < str.length; i++) {
				sb.append(str[i] + ",");
			}
			String result = sb.toString();
			// remove the last ","
			if (result.length() > 1) {
				result = result.substring(0, result.length() - 1);
			}
			return result;
		}
		catch (Exception e) {
			throw new ProfileStoreException(
					"ProfileManager convertString error,skip this profile");
		}
	}

	protected synchronized void removeProfile(String profileName)
			throws ProfileStoreException {
		// remove the profile itself
		// first, update the aliases
		// parse the hastable to find theProfile-aliases
		Enumeration enumeration;
		String en_ProfileName;
		String en_AliasValue;
		String main_ProfileName;
		// If the name is itself an alias, that alias is removed from the cache and the store, and
		// its target becomes the profile to delete.
		String pName = (String) aliases.remove(profileName);
		if (pName != null) {
			profileStore.removeAlias(profileName);
			main_ProfileName = pName;
		}
		else {
			// are removing the profile name itself
			main_ProfileName = profileName;
		}

		// Every remaining alias whose target matches ignoring case is collected in a list first
		// and removed from the cache and the store after the enumeration ends.
		enumeration = aliases.keys();
		ArrayList aliasList = new ArrayList();
		while (enumeration.hasMoreElements()) {
			en_ProfileName = (String) enumeration.nextElement();
			en_AliasValue = (String) aliases.get(en_ProfileName);
			if (en_AliasValue.equalsIgnoreCase(main_ProfileName)) {
				aliasList.add(en_ProfileName);
			}
		}
		for (int i = 0; i < aliasList.size(); i++) {
			en_ProfileName = (String) aliasList.get(i);
			aliases.remove(en_ProfileName);
			profileStore.removeAlias(en_ProfileName);
		}
		profiles.remove(main_ProfileName);
		// The store is handed a WapProfile built from just the name, not a loaded one.
		WapProfile profile = new WapProfile(main_ProfileName);
		if (profile != null) {
			profileStore.removeProfile(profile);
		}
	}

	/**
	 * An alias already in the cache is left as it is, even if it points to another profile, and
	 * nothing is written to the store.
	 */
	public synchronized void addAlias(String alias, Profile profile)
			throws ProfileStoreException {
		if (aliases.get(alias) != null) {
			return;
		}
		profileStore.addAlias(alias, profile);
		aliases.put(alias, profile.getProfileName());
	}

	/**
	 * True for any cached value, whether a digest string or a UADigest, found directly or through
	 * one alias hop.
	 */
	public synchronized boolean isKnownProfile(String name) {
		return getProfileFromCache(name) != null;
	}

	/**
	 * Clears only the in-memory tables; the stores are not touched and nothing reloads the tables
	 * here.
	 */
	public synchronized void flushCache() {
		profiles.clear();
		aliases.clear();

	}

	/**
	 * Copies every key, including user-agent keys, into a new table, so the returned enumeration
	 * is not tied to the aliases table.
	 */
	public synchronized Enumeration aliases() {
		String ps;
		Enumeration profileStringEnum = aliases.keys();
		Hashtable aliasesTotal = new Hashtable();
		while (profileStringEnum.hasMoreElements()) {
			ps = (String) profileStringEnum.nextElement();
			aliasesTotal.put(ps, ps);
		}

		return aliasesTotal.keys();
	}

	/**
	 * Keys whose target equals profileName ignoring case, copied the same way as aliases().
	 */
	public synchronized Enumeration aliases(String profileName) {
		String ps;
		String alias;
		Enumeration profileStringEnum = aliases.keys();
		Hashtable aliasesTotal = new Hashtable();
		while (profileStringEnum.hasMoreElements()) {
			ps = (String) profileStringEnum.nextElement();
			alias = (String) aliases.get(ps);
			if ((alias != null) && (alias.equalsIgnoreCase(profileName))) {
				aliasesTotal.put(ps, ps);
			}
		}

		return aliasesTotal.keys();
	}

	/**
	 * Values may be UADigest objects or digest strings.
	 */
	public synchronized Enumeration profiles() {
		return profiles.elements();
	}

	/**
	 * Closes only the profile store.
	 */
	public synchronized void close() {
		profileStore.close();
	}

	/**
	 * Goes through the buffering path, so the profile keeps its XML text.
	 */
	public Profile makeProfile(InputStream is, String name)
			throws ProfileException {
		return makeProfile(is, true, name);
	}

	/**
	 * Parses straight from the string's bytes and then sets the original XML here, because the
	 * stream path does not record it.
	 */
	public Profile makeProfile(String profile, String name)
			throws ProfileException {
		Profile p = makeProfile(new ByteArrayInputStream(profile.getBytes()),
				false, name);
		p.setOriginalXML(profile);
		return p;
	}

	/**
	 * With doCloseable, the stream is read to the end one byte at a time and loaded as a string,
	 * which also keeps the XML in the profile. Otherwise the parser reads the stream directly.
	 * profileLoaded runs only after a successful parse, and any failure is wrapped with the
	 * profile name.
	 */
	public Profile makeProfile(InputStream is, boolean doCloseable, String name)
			throws ProfileException {
		try {
			Profile profile = getProfileInstance(name);
			if (doCloseable) {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				int nRead;
				while ((nRead = is.read()) != -1) {
					buffer.write(nRead);
				}
				profile.load(new String(buffer.toByteArray()));
			}
			else {
				profile.load(is);
			}
			profileLoaded(profile);
			return profile;
		}
		catch (Exception e) {
			throw new ProfileException("Failed to make profile " + name, e);
		}
	}

	/**
	 * Returns null for an unset key, and also when reading fails, e.g. when no Properties object
	 * was given.
	 */
	public String getConfig(String propertyName) {
		try {
			return cnf.getProperty(propertyName);
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * This method is called whenever a profile has been loaded. It will be
	 * given a subclass of Profile, according to the syntax of the profile
	 * loaded.
	 * 
	 * @param pf
	 *            the profile loaded
	 */
	protected abstract void profileLoaded(Profile pf);

	/**
	 * This method should return a "square" instance of a Profile.
	 * 
	 * @return a Profile
	 */
	protected abstract Profile getProfileInstance(String name);

	private String getUADigestIDFromCache(String uaKey) {
		return (String) aliases.get(uaKey);
	}

	private UADigest getUADigestFromCache(String uaDigestID) {
		Object uaDigest = profiles.get(uaDigestID);
		return (uaDigest instanceof UADigest) ? (UADigest) uaDigest : null;
	}

	/**
	 * Tries the name directly, then follows at most one alias. For example, a user-agent key
	 * mapped to digest id "d1" returns profiles.get("d1").
	 */
	private Object getProfileFromCache(String name) {
		Object p = profiles.get(name);
		// we could not find it. Try to find the name across the
		// aliases.
		if (p == null) {
			String r = (String) aliases.get(name);
			if (r != null) {
				p = profiles.get(r);
			}
		}
		return p;
	}

	/**
	 * Reads only the keys listed in uapPropMap. Each key is looked up under the module name with
	 * PROP_PREFIX added, e.g. "pxlet.0.prof.store.uaDigestStoreClass". If no value is published or
	 * the lookup throws, the uapPropMap default is used. Anything thrown outside that per-key
	 * handling is wrapped as a ProfileStoreException.
	 */
	private static Properties getFcProperties() throws ProfileStoreException {

		try {
			Properties props = new Properties();
			Iterator itr = uapPropMap.keySet().iterator();
			String propertyName = null;
			while (itr.hasNext()) {
				propertyName = (String) itr.next();
				try {
					PropValue pv = Reporter.getPublicPropertyValue(
							PROP_MODULE_NAME, PROP_PREFIX + propertyName);
					if (pv != null) {
						props.setProperty(propertyName,
								(String) pv.getValue());
					}
					else {
						Traces.pxlet
								.logDebug("ProfileManager: getConfigProperties No property value for ["
										+ propertyName + "]");
						props.setProperty(propertyName, (String) uapPropMap
								.get(propertyName));
					}
				}
				catch (Exception e) {
					Traces.pxlet
							.logDebug("ProfileManager: getConfigProperties Can't retreive ["
									+ propertyName
									+ "]"
									+ "Reason["
									+ e.toString() + "]");
					// Second fallback inside the catch, so a failure while setting the default is
					// only logged and the loop goes on to the next key.
					try {
						props.setProperty(propertyName, (String) uapPropMap
								.get(propertyName));
					}
					catch (Exception e1) {
						Traces.pxlet
								.logDebug("ProfileManager: getConfigProperties ["
										+ e1.toString() + "]");
					}
				}
			}

			// check
			Enumeration enumeration = props.propertyNames();
			String key = null;
			while (enumeration.hasMoreElements()) {
				key = (String) enumeration.nextElement();
				Traces.pxlet
						.logDebug("ProfileManager: getConfigProperties working with properties ["
								+ key + " = " + props.getProperty(key) + "]");
			}
			return props;
		}
		catch (Throwable t) {
			throw new ProfileStoreException(
					"Could not load profile from fastcache", t);
		}
	}

	/**
	 * Holds both the list of keys read by the no-argument constructor and their defaults. A key
	 * left out of it is never loaded that way, so getConfig returns null for it.
	 */
	private static final Map uapPropMap = new HashMap();
	static {
		// ProfileManager property
		uapPropMap.put(PROP_UAPROF_PROFILE_STORE_CLASS,
				DEFAULT_PROFILE_STORE_CLASS);
		uapPropMap.put(PROP_UAPROF_USER_STORE_CLASS, DEFAULT_USER_STORE_CLASS);
		uapPropMap
				.put(PROP_UAPROF_UADIGEST_STORE_CLASS, DEFAULT_UADIGEST_STORE_CLASS);
		uapPropMap.put(PROP_UAPROF_USER_STORE_EXPIRYTIME,
				DEFAULT_USER_STORE_EXPIRYTIME);

		// Ldap
		uapPropMap.put(PROP_UAPROF_LDAP_URL, DEFAULT_LDAP_URL);

		uapPropMap.put(PROP_UAPROF_LDAP_ADMINDN, DEFAULT_LDAP_ADMINDN);

		uapPropMap.put(PROP_UAPROF_LDAP_ADMINPASS, DEFAULT_LDAP_ADMINPASS);

		uapPropMap.put(PROP_UAPROF_LDAP_ROOTDN, DEFAULT_LDAP_ROOTDN);

		uapPropMap.put(PROP_UAPROF_OBJCLASS, DEFAULT_OBJCLASS);

		uapPropMap.put(PROP_UAPROF_LDAP_ATTRKEY, DEFAULT_LDAP_ATTRKEY);

		uapPropMap.put(PROP_UAPROF_LDAP_ATTRVAL, DEFAULT_LDAP_ATTRVAL);

		uapPropMap.put("wapgw.oracle.jdbc.url", "");
		uapPropMap.put("wapgw.oracle.jdbc.uid", "");
		uapPropMap.put("wapgw.oracle.jdbc.pwd", "");
		uapPropMap.put("wapgw.oracle.login.timeout", "10");
		uapPropMap.put("wapgw.oracle.query.timeout", "10");
		uapPropMap.put("wapgw.oracle.connection.minlimit", "5");
		uapPropMap.put("wapgw.oracle.connection.maxlimit", "10");
	}
}
