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
  /**
   * Expected dialog texts come from the same bundle, so the assertions follow whichever
   * translation the classpath resolves.
   */
  static final ResourceBundle dictionary = ResourceBundle.getBundle("Dictionary");
  @TempDir File tmp;
  /**
   * Output of the latest exec, overwritten on each call and passed as the failure message of most
   * assertions.
   */
  String out;

  File jre(String name) throws Exception
  {
    File home = new File(tmp, name);
    new File(home, "bin").mkdirs();
    new File(home, "lib/security").mkdirs();
    new File(home, "lib/ext").mkdirs();
    return home;
  }

  int exec(List<String> cmd) throws Exception
  {
    // Inserting at index 0 mutates the caller's list, so callers pass an ArrayList; a bare
    // Arrays.asList list would throw on add.
    cmd.add(0, System.getProperty("java.home") + "/bin/java");
    File log = new File(tmp, "out.txt");
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
    // After a timeout the process is killed and awaited, so exitValue below does not throw and the
    // log is complete before it is read.
    boolean ended = p.waitFor(30, TimeUnit.SECONDS);
    if (!ended) p.destroyForcibly().waitFor();
    // The log is read before the timeout assertion so that a hung run still shows its output.
    out = read(log);
    assertTrue(ended, "no exit within 30 s: " + out);
    return p.exitValue();
  }

  int run(String classes, File home, String version, String vendor, String os, String... args) throws Exception
  {
    // target/test-classes comes after the installer classes and supplies the dialogs class named
    // below.
    List<String> cmd = new ArrayList<>(Arrays.asList("-cp", classes + File.pathSeparator + "target/test-classes",
        "-Doldjre.home=" + home, "-Doldjre.version=" + version, "-Doldjre.vendor=" + vendor));
    // With os null the child keeps the real os.name.
    if (os != null) cmd.add("-Doldjre.os.name=" + os);
    cmd.add("it.sellatec.policy.dialogs");
    cmd.addAll(Arrays.asList(args));
    return exec(cmd);
  }

  int run(File home, String version, String vendor, String... args) throws Exception
  {
    return run("target/classes", home, version, vendor, null, args);
  }

  static String read(File f) throws Exception
  {
    return new String(Files.readAllBytes(f.toPath()), "UTF-8");
  }

  static String log(File home) throws Exception
  {
    return read(new File(home, "lib/ext/ellips_policy_installer.log"));
  }

  static void assertInstalled(File home, String respath) throws Exception
  {
    // For respath "/jce1.6.0" this compares target/classes/jce1.6.0_local_policy.jar byte for byte
    // with lib/security/local_policy.jar in the scratch JRE.
    assertArrayEquals(Files.readAllBytes(Paths.get("target/classes" + respath + "_local_policy.jar")),
        Files.readAllBytes(new File(home, "lib/security/local_policy.jar").toPath()));
    assertArrayEquals(Files.readAllBytes(Paths.get("target/classes" + respath + "_US_export_policy.jar")),
        Files.readAllBytes(new File(home, "lib/security/US_export_policy.jar").toPath()));
  }

  @Test
  void startsFromTheJarAndExits() throws Exception
  {
    assertEquals(0, exec(new ArrayList<>(Arrays.asList("-jar", "target/policy-installer.jar"))), out);
  }

  @Test
  void installsThePolicyJarsOverAWritableOne() throws Exception
  {
    File home = jre("jre");
    // The existing jar holds "old", so the byte comparison proves it was overwritten.
    Files.write(new File(home, "lib/security/local_policy.jar").toPath(), "old".getBytes());
    assertEquals(0, run(home, "1.6.0_45", "Sun Microsystems Inc."), out);
    assertInstalled(home, "/jce1.6.0");
    assertTrue(log(home).contains(":Java version :1.6.0_45"), log(home));
  }

  @Test
  void installsOnlyOnTheVersionsItHasJarsFor() throws Exception
  {
    File home = jre("ibm142");
    // The extra argument keeps the run at exit 0 with no upgrade dialog, as the later test shows
    // for 1.4.
    assertEquals(0, run(home, "1.4.2_13", "IBM Corporation", "x"), out);
    assertInstalled(home, "/ibm1.4.2");
    String none[][] = {{"1.4.0_01", "IBM Corporation"}, {"1.5.0_22", "IBM Corporation"},
        {"1.6.0_45", "IBM Corporation"}, {"1.7.0_80", "Oracle Corporation"}};
    for (int i = 0; i < none.length; i++) {
      home = jre("none" + i);
      assertEquals(0, run(home, none[i][0], none[i][1], "x"), out);
      assertTrue(log(home).contains("No policy installation for jvm version " + none[i][0]), log(home));
      // An empty lib/security shows that nothing was written for these versions.
      assertEquals(0, new File(home, "lib/security").list().length, none[i][0]);
    }
  }

  @Test
  void leavesAnUnlimitedPolicyAlone() throws Exception
  {
    File home = jre("jre");
    Manifest m = new Manifest();
    m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    Attributes a = new Attributes();
    // The jar carries only this manifest; the installer reads it as already unlimited, so both
    // jars must stay as they are.
    a.putValue("SHA1-Digest", "+beVknwz6yLU+e2+9gIi2MjowbM=");
    m.getEntries().put("default_local.policy", a);
    Path local = new File(home, "lib/security/local_policy.jar").toPath();
    new JarOutputStream(new FileOutputStream(local.toFile()), m).close();
    byte before[] = Files.readAllBytes(local);
    assertEquals(0, run(home, "1.5.0_22", "Sun Microsystems Inc."), out);
    assertArrayEquals(before, Files.readAllBytes(local));
    assertFalse(new File(home, "lib/security/US_export_policy.jar").exists());
    assertTrue(log(home).contains("already unlimited crypto strength"), log(home));
  }

  @Test
  void refusesWithoutAdministratorRights() throws Exception
  {
    String os[] = {null, "Windows 7"};
    String key[] = {"message.runAsAdmin", "message.Vista_7_runAsAdmin"};
    for (int i = 0; i < os.length; i++) {
      File home = jre("jre" + i);
      File bin = new File(home, "bin");
      // Replacing bin with a plain file is what makes the installer refuse and exit with 1.
      bin.delete();
      bin.createNewFile();
      // With os null the plain runAsAdmin text is expected, while "Windows 7" selects the Vista_7
      // variant.
      assertEquals(1, run("target/classes", home, "1.6.0_45", "Sun Microsystems Inc.", os[i]), out);
      assertTrue(out.contains("dialog: " + dictionary.getString(key[i])), out);
      assertEquals(0, new File(home, "lib/security").list().length);
    }
  }

  @Test
  void asksForANewerJavaOnlyWithoutArguments() throws Exception
  {
    assertEquals(1, run(jre("jre"), "1.4", "Sun Microsystems Inc."), out);
    assertTrue(out.contains("dialog: " + dictionary.getString("message.upgrade")), out);
    assertEquals(0, run(jre("args"), "1.4", "Sun Microsystems Inc.", "x"), out);
    assertFalse(out.contains("dialog: "), out);
    File home = jre("full");
    // 1.4.2_13 still gets the jce1.4.2 jars installed, yet without arguments it also shows the
    // upgrade dialog and exits with 1.
    assertEquals(1, run(home, "1.4.2_13", "Sun Microsystems Inc."), out);
    assertTrue(out.contains("dialog: " + dictionary.getString("message.upgrade")), out);
    assertInstalled(home, "/jce1.4.2");
  }

  @Test
  void failsWhenAComponentIsMissing() throws Exception
  {
    // Only the package's class files are copied, so the policy jars at the root of target/classes
    // are absent from this classpath.
    File classes = new File(tmp, "classes/it/sellatec/policy");
    classes.mkdirs();
    File built[] = new File("target/classes/it/sellatec/policy").listFiles();
    for (int i = 0; i < built.length; i++) {
      Files.copy(built[i].toPath(), new File(classes, built[i].getName()).toPath());
    }
    File home = jre("jre");
    assertEquals(1, run(tmp + "/classes", home, "1.6.0_45", "Sun Microsystems Inc.", null), out);
    assertTrue(out.contains("dialog: Ellipsruntime installation failed: component /jce1.6.0_local_policy.jar not found"), out);
    assertEquals(0, new File(home, "lib/security").list().length);
  }
}
