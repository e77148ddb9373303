/*
 * Stores user-agent digests and the mapping from user-agent strings to digest ids in two FastCache
 * tables. One table is keyed by digest id and holds encoded UADigest bytes; the other is keyed by
 * user-agent and holds the digest id. Single reads, writes and removals use the shared cache from
 * NxFastCache.getFastCache and turn cache errors into ProfileException, while loadAllUADigests and
 * findUADigestIDs scan whole tables. init starts two daemon threads, each with its own FastCache
 * connection, that receive events on one table and push the changed entries into the
 * ProfileManager's caches. A usual lookup calls getUADigestID for a user-agent, then getUADigest
 * with the returned id.
 */
package cn.com.norverio.wapgw.uaprof.store;

import alcatel.tess.hometop.gateways.utils.Charset;
import alcatel.tess.hometop.gateways.utils.Hashtable;
import alcatel.tess.hometop.gateways.utils.Traces;

import cn.com.norverio.wapgw.uaprof.UADigest;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;
import com.caltarex.uaprof.ProfileException;
import com.caltarex.uaprof.ProfileManager;
import com.caltarex.uaprof.store.NxFastCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Stores UADigests in FastCache
 */
public class DbaseUADigestStore extends UADigestStore {

    /*
     *  fastcache uadigesterid table id
     *   
     */
    public static final int DB_UA_DigestID_TABLEID = 133;

    /*
     *  fastcache uadigester table id
     *   
     */
    public static final int DB_UADigest_TABLEID = 134;

    /**
     * Size of the generated UADigest ids
     */
    public static final int UADIGESTID_SIZE = 10;

    /**
     * Receives the cache updates pushed by both listener threads; only the one-argument
     * constructor sets it.
     */
    private ProfileManager mngr = null;

    /* 
     * Thread listening to changes on the UADigestID table
     * notify matchers to the manager
     */
    UADigestIDListener uaDigestIDListener = null;

    /* 
     * Thread listening to changes on the UADigest table
     * notify matchers to the manager
     */
    UADigestListener uaDigestListener = null;

    /**
     * Constructor
     */
    public DbaseUADigestStore() {
    }

    /**
     * Constructor
     */
    public DbaseUADigestStore(ProfileManager mngr) {
        this.mngr = mngr;
    }
    
    /**
     * Asks the cache for a new key on the digest table and builds the id from exactly
     * UADIGESTID_SIZE bytes of it, so the generated ids all have that fixed byte length.
     */
    @SuppressWarnings("deprecation")
	public String generateUADigestID() throws ProfileException {
        try {
            FastCache fch = NxFastCache.getFastCache();
            return Charset.makeString(fch.getKey(DB_UADigest_TABLEID,
                    UADIGESTID_SIZE, Charset.makeBytes(""), 0), 0,
                    UADIGESTID_SIZE);
        }
        catch (FastCacheException e) {
            throw new ProfileException(
                    "Could not generate new UADigestID in database", e);
        }
    }

    /**
     * Writes the encoded digest under its own id in the digest table; the user-agent to id mapping
     * is a separate record written by addUADigestID.
     */
    @SuppressWarnings("deprecation")
	/*
     * Add UADigest to fast-cache
     *  
     */
    public void addUADigest(UADigest uadigest) throws ProfileException {
        try {
            FastCache fch = NxFastCache.getFastCache();
            byte[] value = UADigest.encode(uadigest);
            // encode gives null for a digest it cannot write, such as a too long user-agent list
            if (value == null)
                throw new ProfileException("Could not encode uadigest " + uadigest.getId());
            fch.update(DB_UADigest_TABLEID, Charset.makeBytes(uadigest.getId()),
                    value, 0, true);
        }
        catch (FastCacheException e) {
            throw new ProfileException("Could not add uadigest "
                    + uadigest.getId() + " in database", e);
        }
    }

