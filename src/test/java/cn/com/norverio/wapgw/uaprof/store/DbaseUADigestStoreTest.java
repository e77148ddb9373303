/*
 * Runs DbaseUADigestStore's main in a new JVM in a temporary directory and checks what it prints.
 */
package cn.com.norverio.wapgw.uaprof.store;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.caltarex.uaprof.Run;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DbaseUADigestStoreTest {

  @TempDir
  Path dir;

  @Test
  void mainPrintsTenNewDigestIds() throws Exception {
    Run run = Run.java(dir, "", List.of(), DbaseUADigestStore.class.getName());
    assertEquals(0, run.status);
    List<String> lines = Arrays.asList(run.out.split("\n"));
    // The first line reports a lookup that found no id.
    assertEquals("uadigestid = null", lines.get(0));
    // The other lines must hold ten different 10-character alphanumeric ids; distinct() makes a
    // repeated id fail the count.
    assertEquals(10, lines.stream().skip(1).filter(l -> l.matches("[A-Za-z0-9]{10}"))
        .distinct().count());
  }
}
