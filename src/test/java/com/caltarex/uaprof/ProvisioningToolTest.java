/*
 * Tests ProvisioningTool's commands through separate JVM runs that share one temporary directory,
 * so state passes from one command to the next only through the stores. The tests cover loading,
 * printing and listing profiles; refusing input that is not a profile or cannot be fetched;
 * aliasing and removal by alias; per-user profile bindings; and the expiry of those bindings. Each
 * check looks only at the printed text and the exit status.
 */
package com.caltarex.uaprof;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ProvisioningTool on the FastCache stores, one process a command. */
class ProvisioningToolTest {

  static final String P1 = "http://example.test/p1.xml";
  static final String P2 = "http://example.test/p2.xml";
  /**
   * Run.tool passes this file as the first argument, before the command.
   */
  static final String CONFIG = Run.example("fastcache.properties");

  @TempDir
  Path dir;

  @Test
  void loadedProfileIsPrintedAndListed() throws Exception {
    // Status 0 and the success message mean the profile parsed and was stored.
    Run load = Run.tool(dir, CONFIG, "-loadProfile", P1, Run.example("p1.xml"));
    assertEquals(0, load.status);
    assertTrue(load.out.contains("Profile " + P1 + " successfully registered"));
    assertTrue(Run.tool(dir, CONFIG, "-printProfile", P1).out.contains("<prf:Model>P1</prf:Model>"));
    assertTrue(Run.tool(dir, CONFIG, "-dumpProfiles").out.contains("Registered Profile: " + P1));

    // without a config file: the management server's settings, here ProfileManager's defaults
    Run defaults = Run.tool(dir, null, "-dumpProfiles");
    // Without the file the tool still lists P1, so its defaults reach the store that the earlier
    // run wrote in this directory.
    assertEquals(0, defaults.status);
    assertTrue(defaults.out.contains("Registered Profile: " + P1));
  }

  @Test
  void profileThatIsNotRdfXmlIsRefused() throws Exception {
    // Plain text is not RDF/XML, so parsing fails and the tool exits with status 1.
    Files.writeString(dir.resolve("bad.txt"), "not a profile");
    Run load = Run.tool(dir, CONFIG, "-loadProfile", P1, "bad.txt");
    assertEquals(1, load.status);
    assertTrue(load.out.contains("Exception while parsing profile"));

    // An empty body map makes the server answer 404 for every path, so loading from a URL fails on
    // the fetch.
    HttpServer server = Run.serve(Map.of(), new ArrayList<>());
    try {
      load = Run.tool(dir, CONFIG, "-loadProfile", P1, Run.url(server, "/p1.xml"));
    } finally {
      server.stop(0);
    }
    assertEquals(1, load.status);
    assertTrue(load.out.contains("ERROR: HttpResponse error code is 404"));
    // The HTTP error must come out as a message, not as an uncaught exception trace; the output is
    // passed along as the failure message.
    assertFalse(load.out.contains("Exception in thread"), load.out);
    // Neither of the failed loads left anything in the store.
    assertTrue(Run.tool(dir, CONFIG, "-dumpProfiles").out.contains("No Profile registered"));
  }

  @Test
  void removingByAliasRemovesTheProfileAndAllItsAliases() throws Exception {
    Run.tool(dir, CONFIG, "-loadProfile", P1, Run.example("p1.xml"));
    Run.tool(dir, CONFIG, "-loadProfile", P2, Run.example("p2.xml"));
    assertTrue(Run.tool(dir, CONFIG, "-aliasProfile", P1, "UA-One").out
        .contains("Alias UA-One successfully registered"));
    // an alias of an alias names the profile itself
    Run.tool(dir, CONFIG, "-aliasProfile", "UA-One", "UA-Two");
    String dump = Run.tool(dir, CONFIG, "-dumpProfiles").out;
    assertTrue(dump.contains("Registered Profile: " + P1 + "\n\talias: "));
    assertTrue(dump.contains("\talias: UA-One") && dump.contains("\talias: UA-Two"));
    assertTrue(Run.tool(dir, CONFIG, "-printProfile", "UA-Two").out.contains("P1</prf:Model>"));

    // Removing by the second alias removes P1 itself, and with it both aliases; P2 is untouched.
    Run remove = Run.tool(dir, CONFIG, "-removeProfile", "UA-Two");
    assertEquals(0, remove.status);
    assertTrue(remove.out.contains("Profile UA-Two successfully removed"));
    dump = Run.tool(dir, CONFIG, "-dumpProfiles").out;
    assertFalse(dump.contains(P1) || dump.contains("UA-One"));
    assertTrue(dump.contains("Registered Profile: " + P2));
    // Once P1 is removed it can no longer be printed by its own name either.
    assertTrue(Run.tool(dir, CONFIG, "-printProfile", P1).out.contains("profile " + P1 + " not found"));

    Run.tool(dir, CONFIG, "-removeProfile", P2);
    assertTrue(Run.tool(dir, CONFIG, "-dumpProfiles").out.contains("No Profile registered"));
    // Aliasing a profile that has been removed fails with status 1.
    assertEquals(1, Run.tool(dir, CONFIG, "-aliasProfile", P2, "UA-Three").status);
  }

  @Test
  void userBindingsAreSetListedAndRemoved() throws Exception {
    // In a fresh directory the user store starts empty.
    assertTrue(Run.tool(dir, CONFIG, "-dumpUserProfiles").out.contains("No User registered"));
    Run.tool(dir, CONFIG, "-setUserProfile", "3361", P1);
    // A user can be bound to a name that is not a loaded profile; UA-Two is stored and listed just
    // as given.
    Run.tool(dir, CONFIG, "-setUserProfile", "3362", "UA-Two");
    assertTrue(Run.tool(dir, CONFIG, "-getUserProfile", "3361").out
        .contains("Profile for user (3361): " + P1));
    String dump = Run.tool(dir, CONFIG, "-dumpUserProfiles").out;
    assertTrue(dump.contains("Registered User: 3361\n\tprofile: " + P1));
    assertTrue(dump.contains("Registered User: 3362\n\tprofile: UA-Two"));

    // With no profile argument, -setUserProfile unbinds the user.
    Run.tool(dir, CONFIG, "-setUserProfile", "3361");
    assertTrue(Run.tool(dir, CONFIG, "-getUserProfile", "3361").out
        .contains("User (3361) is not registered"));
    dump = Run.tool(dir, CONFIG, "-dumpUserProfiles").out;
    assertFalse(dump.contains("3361"));
    assertTrue(dump.contains("Registered User: 3362"));
  }

  @Test
  void userBindingExpires() throws Exception {
    Path config = dir.resolve("expiring.properties");
    // The copy differs only in the user store's expiry, raised from 0 to 2; the replace needs that
    // exact line to be in the example file.
    Files.writeString(config, Files.readString(Path.of(CONFIG))
        .replace("prof.store.userStore.expiry.time=0", "prof.store.userStore.expiry.time=2"));
    Run.tool(dir, config.toString(), "-setUserProfile", "3361", P1);
    assertTrue(Run.tool(dir, config.toString(), "-getUserProfile", "3361").out.contains(P1));
    Thread.sleep(3000);
    // After the 3 second wait the binding has expired, and both the lookup and the dump miss it.
    assertTrue(Run.tool(dir, config.toString(), "-getUserProfile", "3361").out
        .contains("User (3361) is not registered"));
    assertTrue(Run.tool(dir, config.toString(), "-dumpUserProfiles").out
        .contains("No User registered"));
  }
}