    @SuppressWarnings("deprecation")
	/*
     *  Add UserAgent to fast-cache
     */
    public void addUADigestID(String userAgent, String uadigestId)
            throws ProfileException {
        try {
            FastCache fch = NxFastCache.getFastCache();
            // The mapping is keyed by the raw user-agent bytes, so getUADigestID and
            // removeUADigestID must pass exactly the same string, with no case folding or
            // trimming.
            fch.update(DB_UA_DigestID_TABLEID, Charset.makeBytes(userAgent),
                    Charset.makeBytes(uadigestId), 0, true);
        }
        catch (FastCacheException e) {
            throw new ProfileException("Could not add ua<->uadigestid: "
                    + userAgent + "<->" + uadigestId + " in database", e);
        }
    }

    public void close() {
    }

    @SuppressWarnings("deprecation")
	public UADigest getUADigest(String uadigestId) throws ProfileException {
        // A null or blank id returns null without touching the cache.
        if (uadigestId == null || uadigestId.trim().length() == 0) {
            return null;
        }

        byte[] record = null;

        try {
            FastCache fch = NxFastCache.getFastCache();
            record = fch.get(DB_UADigest_TABLEID, Charset
                    .makeBytes(uadigestId));
        }
        catch (FastCacheException e) {
            // A cache error with code -7 gives the same null result as a blank id; any other code
            // is wrapped and rethrown.
            if (e.getCode() == -7) {
                return null;
            }
            else
                throw new ProfileException("Could not get uadigest "
                        + uadigestId + " from database", e);
        }
        // Turning the stored bytes back into a UADigest is left entirely to UADigest.decode.
        return (UADigest.decode(record));
    }

    @SuppressWarnings("deprecation")
	public String getUADigestID(String ua) throws ProfileException {
        // Same contract as getUADigest: null or blank input gives null, and error code -7 also
        // gives null.
        if (ua == null || ua.trim().length() == 0)
            return null;

        byte[] record = null;

        try {
            FastCache fch = NxFastCache.getFastCache();
            record = fch.get(DB_UA_DigestID_TABLEID, Charset.makeBytes(ua));
        }
        catch (FastCacheException e) {
            if (e.getCode() == -7) {
                return null;
            }
            else
                throw new ProfileException("Could not get uadigestid of " + ua
                        + " from database", e);
        }
        // The stored bytes are the digest id as written by addUADigestID.
        return (Charset.makeString(record, 0, record.length));
    }

    @SuppressWarnings("deprecation")
	public void loadAllUADigests(Hashtable uadigests, Hashtable uadigestids)
            throws ProfileException {
        // Both maps are emptied first, so afterwards they hold only what this scan reads from the
        // two tables.
        uadigests.clear();
        uadigestids.clear();

        try {
            Vector list = null;
            int listSetupReturn = 0;
            FastCache fch = null;
            
            // UADigests
            fch = NxFastCache.getFastCache();
            // listSetup and listEntries run inside one lock on the shared cache object, so another
            // thread using the same instance cannot set up its own listing between the two calls;
            // decoding happens after the lock is released.
            synchronized (fch) {
                listSetupReturn = fch.listSetup(DB_UADigest_TABLEID,
                        null, true);
                if (listSetupReturn != 0)
                    list = fch.listEntries(0);
            }
            // The count returned by listSetup sets how many entries are read from the list.
            for (int i = 0; i < listSetupReturn; i++) {
                FastCache.Entry entry = (FastCache.Entry) list.get(i);
                byte[] key = entry.getKey();
                byte[] value = entry.getValue();
                // Records with a null or empty value are skipped rather than decoded.
                if ((value == null) || (value.length == 0))
                    continue;
                UADigest uadigest = UADigest.decode(value);
                // A digest that UADigest.decode cannot rebuild is dropped silently instead of
                // failing the whole load.
                if (uadigest != null)
                    uadigests.put(Charset.makeString(key, 0, key.length),
                            uadigest);
            }

            // UADigest ID
            synchronized (fch) {
                listSetupReturn = fch.listSetup(DB_UA_DigestID_TABLEID,
                        null, true);
                if (listSetupReturn != 0)
                    list = fch.listEntries(0);
            }
            for (int i = 0; i < listSetupReturn; i++) {
                FastCache.Entry entry = (FastCache.Entry) list.get(i);
                byte[] key = entry.getKey();
                byte[] value = entry.getValue();
                if ((value == null) || (value.length == 0))
                    continue;
                // A conversion failure affects only this entry: its key is removed from the
                // mapping table and the scan goes on with the next entry.
                try {
                    uadigestids.put(Charset.makeString(key, 0, key.length),
                            Charset.makeString(value, 0, value.length));
                }
                catch (Exception e) {
                    // the key seems corrupted, thus remove it from the table so
                    // it will not happen again.
                    fch.remove(DB_UA_DigestID_TABLEID, key);
                }
            }
        }
        catch (FastCacheException e) {
            // Both maps are cleared again so the caller never gets a partly loaded result together
            // with the exception.
            uadigests.clear();
            uadigestids.clear();
            throw new ProfileException("Could not load uadigests from database",
                    e);
        }
    }

