/*
 * Command-line tool that manages WAP device profiles, their aliases and the bindings from user
 * clids to profile names. main takes an optional properties file as its first argument. If that
 * file cannot be read, the argument is treated as the command and the profile manager is built
 * from its default source. It then loads all profiles into a WapProfileManager, wraps it in a
 * UserManager, and passes the remaining arguments to one static helper per command, closing both
 * managers in a finally block. Helpers read their arguments by fixed position, and usage and
 * several error paths end the process with System.exit.
 */
package com.caltarex.uaprof;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.proxylet.http.HttpClientFacade;
import alcatel.tess.hometop.gateways.proxylet.nxproxy.PxClientManager;
import alcatel.tess.hometop.gateways.proxylet.service.client.standard.StandardClient;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;

import com.caltarex.proxylet.http.HttpClient;
import com.caltarex.proxylet.http.HttpClientFactory;
import com.caltarex.uaprof.store.ProfileStoreException;
import com.caltarex.uaprof.user.UserManager;
import com.caltarex.uaprof.user.UserManagerException;
import com.caltarex.uaprof.wap.WapProfile;
import com.caltarex.uaprof.wap.WapProfileManager;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The Handset Provisioning Tool.
 */
public class ProvisioningTool {

  /**
   * Configuration key that initHttpClient reads as a boolean to switch mux filtering on or off in
   * PxClientManager.
   */
  public static final String HTTP_CLIENT_FILTERING = "pxserver.muxclient.filtering";

  // Print information about existing profiles
  private static final String STRING_DUMP_PROFILES = "-dumpProfiles";

  // Add a profile from profile xml file
  private static final String STRING_LOAD_PROFILE = "-loadProfile";

  // Saves a profile to a file
  private static final String STRING_PRINT_PROFILE = "-printProfile";

  // Remove a profile
  private static final String STRING_REMOVE_PROFILE = "-removeProfile";

  // Alias a profile
  private static final String STRING_ALIAS_PROFILE = "-aliasProfile";

  // Get the profile associated with a user
  private static final String STRING_GET_USER = "-getUserProfile";

  // Add or remove a user - profile by name binding
  private static final String STRING_SET_USER = "-setUserProfile";

  // Print information about all users
  private static final String STRING_DUMP_USERS = "-dumpUserProfiles";

  public static void main(String[] args) throws Exception {
    // usage always exits, so once past this check args has at least one element and args[0] can be
    // read.
    if ((0 == args.length) || args[0].equals("-h") || args[0].equals("-help")) {
      usage("");
    }
    Properties props = new Properties();
    try {
      try (InputStream in = new FileInputStream(args[0])) {
        props.load(in);
      }
    } catch (IOException ex) {
      // A first argument that cannot be opened or read as a file leaves props null, which tells
      // the rest of main that args[0] was the command rather than a config file.
      props = null;
    }

    WapProfileManager profileMngr = null;
    UserManager userMngr = null;
    // Any ProfileException while building the managers or loading profiles ends the tool with
    // status 1 before a command runs.
    try {
      if (props != null) {
        System.out.println("loading properties from " + args[0]);
        profileMngr = new WapProfileManager(props);
      } else {
        System.out.println("loading properties from fastache");
        profileMngr = new WapProfileManager();
      }
      profileMngr.loadProfiles();
      userMngr = new UserManager(profileMngr);
    } catch (ProfileException e) {
      e.printStackTrace();
      System.exit(1);
    }

    // delegate to the appropriate utility method
    int offset = 2;
    // offset is the position just after the command. With a config file, args = [conf,
    // -loadProfile, phoneA, a.xml] gives offset 2, command -loadProfile and myArgs [phoneA,
    // a.xml]. Without one, args = [-dumpProfiles] gives offset 1 and an empty myArgs.
    if (props == null) {
      offset--;
    }
    // Only a lone config path such as args = [conf] reaches this, with length 1 against offset 2;
    // usage exits before the copy below could get a negative length.
    if (args.length < offset)
      usage("Invalid arguments");
    String[] myArgs = new String[args.length - offset];
    System.arraycopy(args, offset, myArgs, 0, myArgs.length);
    String command = args[offset - 1];
    try {
      if (command.equals(STRING_DUMP_PROFILES))
        dumpProfiles(profileMngr, myArgs);
      else if (command.equals(STRING_LOAD_PROFILE))
        loadProfile(profileMngr, myArgs);
      else if (command.equals(STRING_PRINT_PROFILE))
        printProfile(profileMngr, myArgs);
      else if (command.equals(STRING_REMOVE_PROFILE))
        removeProfile(profileMngr, myArgs);
      else if (command.equals(STRING_ALIAS_PROFILE))
        aliasProfile(profileMngr, myArgs);
      else if (command.equals(STRING_GET_USER))
        getUser(userMngr, myArgs);
      else if (command.equals(STRING_SET_USER))
        setUser(userMngr, myArgs);
      else if (command.equals(STRING_DUMP_USERS))
        dumpUsers(userMngr, myArgs);
      else
        usage("Invalid arguments");
    } catch (IndexOutOfBoundsException e) {
      // Helpers index myArgs directly, so a command given too few arguments, such as -aliasProfile
      // with one name, ends up here.
      usage("Invalid Arguments");
    } catch (ProfileException e) {
      System.out.println("Exception while parsing profile");
      e.printStackTrace();
      System.exit(1);
    } catch (IOException e) {
      System.out.println("Exception while accessing file:" + e);
      System.exit(1);
    } finally {
      profileMngr.close();
      userMngr.close();
    }
  }

