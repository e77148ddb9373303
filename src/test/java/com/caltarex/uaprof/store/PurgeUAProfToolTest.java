/*
 * Sets up profiles, aliases and users with ProvisioningTool, then runs PurgeUAProfTool in a child
 * JVM in the same directory and checks both its report and what the stores hold afterwards. The
 * three tests cover deleting profiles that no user reaches, deleting stored profiles that do not
 * parse, and fetching each profile again from its URL to replace the ones that changed. A local
 * HTTP server logs every request path, so the number of fetches can be checked.
 */
package com.caltarex.uaprof.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.uaprof.Run;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PurgeUAProfTool on what ProvisioningTool wrote to the FastCache stores. */
class PurgeUAProfToolTest {

  static final String CONFIG = Run.example("fastcache.properties");

  @TempDir
  Path dir;

  /**
   * Unlike Run.tool, no config file is passed: the purge tool gets only the given arguments, run
   * in the shared directory.
   */
  Run purge(String... args) throws Exception {
    return Run.java(dir, "", List.of(), PurgeUAProfTool.class.getName(), args);
  }

  /**
   * The exit status of the load is not checked here.
   */
  void load(String name, String file) throws Exception {
    Run.tool(dir, CONFIG, "-loadProfile", name, file);
  }

  @Test
  void purgeUselessDeletesTheProfilesNoUserRefersTo() throws Exception {
    // used-by-alias is reached only through UA-One, which user 3361 is bound to; used.xml is bound
    // directly by 3362; unused.xml has only the alias UA-Unused, which no user names.
    load("http://example.test/used-by-alias.xml", Run.example("p1.xml"));
    Run.tool(dir, CONFIG, "-aliasProfile", "http://example.test/used-by-alias.xml", "UA-One");
    Run.tool(dir, CONFIG, "-setUserProfile", "3361", "UA-One");
    load("http://example.test/used.xml", Run.example("p2.xml"));
    Run.tool(dir, CONFIG, "-setUserProfile", "3362", "http://example.test/used.xml");
    load("http://example.test/unused.xml", Run.example("p1.xml"));
    Run.tool(dir, CONFIG, "-aliasProfile", "http://example.test/unused.xml", "UA-Unused");

    // Expected: one profile (unused.xml) and one alias (UA-Unused) deleted, while a profile
    // reached through a user's alias counts as used.
    Run purge = purge("-purge", "useless");
    assertEquals(0, purge.status);
    assertTrue(purge.out.contains("1 useless profiles have been deleted"));
    assertTrue(purge.out.contains("1 useless aliases have been deleted"));
    String dump = Run.tool(dir, CONFIG, "-dumpProfiles").out;
    assertTrue(dump.contains("http://example.test/used-by-alias.xml\n\talias: UA-One"));
    assertTrue(dump.contains("Registered Profile: http://example.test/used.xml"));
    assertFalse(dump.contains("unused") || dump.contains("UA-Unused"));
  }

  @Test
  void purgeInvalidDeletesTheProfilesThatDoNotParse() throws Exception {
    load("http://example.test/p1.xml", Run.example("p1.xml"));
    // Points FastCache in this JVM at the file the tools use, so that a raw entry can be written
    // directly.
    System.setProperty("fastcache.file", dir.resolve("fastcache.db").toString());
    // Writes unparsable text straight into the profile table, bypassing the parse that
    // -loadProfile does.
    new FastCache().update(DbaseProfileStore.PROFILE_TID, "http://example.test/bad.xml".getBytes(),
        "not a profile".getBytes(), 0, true);

    Run purge = purge("-purge", "invalid");
    assertEquals(0, purge.status);
    assertTrue(purge.out.contains("This uaprof (http://example.test/bad.xml) contains invalid syntax"));
    assertFalse(purge.out.contains("This uaprof (http://example.test/p1.xml)"));
    FastCache fc = new FastCache();
    // Exactly one profile entry is left, and its key is p1, so bad.xml was deleted and the good
    // profile was kept.
    assertEquals(1, fc.listSetup(DbaseProfileStore.PROFILE_TID, null, true));
    assertEquals("http://example.test/p1.xml",
        new String(((FastCache.Entry) fc.listEntries(0).get(0)).getKey()));
  }

  @Test
  void updateReplacesTheProfilesThatChangedAtTheirUrl() throws Exception {
    String p1 = Files.readString(Path.of(Run.example("p1.xml")));
    String p2 = Files.readString(Path.of(Run.example("p2.xml")));
    Map<String, String> bodies = new HashMap<>();
    bodies.put("/p1.xml", p1);
    // p1 is served unchanged, but p2 comes with a different model, so only p2 is out of date.
    bodies.put("/p2.xml", p2.replace("P2</prf:Model>", "P2b</prf:Model>"));
    List<String> log = new ArrayList<>();
    HttpServer server = Run.serve(bodies, log);
    try {
      String url1 = Run.url(server, "/p1.xml");
      String url2 = Run.url(server, "/p2.xml");
      // The profiles are stored under their server URLs so that the update can fetch each one.
      load(url1, Run.example("p1.xml"));
      load(url2, Run.example("p2.xml"));
      // A one-line HTTP client config, written in the working directory and named by the -update
      // and -test commands.
      Files.writeString(dir.resolve("HttpClient.properties"), "pxserver.muxclient.filtering=false\n");

      Run update = purge("-update", "HttpClient.properties");
      assertEquals(0, update.status);
      assertTrue(update.out.contains(url1 + " is not out-of-date"));
      assertTrue(update.out.contains(url2 + " is out-of-date, Update it"));
      // The stored p2 now holds the server's changed model.
      assertTrue(Run.tool(dir, CONFIG, "-printProfile", url2).out.contains("P2b</prf:Model>"));

      // -test fetches the profile at a URL and prints it.
      Run test = purge("-test", "HttpClient.properties", url1);
      assertTrue(test.out.contains("P1</prf:Model>"));
      assertTrue(purge("-test", "HttpClient.properties", Run.url(server, "/gone.xml")).out
          .contains("failed, return code:404"));
      // The update fetched each URL once, and then each -test fetched its own URL again.
      assertEquals(Arrays.asList("/p1.xml", "/p2.xml", "/p1.xml", "/gone.xml"), log);
    } finally {
      server.stop(0);
    }
  }
}
