/*
 * Runs each WapProfileProxylet inside the ProxyServer main in a child JVM, which reads scripted
 * requests from standard input: one block per request, ended by a blank line, with @ lines as
 * directives. The printed output is split into one block per request. A local HTTP server serves
 * only p1.xml and logs every path, so the tests can count profile fetches. Afterwards the tests
 * read the FastCache file and run ProvisioningTool in the same directory to check what the
 * proxylet stored.
 */
package com.caltarex.uaprof.wap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.norverio.wapgw.uaprof.UADigest;
import cn.com.norverio.wapgw.uaprof.store.DbaseUADigestStore;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.uaprof.Run;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Both WapProfileProxylets, loaded by the proxy server stand-in, with the FastCache stores. */
class WapProfileProxyletTest {

  /**
   * The two proxylets share a simple name in different packages, and each is passed by its full
   * name.
   */
  static final String CALTAREX = "com.caltarex.uaprof.wap.WapProfileProxylet";
  static final String NORVERIO = "cn.com.norverio.wapgw.uaprof.WapProfileProxylet";
  /**
   * These are the headers rewritten from p1's accept, charset and encoding lists.
   */
  static final String REWRITTEN = "header Accept: text/html,image/png\n"
      + "header Accept-Charset: UTF-8\nheader Accept-Encoding: gzip\n";

  @TempDir
  Path dir;

  List<String> log = new ArrayList<>();
  HttpServer server;
  String url1;

  /**
   * Each test gets a new server on a new port, so url1 differs from one test to the next.
   */
  @BeforeEach
  void serve() throws Exception {
    server = Run.serve(Map.of("/p1.xml", Files.readString(Path.of(Run.example("p1.xml")))), log);
    url1 = Run.url(server, "/p1.xml");
  }

  @AfterEach
  void stop() {
    server.stop(0);
  }

  /** The output of each request, in order. */
  String[] proxy(String proxylet, String params, String requests) throws Exception {
    // The example proxylet settings, with the test's params appended after them.
    Path file = dir.resolve("proxylet.properties");
    Files.writeString(file, Files.readString(Path.of(Run.example("proxylet.properties"))) + params);
    Run run = Run.java(dir, requests, List.of(), "standin.ProxyServer", proxylet, file.toString());
    assertEquals(0, run.status, run.out);
    // destroyed shows that the proxylet's shutdown ran once the input ended.
    assertTrue(run.out.contains("destroyed"));
    assertFalse(run.out.contains("Exception in thread"), run.out);
    // Each request's output starts with request from, and the text before the first one is
    // dropped.
    String[] blocks = run.out.split("request from ");
    return Arrays.copyOfRange(blocks, 1, blocks.length);
  }

