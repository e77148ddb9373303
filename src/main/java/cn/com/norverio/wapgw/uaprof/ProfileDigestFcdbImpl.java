/*
 * Writes profile digest values into FastCache table 134 and, after init, runs a daemon thread that
 * forwards each change event on that table to the ProfileManager's digest cache. insert joins
 * three strings with "|" into a value stored under the profile-sum key. The listener reads the
 * same key and value back as strings, so entries written here or elsewhere in the table reach the
 * manager. The FastCache handle is static and so is shared by every instance.
 */
package cn.com.norverio.wapgw.uaprof;

import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;
import com.caltarex.uaprof.ProfileManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class ProfileDigestFcdbImpl implements ProfileDigest {

	private static final String VALUE_SEPARATOR = "|";

	private Thread listenThread;

	private static final int PROFILE_DIG_DBID = 134;

	/**
	 * Static and shared: each constructor call replaces it, so the most recently built instance's
	 * cache is the one all instances use.
	 */
	private static FastCache db = null;

	private static ProfileDigest profileDigest = null;

	private ProfileManager mngr;

	public ProfileDigestFcdbImpl(ProfileManager mngr) throws FastCacheException {
		this.mngr = mngr;
		db = new FastCache();
	}

	public void init() throws Exception {
		if (db == null) {
			db = new FastCache();
		}
		// The outer loop never ends: any failure, including one raised for a single bad event, is
		// logged, the thread sleeps 200 ms, and the listen criteria are set and the listener
		// activated again.
		listenThread = new Thread(new Runnable() {
			public void run() {
				FastCache.Entry event = null;
				for (;;) {
					try {
						db.setListenCriteria(PROFILE_DIG_DBID, 39, null);
						db.activateListener();

						while (true) {

							event = db.getEvent();

							try {
								String profSum = new String(event.getKey());
								String values = new String(event.getValue());
								mngr.updateProfDegistCache(profSum, values);
							} catch (Exception e) {
								// Rethrowing takes the failure out of the inner loop so that the
								// outer loop resubscribes instead of reading the next event.
								throw new Exception(e);
							}
						}
					} catch (Exception e) {
						// FastCache is down or an event failed: wait, then subscribe again
						Traces.pxlet.logErr("ProfileDigestFcdbImpl: listener failed", e);
						try {
							Thread.sleep(200);
						} catch (InterruptedException ie) {
						}
					}
				}
			}

		});
		// As a daemon, the thread does not keep the JVM alive once the other threads finish.
		listenThread.setDaemon(true);
		listenThread.start();
	}

	public boolean insert(String profSum, String headers, String accept, String meta) throws Exception {
		// The stored value is headers|accept|meta; for example "h", "a" and "m" give "h|a|m", and
		// a null part appears as the text "null".
		StringBuffer value = new StringBuffer();
		value.append(headers).append(VALUE_SEPARATOR);
		value.append(accept).append(VALUE_SEPARATOR);
		value.append(meta);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		// writeBytes keeps only the low eight bits of each char, so characters above 0xFF do not
		// survive the round trip.
		dos.writeBytes(value.toString());
		db.update(PROFILE_DIG_DBID, profSum.getBytes(), baos.toByteArray(), null, true);
		return true;
	}

}
