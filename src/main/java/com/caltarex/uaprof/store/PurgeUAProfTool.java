package com.caltarex.uaprof.store;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.proxylet.http.HttpClientFacade;
import alcatel.tess.hometop.gateways.proxylet.nxproxy.PxClientManager;
import alcatel.tess.hometop.gateways.proxylet.service.client.standard.StandardClient;
import alcatel.tess.hometop.gateways.utils.Charset;
import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;
import com.caltarex.proxylet.http.HttpClient;
import com.caltarex.proxylet.http.HttpClientFactory;
import com.caltarex.uaprof.ProfileException;
import com.caltarex.uaprof.wap.WapProfileManager;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class is designed to delete the useless and/or invalid profiles and over-dated profiles
 * by vendor from the whole repository which are the registred UAProl profiles, the user/profile
 * name mapping, the alias of the profile, so as to save space and improve the performance of database.
 * <p>
 * It can be run to operate the fast cache database. It reads all of the key-values and parses
 * them as well as checking the ambiguities in these data so as to help user to clean the
 * invalid and/or useless data from the database as well as updating the expired profiles from the
 * vendor.
 */

public class PurgeUAProfTool {
  /**
   * Table ids in the FastCache: profile keys are profile URIs with the profile text as value, user
   * keys map to a profile name or alias, and alias keys map to a profile name.
   */
  public final static int PROFILE_TID = 130;
  public final static int USER_TID = 131;
  public final static int ALIAS_TID = 133;

  private final static String STRING_PURGE_PROFILES = "-purge";
  private final static String STRING_USELESS_PROFILES = "useless";
  private final static String STRING_INVALID_PROFILES = "invalid";
  private final static String STRING_UPDATE_PROFILES = "-update";

  public final static String HTTP_CLIENT_FILTERING = "pxserver.muxclient.filtering";

  Vector profiles = null;
  Hashtable users = null;
  Hashtable aliases = null;

  /**
   * Creates the three collections only if absent; it must run before listAll, which clears them
   * without a null check.
   */
  private void init() {
    if (profiles == null) {
      profiles = new Vector();
    }
    if (users == null) {
      users = new Hashtable();
    }
    if (aliases == null) {
      aliases = new Hashtable();
    }
  }

  /**
   * Loads all three tables into memory; on a cache failure all three are emptied so no partial
   * view is left behind.
   */
  private void listAll() throws Exception {
    profiles.clear();
    users.clear();
    aliases.clear();
    try {
      Vector entries = null;
      int nb = 0;
      FastCache fc = NxFastCache.getFastCache();
      // listSetup and listEntries are paired under the cache's monitor so no other listing on the
      // same cache can run between them.
      synchronized (fc) {
        nb = fc.listSetup(PROFILE_TID, null, true);
        // When a table is empty, entries keeps the previous table's list, but the loop below does
        // not run because nb is 0.
        if (nb != 0) {
          entries = fc.listEntries(0);
        }
      }
      int i = 0;
      FastCache.Entry entry = null;
      byte[] b = null;
      // Assumes listEntries(0) returned at least nb entries.
      while (i < nb) {
        entry = (FastCache.Entry) entries.get(i);
        b = entry.getKey();
        profiles.add(Charset.makeString(b, 0, b.length));
        i++;
      }

      nb = 0;
      synchronized (fc) {
        nb = fc.listSetup(USER_TID, null, true);
        if (nb != 0) {
          entries = fc.listEntries(0);
        }
      }
      i = 0;
      while (i < nb) {
        entry = (FastCache.Entry) entries.get(i);
        b = entry.getKey();
        byte[] v = entry.getValue();
        users.put(Charset.makeString(b, 0, b.length), Charset.makeString(v, 0, v.length));
        i++;
      }

      nb = 0;
      synchronized (fc) {
        nb = fc.listSetup(ALIAS_TID, null, true);
        if (nb != 0) {
          entries = fc.listEntries(0);
        }
      }
      i = 0;
      while (i < nb) {
        entry = (FastCache.Entry) entries.get(i);
        b = entry.getKey();
        byte[] v = entry.getValue();
        aliases.put(Charset.makeString(b, 0, b.length), Charset.makeString(v, 0, v.length));
        i++;
      }
    } catch (FastCacheException e) {
      profiles.clear();
      users.clear();
      aliases.clear();
      throw new ProfileStoreException("Could not load profiles from database", e);
    }
  }