  @Test
  void fetchedProfileRewritesAcceptHeadersAndMarksTheSession() throws Exception {
    String missing = Run.url(server, "/missing.xml");
    // Script: 3361 with a quoted profile URL; 3361 again with only a User-Agent; 3362 with the
    // same URL; 3363 with a missing URL; 3364 with p2 while prof.get is off; and 3365 after the
    // flush, with prof.get back on.
    String[] out = proxy(CALTAREX, "", "@remote-id 3361\nx-wap-profile: \"" + url1 + "\"\n"
        + "User-Agent: UA-One\nAccept: */*\n\n"
        + "@remote-id 3361\nUser-Agent: UA-One\n\n"
        + "@remote-id 3362\nx-wap-profile: \"" + url1 + "\"\nUser-Agent: UA-Other\nAccept: */*\n\n"
        + "@remote-id 3363\nx-wap-profile: " + missing + "\nAccept: */*\n\n"
        + "@set prof.get=false\n\n"
        + "@remote-id 3364\nx-wap-profile: " + Run.url(server, "/p2.xml") + "\n\n"
        + "@flush\n@set prof.get=true\n\n"
        + "@remote-id 3365\nx-wap-profile: " + url1 + "\n\n");

    assertTrue(out[0].contains("accept: 5\ndoRequestHeaders: 10000\n"));
    assertTrue(out[0].contains(REWRITTEN));
    assertTrue(out[0].contains("attribute 256: WapProfile " + url1 + " model P1\nattribute 512: 1"));
    // the same session: already resolved
    assertTrue(out[1].contains("accept: 0\nheader User-Agent: UA-One\nheader x-wap-profile: " + url1));
    // another client with the same profile: no new fetch, the stored profile in its session
    assertTrue(out[2].contains(REWRITTEN));
    assertTrue(out[2].contains("attribute 256: WapProfile " + url1 + " model P1"), out[2]);
    // a profile that cannot be fetched leaves the headers alone
    assertTrue(out[3].contains("header Accept: */*\nattribute 512: 1"));
    // prof.get=false: no fetch; after the flush the profile is fetched again
    assertFalse(out[4].contains("header Accept"));
    assertTrue(out[5].contains(REWRITTEN));
    // Three fetches in all: p1 for 3361, the missing URL for 3363, and p1 again after the flush;
    // 3362 reuses the stored p1, and 3364 fetches nothing.
    assertEquals(List.of("/p1.xml", "/missing.xml", "/p1.xml"), log);

    // the failed fetch is kept as an empty digest
    System.setProperty("fastcache.file", dir.resolve("fastcache.db").toString());
    assertEquals("||", new String(new FastCache().get(134, missing.getBytes())));
    // prof.prov=true bound the user; the User-Agent became an alias of the stored profile
    String config = Run.example("fastcache.properties");
    assertTrue(Run.tool(dir, config, "-getUserProfile", "3361").out.contains(url1));
    assertTrue(Run.tool(dir, config, "-printProfile", "UA-One").out.contains("P1</prf:Model>"));
  }

  @Test
  void customHeaderNamesTheProfile() throws Exception {
    // The header named by prof.header wins over x-wap-profile, so only p1 is fetched and p2 never
    // is.
    String[] out = proxy(CALTAREX, "prof.header=X-Profile-Url\n", "X-Profile-Url: " + url1 + "\n"
        + "x-wap-profile: " + Run.url(server, "/p2.xml") + "\n\n");
    assertTrue(out[0].contains(REWRITTEN));
    assertEquals(List.of("/p1.xml"), log);
  }

  @Test
  void uaDigestIsCreatedAndFoundByUserAgentAndUrl() throws Exception {
    String[] out = proxy(NORVERIO, "", "@remote-id 3361\nx-wap-profile: \"" + url1 + "\"\n"
        + "User-Agent: UA-One\n\n"
        + "@remote-id 3362\nUser-Agent: UA-One\n\n"
        + "@remote-id 3363\nx-wap-profile: \"" + url1 + "\"\nUser-Agent: UA-Two\n\n");

    // The id is generated, so it is captured from the first request and matched in the later ones.
    Matcher m = Pattern.compile("UADigest id=(\\w+) uas=\\[UA-One\\] uaprofurl=" + url1
        + " accept=text/html,image/png charset=UTF-8 encoding=gzip").matcher(out[0]);
    assertTrue(m.find(), out[0]);
    String id = m.group(1);
    // 3362 sends only the User-Agent and still gets the same digest through it.
    assertTrue(out[1].contains("UADigest id=" + id + " uas=[UA-One] "));
    // 3363 brings the same URL with a new User-Agent, and the same digest gains UA-Two.
    assertTrue(out[2].contains("UADigest id=" + id + " uas=[UA-One, UA-Two] "));
    // All three requests together needed only one fetch.
    assertEquals(List.of("/p1.xml"), log);

    System.setProperty("fastcache.file", dir.resolve("fastcache.db").toString());
    DbaseUADigestStore store = new DbaseUADigestStore();
    // The store finds the id both by the profile URL and by the added User-Agent.
    assertEquals(id, store.getUADigestID(url1));
    assertEquals(id, store.getUADigestID("UA-Two"));
    UADigest stored = store.getUADigest(id);
    assertEquals(List.of("UA-One", "UA-Two"), stored.getUas());
    assertTrue(Run.tool(dir, Run.example("fastcache.properties"), "-getUserProfile", "3361").out
        .contains(url1));
  }
}
