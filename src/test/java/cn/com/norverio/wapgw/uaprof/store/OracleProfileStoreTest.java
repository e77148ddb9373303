/*
 * Drives ProvisioningTool against the Oracle store configured in the example oracle.properties, so
 * each check reads back what earlier commands stored. One test loads, reloads, aliases and removes
 * profiles. The other runs OracleProfileStore's own main, with its JDBC settings given as system
 * properties, after a profile and an alias have been stored.
 */
package cn.com.norverio.wapgw.uaprof.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltarex.uaprof.Run;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** OracleProfileStore on the Oracle server stand-in, one process a command. */
class OracleProfileStoreTest {

  static final String P1 = "http://example.test/p1.xml";
  static final String P2 = "http://example.test/p2.xml";
  static final String CONFIG = Run.example("oracle.properties");

  @TempDir
  Path dir;

  @Test
  void profilesAndAliasesAreStoredInTheDatabase() throws Exception {
    // Only the first load checks its exit status; the later steps rely on the output checks.
    assertEquals(0, Run.tool(dir, CONFIG, "-loadProfile", P1, Run.example("p1.xml")).status);
    Run.tool(dir, CONFIG, "-loadProfile", P2, Run.example("p1.xml"));
    // loading again updates the stored CLOB, here with a shorter profile
    Run.tool(dir, CONFIG, "-loadProfile", P2, Run.example("p2.xml"));
    // P2 was loaded twice, and P2's model shows that the second profile replaced the first.
    assertTrue(Run.tool(dir, CONFIG, "-printProfile", P2).out.contains("P2</prf:Model>"));
    Run.tool(dir, CONFIG, "-aliasProfile", P1, "UA-One");
    String dump = Run.tool(dir, CONFIG, "-dumpProfiles").out;
    assertTrue(dump.contains("Registered Profile: " + P1 + "\n\talias: UA-One"));
    assertTrue(dump.contains("Registered Profile: " + P2));
    assertTrue(Run.tool(dir, CONFIG, "-printProfile", "UA-One").out.contains("P1</prf:Model>"));

    // Removing by the alias drops P1 together with UA-One, and P2 stays.
    Run.tool(dir, CONFIG, "-removeProfile", "UA-One");
    dump = Run.tool(dir, CONFIG, "-dumpProfiles").out;
    assertFalse(dump.contains(P1) || dump.contains("UA-One"));
    assertTrue(dump.contains(P2));
  }

  @Test
  void mainPrintsBothTablesAndInserts() throws Exception {
    Run.tool(dir, CONFIG, "-loadProfile", P1, Run.example("p1.xml"));
    Run.tool(dir, CONFIG, "-aliasProfile", P1, "UA-One");
    // The relative path in the JDBC URL resolves against this test's working directory, which is
    // the one the tool runs above wrote to.
    Run main = Run.java(dir, "", List.of("-Dwapgw.oracle.jdbc.url=jdbc:standin:oracle:./oracle-standin",
        "-Dwapgw.oracle.jdbc.uid=uaprof", "-Dwapgw.oracle.jdbc.pwd=uaprof"),
        OracleProfileStore.class.getName());
    // main prints both tables: the profile map holds P1's XML text, and the alias map points
    // UA-One at P1.
    assertTrue(main.out.contains("insert result is 1"));
    assertTrue(main.out.contains("Profiles = {" + P1 + "=<?xml"));
    assertTrue(main.out.contains("Aliases = {UA-One=" + P1 + "}"));
  }
}