  /**
   * This method would find out the useless UAProf profiles and/or useless alias linked with
   * the profile in the whole database and then delete them from the database. It can be done
   * by comparing the profiles vs users and aliases vs profiles tables.
   *
   * @exception com.caltarex.uaprof.store.ProfileStoreException if an
   * error occurred while accessing the database
   */
  public void purge() throws Exception {
    // A profile is useless when no user maps to it, either directly or through any of its aliases.
    // For example, profile P with aliases A1 and A2 is kept if some user maps to A2.
    init();
    listAll();
    Vector uselessProfiles = new Vector();
    Vector uselessAliases = new Vector();

    for (int i = 0; i < profiles.size(); i++) {
      String profile = (String) profiles.elementAt(i);
      Vector vAlias = new Vector();
      // Only a shortcut: the scan below finds nothing when no alias points to this profile.
      if (aliases.containsValue(profile)) {
	Enumeration allAlias = aliases.keys();
	String tmpAlias = null;
	while (allAlias.hasMoreElements()) {
	  tmpAlias = (String) allAlias.nextElement();
	  if (((String) (aliases.get(tmpAlias))).equals(profile)) {
	    vAlias.add(tmpAlias);
	  }
	}
      }
      int j = 0;
      boolean found = false;
      while (j < vAlias.size()) {
	if (users.containsValue(vAlias.elementAt(j))) {
	  found = true;
	  break;
	}
	j++;
      }
      if (!found && !users.containsValue(profile)) {
	uselessProfiles.add(profile);
	// The aliases of a useless profile are deleted with it.
	uselessAliases.addAll(vAlias);
      }
    }
    purgeFromDB(uselessProfiles, uselessAliases);
  }

  /**
   * Removes the given profile keys and alias keys. Removals already done stay done if a later one
   * fails. The printed counts are the list sizes.
   */
  private void purgeFromDB(Vector uselessProfiles, Vector uselessAliases) throws Exception {
    try {
      FastCache fc = null;
      fc = NxFastCache.getFastCache();
      for (int j = 0; j < uselessProfiles.size(); j++) {
        fc.remove(PROFILE_TID, Charset.makeBytes((String) uselessProfiles.elementAt(j)));
      }
      System.out.println("" + uselessProfiles.size() + " useless profiles have been deleted!!!");
      for (int j = 0; j < uselessAliases.size(); j++) {
        fc.remove(ALIAS_TID, Charset.makeBytes((String) uselessAliases.elementAt(j)));
      }
      System.out.println("" + uselessAliases.size() + " useless aliases have been deleted!!!");
    }
    catch (FastCacheException e) {
      throw new ProfileStoreException("Could not delete profiles from database", e);
    }
  }

  /**
   * The HttpClient implementation property is set first so it is in place before the client setup
   * and the HttpClientFactory calls made later.
   */
  private void initHttpClient(Config config) throws Exception {
    System.setProperty("com.caltarex.proxylet.http.HttpClient.class",
                       "alcatel.tess.hometop.gateways.proxylet.http.HttpClientFacade");
    GWUtils.initHttpClient(config);
    StandardClient.multiThread = false;
    PxClientManager.setMuxFiltering(config.getBoolean(HTTP_CLIENT_FILTERING));
    HttpClientFacade.init();
  }