    @SuppressWarnings("deprecation")
	public void removeAllUADigests() throws ProfileException {
        try {
            FastCache fch = NxFastCache.getFastCache();
            // The digest table is flushed before the mapping table; if the first flush fails, the
            // second is not attempted.
            fch.flush(DB_UADigest_TABLEID);
            fch.flush(DB_UA_DigestID_TABLEID);
        }
        catch (FastCacheException e) {
            throw new ProfileException(
                    "could not remove all uadigests from database", e);
        }
    }

    @SuppressWarnings("deprecation")
	public void removeUADigest(UADigest uadigest) throws ProfileException {
        // A null digest is a no-op.
        if (uadigest == null)
            return;

        try {
            FastCache fch = NxFastCache.getFastCache();
            fch.remove(DB_UADigest_TABLEID, Charset.makeBytes(uadigest.getId()));
        }
        catch (FastCacheException e) {
            // Error code -7 is ignored, so removing a digest that the cache reports with that code
            // does not throw.
            if (e.getCode() != -7) {
                throw new ProfileException("could not remove uadigest "
                        + uadigest.getId() + " from database", e);
            }
        }
    }

    @SuppressWarnings("deprecation")
	public void removeUADigestID(String ua) throws ProfileException {
        // A null or blank user-agent is a no-op; error code -7 is ignored as in removeUADigest.
        if (ua == null || ua.trim().length() == 0)
            return;

        try {
            FastCache fch = NxFastCache.getFastCache();
            fch.remove(DB_UA_DigestID_TABLEID, Charset.makeBytes(ua));
        }
        catch (FastCacheException e) {
            if (e.getCode() != -7) {
                throw new ProfileException(
                        "could not remove ua<->uadigestid: " + ua
                                + " from database", e);
            }
        }
    }

    @SuppressWarnings("deprecation")
	public List findUADigestIDs(String pattern) throws ProfileException {
        // A null pattern returns null, while an empty or whitespace-only pattern returns every
        // stored id.
        if (pattern == null)
            return null;

        // The pattern is lowercased once and each key is lowercased below, so matching is a
        // case-insensitive substring test; for example "nokia" matches the key "Mozilla (NOKIA
        // 6600)".
        pattern = pattern.toLowerCase();
        ArrayList res = new ArrayList();

        try {
            Vector list = null;
            int listSetupReturn = 0;

            FastCache fch = NxFastCache.getFastCache();
            // Takes the same lock around listSetup and listEntries as loadAllUADigests.
            synchronized (fch) {
                listSetupReturn = fch.listSetup(DB_UA_DigestID_TABLEID,
                        null, true);
                if (listSetupReturn != 0)
                    list = fch.listEntries(0);
            }
            // The result holds digest ids, not user-agents, so an id mapped from several
            // user-agents appears once for each of them.
            for (int i = 0; i < listSetupReturn; i++) {
                FastCache.Entry entry = (FastCache.Entry) list.get(i);
                byte[] key = entry.getKey();
                byte[] value = entry.getValue();
                String userAgent = Charset.makeString(key, 0, key.length);
                String uadigestId = Charset.makeString(value, 0, value.length);

                // The trimmed pattern is recomputed for every entry; a blank pattern adds the
                // entry's id without any test.
                if (pattern.trim().length() == 0) {
                    res.add(uadigestId);
                }
                else {
                    if (userAgent.toLowerCase().indexOf(pattern) != -1) {
                        res.add(uadigestId);
                    }
                }

            }
            return res;
        }
        catch (FastCacheException e) {
            throw new ProfileException(
                    "Could not find uadigestids from database", e);
        }

    }

