/*
 * Defines the pluggable storage contract for user-agent digests and for the map from user-agent
 * keys to digest ids, plus a factory that picks the concrete store from configuration. newInstance
 * reads a class name from the ProfileManager's config, finds a public constructor taking a
 * ProfileManager, and calls it reflectively. ProfileManager calls init and then loadAllUADigests
 * once, while it is being constructed, to fill its own caches. After that it writes through
 * addUADigest and addUADigestID before updating those caches.
 */
package cn.com.norverio.wapgw.uaprof.store;

import alcatel.tess.hometop.gateways.utils.Hashtable;

import cn.com.norverio.wapgw.uaprof.UADigest;

import com.caltarex.uaprof.ProfileException;
import com.caltarex.uaprof.ProfileManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

public abstract class UADigestStore {
	public static final String CNF_UADIGESTSTORE_CLASS = "prof.store.uaDigestStoreClass";

	public static UADigestStore newInstance(ProfileManager pm)
			throws ProfileException {
		String cl = pm.getConfig(CNF_UADIGESTSTORE_CLASS);
		if (cl == null) throw new ProfileException("missing parameter "
				+ CNF_UADIGESTSTORE_CLASS);

		try {
			Class profClass = Class.forName(cl);
			Constructor constructor = profClass.getConstructor(new Class[] {
					ProfileManager.class});

			// An InvocationTargetException wraps what the constructor itself threw, so its cause
			// is passed on instead of the reflective wrapper. Any other failure, such as an
			// unknown class, no matching constructor or a failed cast, is wrapped as it is.
			return (UADigestStore) constructor.newInstance(new Object[] {pm});
		} catch (InvocationTargetException e) {
			throw new ProfileException("Could not load uadigest store class "
					+ cl, e.getCause());
		} catch (Exception e) {
			throw new ProfileException("Could not load uadigest store class "
					+ cl, e);
		}
	}

	/* uadigest manager */
	public abstract String generateUADigestID() throws ProfileException;

	public abstract UADigest getUADigest(String uaDigestID)
			throws ProfileException;

	public abstract void addUADigest(UADigest uaDigest) throws ProfileException;

	public abstract void removeUADigest(UADigest uaDigest)
			throws ProfileException;

	/* uadigest ID mapping manager */
	public abstract String getUADigestID(String uaKey) throws ProfileException;

	public abstract void addUADigestID(String uaKey, String uadigestID)
			throws ProfileException;

	public abstract void removeUADigestID(String uaKey)
			throws ProfileException;

	public abstract void removeAllUADigests() throws ProfileException;

	/* load manager */
	public abstract void loadAllUADigests(Hashtable uadigests, Hashtable uaKeys)
			throws ProfileException;

	/* find manager */
	public abstract List findUADigestIDs(String pattern)
			throws ProfileException;

	public abstract void init();

	public abstract void close();
}
