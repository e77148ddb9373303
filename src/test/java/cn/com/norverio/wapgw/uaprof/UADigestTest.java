package cn.com.norverio.wapgw.uaprof;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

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

    UADigest decoded = UADigest.decode(UADigest.encode(digest));
    assertEquals("AbCdE12345", decoded.getId());
    assertEquals(Arrays.asList("UA-One", "UA-Two"), decoded.getUas());
    assertEquals("http://example.test/p1.xml", decoded.getUaprofurl());
    assertEquals("text/html,image/png", decoded.getAccept());
    // empty fields are written as NULL and read back empty
    assertEquals("", decoded.getAcceptCharset());
    assertNull(UADigest.decode("||".getBytes()));
  }
}