    /**
     * Each call starts two new listener threads; both are daemons, so they do not keep the JVM
     * running.
     */
    public void init() {
        uaDigestIDListener = new UADigestIDListener();
        uaDigestIDListener.setDaemon(true);
        uaDigestIDListener.start();

        uaDigestListener = new UADigestListener();
        uaDigestListener.setDaemon(true);
        uaDigestListener.start();
    }

    /**
     * Class that communicates with NxFastCache to listen to UADigestID changes
     * and notifies the manager.
     * The thread is started by init()
     */
    @SuppressWarnings("deprecation")
	class UADigestIDListener extends Thread {

        /**
         * Opens a separate FastCache connection instead of the shared one, subscribes to
         * mapping-table events and forwards each event to the manager until the thread ends.
         */
        public void run() {
            FastCache fch = null;
            try {
                fch = new FastCache();

                if (fch != null) {
                    // subscribe to the table's events
                    fch.setListenCriteria(DB_UA_DigestID_TABLEID,
                            7, null);
                    fch.activateListener();

                    while (true) {
                        FastCache.Entry entry = null;
                        try {
                            // If getEvent fails, entry stays null, so nothing is forwarded for
                            // this turn of the loop.
                            entry = fch.getEvent();
                        }
                        catch (FastCacheException fce) {
                            Traces.pxlet
                                    .logDebug(
                                            "DbaseUADigestStore.UADigestIDListener: FastCache is down...",
                                            fce);
                            // The server is/was down...
                            // Try to subscribe to events again.
                            try {
                                // Waits 200 ms and subscribes again; errors during the retry are
                                // swallowed and the loop tries getEvent again.
                                Thread.sleep(200);
                                fch.setListenCriteria(DB_UA_DigestID_TABLEID,
                                        7, null);
                                fch.activateListener();
                                Traces.pxlet
                                        .logDebug("DbaseUADigestStore.UADigestIDListener: Reconnected to FastCache.");
                            }
                            catch (Exception e) {
                            }
                        }

                        if (entry != null) {
                            byte[] key = entry.getKey();
                            byte[] value = entry.getValue();
                            // Events 1 and 2 forward the user-agent with its new id, event 4
                            // forwards the user-agent with a null id, and any other event code is
                            // ignored.
                            switch (entry.getEvent()) {
                            case 1:
                            case 2:
                                mngr.updateUADigestIDCache(Charset.makeString(
                                        key, 0, key.length), Charset
                                        .makeString(value, 0, value.length));
                                break;
                            case 4:
                                mngr.updateUADigestIDCache(Charset.makeString(
                                        key, 0, key.length), null);
                                break;
                            }
                        }
                    }
                }
            }
            catch (FastCacheException e) {
                // Only the constructor and the first subscription can throw here, because errors
                // inside the loop are caught; such a failure is logged and ends the thread.
                Traces.pxlet.logDebug(
                        "DbaseUADigestStore.UADigestIDListener: ", e);
                return;
            }
            finally {
                // The connection is closed on every exit path.
                if (fch != null)
                    fch.disconnect();
                fch = null;
            }

        }
    };

