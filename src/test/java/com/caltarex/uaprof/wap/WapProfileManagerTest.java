/*
 * Uses one WapProfileManager built in this JVM from the example FastCache config, with its store
 * file in a class-wide temporary directory, so profiles added by one test stay visible to the
 * later ones. The tests cover parsing a profile into hardware and software values, the digest
 * string kept for each profile, aliases stored by another process, UADigest lookup, user bindings
 * through UserManager, and the refusal of input that is not RDF.
 */
package com.caltarex.uaprof.wap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.norverio.wapgw.uaprof.UADigest;

import com.caltarex.uaprof.ProfileException;
import com.caltarex.uaprof.Run;
import com.caltarex.uaprof.user.UserManager;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WapProfileManagerTest {

  @TempDir
  static Path dir;

  static WapProfileManager manager;

  @BeforeAll
  static void open() throws Exception {
    // Points FastCache at the temporary directory before the manager is built.
    System.setProperty("fastcache.file", dir.resolve("fastcache.db").toString());
    Properties props = new Properties();
    // The relative path needs the tests to run from the project root.
    props.load(new FileInputStream("examples/fastcache.properties"));
    manager = new WapProfileManager(props);
  }

  @Test
  void storedProfileGivesItsComponentValues() throws Exception {
    String name = "http://example.test/p1.xml";
    manager.addProfile(manager.makeWapProfile(new FileInputStream("examples/p1.xml"), name));

    WapProfile profile = manager.getWapProfile(name);
    HardwarePlatform hw = profile.getHardwarePlatform();
    // 176 by 208, colour capable and vendor Example are the values in examples/p1.xml.
    assertEquals(176, hw.getScreenSize().getX());
    assertEquals(208, hw.getScreenSize().getY());
    assertTrue(hw.getColorCapable());
    assertEquals("Example", hw.getVendor());
    assertArrayEquals(new String[] {"text/html", "image/png"},
        profile.getSoftwarePlatform().getCcppAccept());
  }

  @Test
  void addedProfileIsKnownWithItsDigest() throws Exception {
    String name = "http://example.test/digest.xml";
    // Before the profile is added there is no digest for it.
    assertNull(manager.getProfileDigest(name));
    manager.addProfile(manager.makeWapProfile(new FileInputStream("examples/p1.xml"), name));
    // The digest joins the accept list, the charset and the encoding with |, here
    // text/html,image/png, UTF-8 and gzip.
    assertEquals("text/html,image/png|UTF-8|gzip", manager.getProfileDigest(name));
    assertTrue(manager.isKnownProfile(name));
  }

  @Test
  void profileFoundByAStoredAliasMakesTheAliasKnown() throws Exception {
    // stored by another process, so that this manager learns the alias from the store alone
    String name = "http://example.test/alias.xml";
    String config = Run.example("fastcache.properties");
    Run.tool(dir, config, "-loadProfile", name, Run.example("p1.xml"));
    Run.tool(dir, config, "-aliasProfile", name, "UA-Four");

    // A lookup by the alias returns the profile under its real name and adds the alias to what the
    // manager knows.
    assertEquals(name, manager.getWapProfile("UA-Four").getProfileName());
    assertTrue(manager.isKnownProfile("UA-Four"));
  }

  @Test
  void profileDigestUnderAUADigestIdLeavesTheUADigest() throws Exception {
    UADigest digest = new UADigest();
    digest.setId("AbCdE12345");
    manager.addUADigest(digest);
    // Storing a profile digest under the UADigest's id still leaves that UADigest retrievable by
    // the same id.
    manager.updateProfDegistCache("AbCdE12345", "text/html|UTF-8|gzip");
    assertEquals("AbCdE12345", manager.getUADigest("AbCdE12345").getId());
  }

  @Test
  void userProfileWithoutAcceptListsHasAnEmptyDigest() throws Exception {
    String name = "http://example.test/p2.xml";
    manager.addProfile(manager.makeWapProfile(new FileInputStream("examples/p2.xml"), name));
    // UserManager works through this manager, so user 3361 resolves to the profile just added.
    UserManager users = new UserManager(manager);
    users.setUserProfileName("3361", name);

    WapProfile profile = (WapProfile) users.getUserProfile("3361");
    assertEquals("P2", profile.getHardwarePlatform().getModel());
    // p2 has no accept lists, so all three parts of its digest are empty and only the two
    // separators remain.
    assertNull(profile.getSoftwarePlatform().getCcppAccept());
    assertEquals("||", manager.getProfileDigest(name));
    // A user who was never bound gives null.
    assertNull(users.getUserProfile("3362"));
  }

  @Test
  void textThatIsNotRdfXmlIsRefused() {
    // makeWapProfile refuses plain text by throwing a ProfileException.
    assertThrows(ProfileException.class, () -> manager.makeWapProfile(
        new ByteArrayInputStream("not a profile".getBytes()), "http://example.test/bad"));
  }
}
