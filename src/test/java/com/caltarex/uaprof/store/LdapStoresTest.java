/*
 * Starts one in-memory LDAP server for the whole class, seeded from the example LDIF and listening
 * on a free loopback port, and writes a copy of the example LDAP config that points at that port.
 * The tests drive ProvisioningTool in child JVMs against the server, and one test also uses
 * LdapProfileStore in this JVM to clear all profiles. The server, directory and config are static
 * and shared, so the directory's contents carry over from one test to the next in whatever order
 * they run.
 */
package com.caltarex.uaprof.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltarex.uaprof.Run;
import com.caltarex.uaprof.wap.WapProfileManager;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ProvisioningTool on LdapProfileStore and LdapUserStore, against an in-memory LDAP server. */
class LdapStoresTest {

  static final String P1 = "http://example.test/p1.xml";
  static final String P2 = "http://example.test/p2.xml";

  static InMemoryDirectoryServer server;

  @TempDir
  static Path dir;

  static String config;

  @BeforeAll
  static void start() throws Exception {
    // The directory's base is c=fr, and it accepts one extra bind DN with its password.
    InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("c=fr");
    cfg.addAdditionalBindCredentials("cn=Manager,c=fr", "secret");
    // Port 0 picks a free port, which is read back with getListenPort below.
    cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
        InetAddress.getLoopbackAddress(), 0, null));
    server = new InMemoryDirectoryServer(cfg);
    // The true argument clears the directory before the import, so only the LDIF's entries are
    // present.
    server.importFromLDIF(true, Run.example("ldap-base.ldif"));
    server.startListening();
    Path file = dir.resolve("ldap.properties");
    // Replaces the example's fixed port 1389 with the port the server got, and keeps the rest of
    // the config.
    Files.writeString(file, Files.readString(Path.of(Run.example("ldap.properties")))
        .replace("ldap://127.0.0.1:1389", "ldap://127.0.0.1:" + server.getListenPort()));
    config = file.toString();
  }

  @AfterAll
  static void stop() {
    // The true argument also closes the client connections that are still open.
    server.shutDown(true);
  }

  @Test
  void profilesAndAliasesAreStoredInTheDirectory() throws Exception {
    assertEquals(0, Run.tool(dir, config, "-loadProfile", P1, Run.example("p1.xml")).status);
    Run.tool(dir, config, "-loadProfile", P2, Run.example("p2.xml"));
    assertTrue(Run.tool(dir, config, "-aliasProfile", P1, "UA-One").out
        .contains("Alias UA-One successfully registered"));
    String dump = Run.tool(dir, config, "-dumpProfiles").out;
    assertTrue(dump.contains("Registered Profile: " + P1 + "\n\talias: UA-One"));
    assertTrue(dump.contains("Registered Profile: " + P2));
    assertTrue(Run.tool(dir, config, "-printProfile", P2).out.contains("P2</prf:Model>"));
    assertTrue(Run.tool(dir, config, "-printProfile", "UA-One").out.contains("P1</prf:Model>"));

    // Removing by the alias deletes P1 along with its alias entry.
    Run.tool(dir, config, "-removeProfile", "UA-One");
    dump = Run.tool(dir, config, "-dumpProfiles").out;
    assertFalse(dump.contains(P1) || dump.contains("UA-One"));
    // P1 itself is gone, not only its alias.
    assertTrue(Run.tool(dir, config, "-printProfile", P1).out.contains("not found"));
  }

  @Test
  void removeAllProfilesEmptiesTheDirectory() throws Exception {
    Run.tool(dir, config, "-loadProfile", P2, Run.example("p2.xml"));
    Run.tool(dir, config, "-aliasProfile", P2, "UA-Two");
    // Points FastCache at a file in the test directory before the in-process store is built.
    System.setProperty("fastcache.file", dir.resolve("fastcache.db").toString());
    Properties props = new Properties();
    props.load(new FileInputStream(config));
    // The store is built from the same config the child processes read, so it reaches the same
    // directory.
    LdapProfileStore store = new LdapProfileStore(new WapProfileManager(props));
    store.removeAllProfiles();
    store.close();
    assertTrue(Run.tool(dir, config, "-dumpProfiles").out.contains("No Profile registered"));
    // removeAllProfiles took the alias UA-Two along with P2.
    assertTrue(Run.tool(dir, config, "-printProfile", "UA-Two").out.contains("not found"));
  }

  @Test
  void userBindingsAreStoredInTheDirectory() throws Exception {
    Run.tool(dir, config, "-setUserProfile", "3361", P1);
    Run.tool(dir, config, "-setUserProfile", "3362", P2);
    assertTrue(Run.tool(dir, config, "-getUserProfile", "3361").out
        .contains("Profile for user (3361): " + P1));
    String dump = Run.tool(dir, config, "-dumpUserProfiles").out;
    assertTrue(dump.contains("Registered User: 3361\n\tprofile: " + P1));
    assertTrue(dump.contains("Registered User: 3362\n\tprofile: " + P2));

    // With no profile argument, the user's binding is removed from the directory.
    Run.tool(dir, config, "-setUserProfile", "3361");
    assertTrue(Run.tool(dir, config, "-getUserProfile", "3361").out.contains("not registered"));
    assertFalse(Run.tool(dir, config, "-dumpUserProfiles").out.contains("3361"));
  }
}