  /**
   * This method would check up every UAProf profile in the whole database and reload it from its
   * vendor to compare it with the one registered in the database. One new profile would be downloaded if they do not match thus update the old one.
   * It must be called carefully since getting profiles from internet consumes your bandwidth!
   *
   * @exception com.caltarex.uaprof.store.ProfileStoreException if an
   * error occurred while accessing the database
   */
  public void updateUAProf(String httpClientFile) throws Exception {
    // Each stored profile is parsed and then refetched from its own URI. A fetch failure is
    // printed and that entry is skipped.
    WapProfileManager wapManager = new WapProfileManager();
    Config config = new Config(httpClientFile);
    initHttpClient(config);

    try {
      Vector entries = null;
      int nb = 0;
      FastCache fc = NxFastCache.getFastCache();
      synchronized (fc) {
        // The loop walks the list obtained here, so removals made inside it do not change which
        // entries are visited.
        nb = fc.listSetup(PROFILE_TID, null, true);
        if (nb != 0) {
          entries = fc.listEntries(0);
        }
      }
      int i = 0;
      FastCache.Entry entry = null;
      byte[] b = null;
      byte[] v = null;
      while (i < nb) {
        entry = (FastCache.Entry) entries.get(i);
        b = entry.getKey();
        v = entry.getValue();
        String uri = Charset.makeString(b, 0, b.length);
        try {
          wapManager.makeProfile(Charset.makeString(v, 0, v.length), uri);
        }
        catch (ProfileException e) {
          System.out.println("This uaprof (" + uri + ") contains invalid syntax: ");
          System.out.println("\t" + e);
          System.out.println("So it would be removed from FCDB");
          // The invalid entry is removed, but it is still fetched below and is stored again if the
          // remote copy parses.
          fc.remove(PROFILE_TID, b);
        }
        byte[] newvalue = null;
        try {
          newvalue = getUAProfFromWeb(uri);
        }
        catch (Exception e1) {
          e1.printStackTrace();
        }
        if (newvalue != null) {
          // The comparison is byte for byte, so any difference at all causes an update.
          if (!Arrays.equals(v, newvalue)) {
            System.out.println(uri + " is out-of-date, Update it!!!!");
            try {
              wapManager.addProfile(wapManager.makeProfile(Charset.makeString(newvalue, 0, newvalue.length),
                                                           uri));
            }
            catch (ProfileStoreException e) {
              System.out.println("Can not update uaprof (" + uri + ") into FCDB : " + e);
            }
            catch (ProfileException e) {
              System.out.println("Remote uaprof (" + uri + ") contains invalid syntax: ");
              System.out.println("\t" + e);
            }
          }
          else {
            System.out.println(uri + " is not out-of-date, NO NEED to update it!!!!");
          }
        }
        else
          System.out.println("newvalue == null");
        i++;
      }
    }
    catch (FastCacheException e) {
      throw new ProfileStoreException("Could not update profiles from internet", e);
    }
  }

  /**
   * Returns the body only when the final status is 200. Otherwise it prints the code and returns
   * null.
   */
  private byte[] getUAProfFromWeb(String url) throws Exception {
    int code = 0;
    HttpClient httpClient = HttpClientFactory.newHttpClient(url);
    code = httpClient.doGET();
    // Follow at most 5 redirections
    if (code == 302) {
      for (int i = 0; i < 5; i++) {
        String location = (String) httpClient.getHeaders().get("Location");
        if (null != location) {
          httpClient = HttpClientFactory.newHttpClient(location);
          code = httpClient.doGET();
          if (code != 302)
            break;
        }
        else
          break;
      }
    }

    if (code == 200) {
      return httpClient.getResponse();
    }
    System.out.println("Remote uaprof (" + url + ") failed, return code:" + code);

    return null;
  }