  /**
   * Prepares the HTTP client stack for URL sources in loadProfile. The facade class is registered
   * under the HttpClient.class system property before the gateway initialisation, the standard
   * client is set to single-threaded, mux filtering follows HTTP_CLIENT_FILTERING, and
   * HttpClientFacade.init runs last.
   */
  public static void initHttpClient(Config config) throws Exception {
    System.setProperty("com.caltarex.proxylet.http.HttpClient.class",
        "alcatel.tess.hometop.gateways.proxylet.http.HttpClientFacade");
    GWUtils.initHttpClient(config);
    StandardClient.multiThread = false;
    PxClientManager.setMuxFiltering(config.getBoolean(HTTP_CLIENT_FILTERING));
    HttpClientFacade.init();
  }

  public static void loadProfile(WapProfileManager profileMngr, String[] args)
      throws IOException, ProfileException, ProfileStoreException {
    // NB additional parameters will be discarded
    String profileName = args[0];
    String source = args[1];

    WapProfile wapProfile = null;
    if (source.startsWith("http:")) { // loading from URL
      // Configuration comes from HttpClient.properties in the working directory; failures are only
      // printed, and the GET below still runs.
      try {
        // FIXME do not assume HttpClient.properties file exists in cur.
        // resource dir
        initHttpClient(new Config("HttpClient.properties"));
      } catch (ConfigException e) {
        e.printStackTrace();
        // FIXME handle excpt properly
      } catch (Exception e) {
        e.printStackTrace();
      }
      HttpClient hc = HttpClientFactory.newHttpClient(source);
      // The profile name is sent in the x-wap-profile request header.
      hc.setHeader("x-wap-profile", profileName);
      int httpCode = hc.doGET();
      // Only status 200 is treated as success. Any other code prints the status and reason, and
      // ends the tool with status 1.
      if (httpCode == 200) {
        byte[] msgBody = hc.getResponse();
        // A zero-length body is reported but still passed on to makeWapProfile.
        if (msgBody == null || msgBody.length == 0)
          System.out.println("Response from " + source + " is empty.");
        InputStream is = new ByteArrayInputStream(msgBody);
        wapProfile = profileMngr.makeWapProfile(is, profileName);
      } else {
        System.out.println("ERROR: HttpResponse error code is " + httpCode
            + "; Reason: " + hc.getReason());
        System.exit(1);
      }

    } else {
      // Loading from local filesystem, i.e. assume that 'source' is a
      // local filename
      try (InputStream in = new FileInputStream(source)) {
        wapProfile = profileMngr.makeWapProfile(in, profileName);
      }
    }

    profileMngr.addProfile(wapProfile);
    System.out.println("\nProfile " + profileName
        + " successfully registered");
    System.exit(0);
  }

  /**
   * Adds args[1] as a new alias for the profile that args[0] names; an unknown args[0] ends the
   * tool with status 1 before anything is written.
   */
  public static void aliasProfile(WapProfileManager profileMngr, String[] args)
      throws IOException, ProfileException, ProfileStoreException {
    String existingAlias = args[0];
    String newAlias = args[1];

    if (!profileMngr.isKnownProfile(existingAlias)) {
      System.out.println("\nCannot proceed: Profile " + existingAlias
          + " is not registered");
      System.exit(1);
    }
    profileMngr.addAlias(newAlias, profileMngr
        .getWapProfile(existingAlias));
    System.out.println("\nAlias " + newAlias + " successfully registered");
  }

  public static void printProfile(WapProfileManager profileMngr, String[] args)
      throws IOException, ProfileException {
    String profileName = args[0];
    // The output file is used only when exactly two arguments are given: [phoneA, out.xml] writes
    // to out.xml, while [phoneA] or three arguments print to standard output.
    String filename = (args.length == 2) ? args[1] : null;
    WapProfile wapProfile = profileMngr.getWapProfile(profileName);
    // A missing profile is only reported and does not end the tool with an error status.
    if (wapProfile == null) {
      System.out.println("");
      System.out.println("profile " + profileName + " not found");
    } else if (filename != null) {
      final FileWriter fw = new FileWriter(filename);
      fw.write(wapProfile.toString());
      fw.close();
      System.out.println("");
      System.out.println("Profile printed into " + filename);
    } else {
      System.out.println(wapProfile.toString());
    }
  }

