/*
 * Writes timestamped lines and stack traces to a log file under the JRE's lib/ext directory,
 * through one static writer shared by every class of the installer. The writer is opened on first
 * use, which truncates any earlier log. If opening fails, the error goes to standard output and
 * the next call tries again.
 */
package it.sellatec.policy;

import java.io.FileOutputStream;
import java.io.PrintWriter;

public class trace {
  private static PrintWriter pw = null;
  private static String jhome = System.getProperty("java.home");

  public static void print(String data) {
    try {
      if (pw == null) {
	try {
	  pw = new PrintWriter( new FileOutputStream(jhome + "/lib/ext/ellips_policy_installer.log"),true);
	} catch(Exception e) {
	  System.out.println(e.getMessage());
	  e.printStackTrace(System.out);
	  return;
        }
      }
      // Each line is prefixed with System.currentTimeMillis() and a colon.
      pw.println(System.currentTimeMillis() + ":" + data);
      pw.flush();
    } catch(Exception e) {
      System.out.println(e.getMessage());
      e.printStackTrace(System.out);
    }
  }

  public static void print(Throwable e) {
    try {
      if (pw == null) {
	try {
	  pw = new PrintWriter( new FileOutputStream(jhome + "/lib/ext/ellips_policy_installer.log"),true);
	} catch(Exception e2) {
	  System.out.println(e2.getMessage());
	  e2.printStackTrace(System.out);
	  return;
        }
      }
      e.printStackTrace(pw);
      pw.flush();
    } catch(Exception e2) {
      System.out.println(e2.getMessage());
      e2.printStackTrace(System.out);
    }
  }
}