  /**
   * Test a given UAProf
   */
  public void test(String httpClientFile, String url) throws Exception {
    // Fetches one URL and prints it without touching the database.
    Config config = new Config(httpClientFile);
    initHttpClient(config);
    System.out.println(url);

    byte[] response = getUAProfFromWeb(url);
    if (response != null) {
      System.out.println(Charset.makeString(response, 0, response.length));
    }
    else {
      System.out.println("Can not get UAProf from internet");
    }
  }

  /**
   * This method would check up the invalid UAProf profiles in the whole database and delete
   * them from the database.
   *
   * @exception com.caltarex.uaprof.store.ProfileStoreException if an
   * error occurred while accessing the database
   */
  public void purgeInvalidUAProf() throws Exception {
    // Parsing is used only as a validity check, and the parsed profile is discarded.
    WapProfileManager wapManager = new WapProfileManager();

    try {
      Vector entries = null;
      int nb = 0;
      FastCache fc = NxFastCache.getFastCache();
      synchronized (fc) {
        nb = fc.listSetup(PROFILE_TID, null, true);
        if (nb != 0) {
          entries = fc.listEntries(0);
        }
      }
      System.out.println("n=" + nb);
      int i = 0;
      FastCache.Entry entry = null;
      byte[] b = null;
      byte[] v = null;
      while (i < nb) {
        entry = (FastCache.Entry) entries.get(i);
        b = entry.getKey();
        v = entry.getValue();
        String uri = Charset.makeString(b, 0, b.length);
        try {
          wapManager.makeProfile(Charset.makeString(v, 0, v.length), uri);
        }
        catch (ProfileException e) {
          System.out.println("This uaprof (" + uri + ") contains invalid syntax: ");
          System.out.println("\t" + e);
          System.out.println("So it would be removed from FCDB");
          fc.remove(PROFILE_TID, b);
        }
        i++;
      }
    }
    catch (FastCacheException e) {
      throw new ProfileStoreException("Could not purge invalid profiles", e);
    }
  }

  /**
   * Never returns, because the process always exits with status 1.
   */
  private static void usage(String s) {
    System.out.println(s);
    System.out.println("Usage:");
    System.out.println("\tjava com.caltarex.uaprof.store.PurgeUAProfTool <command>");
    System.out.println();
    System.out.println("the command is one of the following:\n");
    System.out
        .println("\t\t-purge useless: Purges the registered profiles and their aliases which not referenced by any users");
    System.out
        .println("\t\t-purge invalid: Purges the registered profiles which contain invalid syntax");
    System.out
        .println("\t\t-update <http client property file>: Updates the out-of-date profile from internet");
    System.exit(1);
  }

  public static void main(String[] argv) {
    // Every command needs a second argument, and -test also needs a third.
    if (argv.length < 2 || argv[0].equals("-h") || argv[0].equals("-help"))
      usage("");

    String command = argv[0];
    PurgeUAProfTool tool = new PurgeUAProfTool();
    try {
      // For -purge, a second word other than useless or invalid does nothing and the process exits
      // with status 0.
      if (command.equals(STRING_PURGE_PROFILES)) {
        if (argv[1].equals(STRING_USELESS_PROFILES)) {
          tool.purge();
          System.out.println("All useless UA profiles have been deleted!!!");
        }
        else if (argv[1].equals(STRING_INVALID_PROFILES)) {
          tool.purgeInvalidUAProf();
          System.out.println("All invalid UA profiles have been deleted!!!");
        }
      }
      else if (command.equals(STRING_UPDATE_PROFILES)) {
        tool.updateUAProf(argv[1]);
        System.out.println("All out-of-date UA profiles have been updated!!!");
      }
      else if (command.equals("-test")) {
        tool.test(argv[1], argv[2]);
      }
      else
        usage("Invalid arguments");
    }
    catch (IndexOutOfBoundsException ex) {
      usage("Invalid Arguments");
      System.exit(1);
    }
    catch (Exception ex) {
      ex.printStackTrace();
      System.exit(1);
    }
    // Exit status 0 means success, and 1 means a usage error or failure.
    System.exit(0);
  }
}
