package it.sellatec.policy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each run is a child JVM under the display of the build: the built jar on the JDK here, or the
 * classes through the old-JRE stand-in of stubs/ against a scratch JRE folder.
 */
class installerTest
{
  static final ResourceBundle dictionary = ResourceBundle.getBundle("Dictionary");
  @TempDir File tmp;
  String out;

  int exec(List<String> cmd) throws Exception
  {
    cmd.add(0, System.getProperty("java.home") + "/bin/java");
    File log = new File(tmp, "out.txt");
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
    boolean ended = p.waitFor(30, TimeUnit.SECONDS);
    if (!ended) p.destroyForcibly().waitFor();
    out = read(log);
    assertTrue(ended, "no exit within 30 s: " + out);
    return p.exitValue();
  }

  static String read(File f) throws Exception
  {
    return new String(Files.readAllBytes(f.toPath()), "UTF-8");
  }

  @Test
  void startsFromTheJarAndExits() throws Exception
  {
    assertEquals(0, exec(new ArrayList<>(Arrays.asList("-jar", "target/policy-installer.jar"))), out);
  }
}
