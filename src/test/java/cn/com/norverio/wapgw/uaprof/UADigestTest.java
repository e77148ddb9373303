/*
 * Checks that UADigest.encode and UADigest.decode round-trip a digest's id, its user-agent list,
 * profile URL, accept list and its map from URL to NewUAandUAProf entries, and that decoding the
 * text || gives null.
 */
package cn.com.norverio.wapgw.uaprof;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class UADigestTest {

  @Test
  void decodeGivesBackWhatEncodeWrote() {
    UADigest digest = new UADigest();
    digest.setId("AbCdE12345");
    digest.addUA("UA-One");
    digest.addUA("UA-Two");
    digest.setUaprofurl("http://example.test/p1.xml");
    digest.setAccept("text/html,image/png");
    HashMap urllist = new HashMap();
    // NewUAandUAProf is an inner class, so each entry is created through the digest with
    // digest.new; the map key is the profile URL.
    urllist.put("http://example.test/p3.xml",
        digest.new NewUAandUAProf("UA-Three (KHTML, like Gecko)", "http://example.test/p1.xml"));
    digest.setUrllist(urllist);

    // The round trip goes through the byte form, and every assertion below compares one field of
    // the decoded copy with what was set above.
    UADigest decoded = UADigest.decode(UADigest.encode(digest));
    assertEquals("AbCdE12345", decoded.getId());
    assertEquals(Arrays.asList("UA-One", "UA-Two"), decoded.getUas());
    assertEquals("http://example.test/p1.xml", decoded.getUaprofurl());
    assertEquals("text/html,image/png", decoded.getAccept());
    UADigest.NewUAandUAProf entry =
        (UADigest.NewUAandUAProf) decoded.getUrllist().get("http://example.test/p3.xml");
    assertEquals("UA-Three (KHTML, like Gecko)", entry.getUa());
    assertEquals("http://example.test/p1.xml", entry.getUaprof());
    // empty fields are written as NULL and read back empty
    assertEquals("", decoded.getAcceptCharset());
    // Separators with no fields decode to null, not to an empty digest.
    assertNull(UADigest.decode("||".getBytes()));
  }
}