    /**
     * Class that communicates with NxFastCache to listen to UADigest changes
     * and notifies the manager.
     * The thread is started by init()
     */
    @SuppressWarnings("deprecation")
	class UADigestListener extends Thread {

        /**
         * Works like UADigestIDListener.run, but listens to the digest table and forwards decoded
         * digests.
         */
        public void run() {
            FastCache fch = null;
            try {
                fch = new FastCache();

                if (fch != null) {
                    // subscribe to the table's events
                    fch.setListenCriteria(DB_UADigest_TABLEID,
                            7, null);
                    fch.activateListener();

                    while (true) {
                        FastCache.Entry entry = null;
                        try {
                            // A failed getEvent is handled as in UADigestIDListener: log, wait 200
                            // ms, subscribe again, ignore errors from the retry.
                            entry = fch.getEvent();
                        }
                        catch (FastCacheException fce) {
                            Traces.pxlet.logDebug(
                                    "DbaseUADigestStore.UADigestListener: FastCache is down...",
                                    fce);
                            // The server is/was down...
                            // Try to subscribe to events again.
                            try {
                                Thread.sleep(200);
                                fch.setListenCriteria(DB_UADigest_TABLEID,
                                        7, null);
                                fch.activateListener();
                                Traces.pxlet
                                        .logDebug("DbaseUADigestStore.UADigestListener: Reconnected to FastCache.");
                            }
                            catch (Exception e) {
                            }
                        }

                        if (entry != null) {
                            byte[] key = entry.getKey();
                            byte[] value = entry.getValue();
                            switch (entry.getEvent()) {
                            case 1:
                            case 2:
                                // For events 1 and 2 the value is decoded before it is handed
                                // over, so the manager may get null if UADigest.decode cannot
                                // rebuild the bytes.
                                mngr.updateUADegistCache(Charset.makeString(key,
                                        0, key.length), UADigest.decode(value));
                                break;
                            // Event 4 passes null as the digest for that id.
                            case 4:
                                mngr
                                        .updateUADegistCache(Charset
                                                .makeString(key, 0, key.length),
                                                null);
                                break;
                            }
                        }
                    }
                }
            }
            catch (FastCacheException e) {
                Traces.pxlet.logDebug("DbaseUADigestStore.UADigestListener: ",
                        e);
                return;
            }
            finally {
                if (fch != null)
                    fch.disconnect();
                fch = null;
            }

        }
    };

    /* 
     * First test 
     */
    public static void main(String[] args) {
        // Uses the no-argument constructor, so no manager is set, and only the shared cache is
        // read.
        DbaseUADigestStore store = new DbaseUADigestStore();
        try {
            String uaid = "UAS1";

            // Looks up the id mapped to a sample user-agent, then fetches and prints that digest's
            // fields when the id exists.
            String uadigestid = store.getUADigestID(uaid);
            System.out.println("uadigestid = " + uadigestid);

            if (uadigestid != null) {
                UADigest uadigest = store.getUADigest(uadigestid);
                if (uadigest == null) {
                    System.out.println("uadigest == null");
                }
                else {
                    System.out.println(uadigest.getId());
                    System.out.println(uadigest.getUas());
                    System.out.println(uadigest.getUaprofurl());
                    System.out.println(uadigest.isReplaceAccept());
                    System.out.println(uadigest.getAccept());
                    System.out.println(uadigest.getAcceptCharset());
                    System.out.println(uadigest.getAcceptEncoding());
                    System.out.println(uadigest.getUrllist());
                }
            }

            // Prints ten freshly generated ids to show the fixed-length output of
            // generateUADigestID.
            int nbLoop = 10;
            for (int i = 0; i < nbLoop; i++) {
                String id = store.generateUADigestID();
                System.out.println(id);
            }
        }
        catch (Exception e) {
            e.printStackTrace();

        }

    }

}