  /**
   * An unknown name ends the tool with status 1 before removeWapProfile is called.
   */
  public static void removeProfile(
      WapProfileManager profileMngr, String[] args) throws ProfileException {
    String profileName = args[0];
    if (!profileMngr.isKnownProfile(profileName)) {
      System.out.println("\nCannot proceed: Profile " + profileName
          + " is not registered");
      System.exit(1);
    }
    profileMngr.removeWapProfile(profileName);
    System.out.println("\nProfile " + profileName
        + " successfully removed");
  }

  /**
   * Lists each profile with the aliases looked up by its name; count only serves to detect an
   * empty store, and args is not read.
   */
  public static void dumpProfiles(
      WapProfileManager profileMngr, String[] args)
      throws ProfileStoreException {
    int count = 0;
    Profile p;
    Enumeration aliases;
    for (Enumeration profiles = profileMngr.profiles(); profiles
        .hasMoreElements();) {
      count++;
      p = (Profile) profiles.nextElement();
      System.out.println("Registered Profile: " + p.getProfileName());
      aliases = profileMngr.aliases(p.getProfileName());
      while (aliases.hasMoreElements()) {
        System.out.println("\talias: " + aliases.nextElement());
      }
    }
    if (count == 0)
      System.out.println("\nNo Profile registered");
  }

  public static void getUser(UserManager userMngr, String[] args)
      throws UserManagerException {
    String identifier = args[0];
    // A null name means the clid has no binding.
    String profileName = userMngr.getUserProfileName(identifier);
    if (profileName != null)
      System.out.println("\nProfile for user (" + identifier + "): "
          + profileName);
    else
      System.out.println("\nUser (" + identifier + ") is not registered");
  }

  /**
   * The profile name is taken only when exactly two arguments are given, so [clid] or three
   * arguments pass null and the message prints "to: null"; the usage text describes this as
   * removing the user.
   */
  public static void setUser(UserManager userMngr, String[] args)
      throws UserManagerException {
    String identifier = args[0];
    String profileName = (args.length == 2) ? args[1] : null;
    userMngr.setUserProfileName(identifier, profileName);
    System.out.println("\nUpdated profile for user (" + identifier
        + ") to: " + profileName);
  }

  public static void dumpUsers(UserManager userMngr, String[] args)
      throws UserManagerException {
    // The table maps each clid to its profile name; the keys are enumerated and each value is
    // looked up again for printing.
    Hashtable users = userMngr.getUserProfileNames();
    for (Enumeration ids = users.keys(); ids.hasMoreElements();) {
      String identifier = (String) ids.nextElement();
      System.out.println("Registered User: " + identifier);
      System.out.println("\tprofile: " + users.get(identifier));
    }
    if (users.isEmpty())
      System.out.println("\nNo User registered");
  }

  /**
   * Prints msg and the command summary, then always exits with status 1, so code after a usage
   * call never runs.
   */
  private static void usage(String msg) {
    System.out.println(msg);
    System.out.println("Usage:");
    System.out
        .println("\tjava com.caltarex.wap.uaprof.ProvisioningTool [<config file>] <command>");
    System.out.println();
    System.out.println("if the first argument is not the config file, " +
    "then the config will be loaded from the fastcache");
    System.out.println();
    System.out.println("the command is one of the following:\n");
    System.out
        .println("\t\t"
            + STRING_DUMP_PROFILES
            + " : Dumps all the registered profiles and their aliases");
    System.out
        .println("\t\t"
            + STRING_LOAD_PROFILE
            + " <profile> < file> : Loads a profile from a file and registers it with the specified alias");
    System.out
        .println("\t\t"
            + STRING_PRINT_PROFILE
            + " <alias> [< file>] : Dumps a profile in xml given its alias and optionally saves it in a file");
    System.out
        .println("\t\t"
            + STRING_REMOVE_PROFILE
            + " <alias> : Removes a profile given its alias (removes also aliases for the profile)");
    System.out
        .println("\t\t"
            + STRING_ALIAS_PROFILE
            + " <alias1> <alias2> : Adds a new alias (alias2) to the profile identified by alias1");
    System.out.println();
    System.out
        .println("\t\t"
            + STRING_GET_USER
            + " <clid> : Specifies the profile associated to a given user");
    System.out
        .println("\t\t"
            + STRING_SET_USER
            + " <clid> [<alias>] : Sets a profile to a given user (remove the user if the profile is not specified)");
    System.exit(1);
  }
}
