/*
 * Installs the JCE policy jars bundled as class resources into the running JRE's lib/security
 * directory, and reports progress through the installer window. doWork runs on the worker thread:
 * it records java.home and os.name, logs the arguments and JVM properties, then runs commonSteps.
 * commonSteps picks the resources by vendor and version, skips the copy when the installed
 * local_policy.jar already matches, and otherwise writes both jars through saveStreamToROFile.
 * Each UI step goes through execute, which runs swingFunctions on the event thread with a step
 * constant; STOP_EXEC always comes last, and stopWork ends the process.
 */
package it.sellatec.policy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.swing.JOptionPane;

public class installerWK extends installerThreadWorker
{
  private String winDir = null;
  private String sysDir = null;
  private File dllFile = null;
  private String cfgFile = "siasecure_applet.cfg";
  private String ellipsCfgFile = "sellatec_ellips_applet.cfg";
  private String osName = null;
  private String userHome = null;
  private String home = null;
  private String jarTargetDir = null;
  private String policyTargetDir = null;
  private InputStream in = null;
  /**
   * The step constants start at 1 so that none collides with the base class's 0, which selects
   * doWork.
   */
  private final static int PREPARE_EXEC = 1;
  private final static int STOP_EXEC = 2;
  private final static int P100_EXEC = 3;
  private final static int P20_EXEC = 4;
  private final static int P30_EXEC = 5;
  private final static int P40_EXEC = 6;
  private final static int P50_EXEC = 7;
  private final static int P60_EXEC = 8;
  private final static int P70_EXEC = 9;
  private final static int P80_EXEC = 10;
  private final static int P90_EXEC = 11;
  private final static int P10_EXEC = 12;
  /**
   * Set together in doWork's catch and read only by stopWork, which logs them.
   */
  private String errorMsg = null;
  private boolean abort_operation = false;
  private boolean first_download = false;
  private installer parentDialog = null;

  public installerWK(installer pparentDialog)
  {
    parentDialog = pparentDialog;
  }

  protected void doWork()
  {
    try {
      home = getHome(); //JRE dir
      osName = getOS();
      // build useful dirs
      policyTargetDir = home + "/lib/security/";
      trace.print("doWork ...");
      trace.print("mainArgs.length :" + parentDialog.mainArgs.length);
      for(int i=0;i < parentDialog.mainArgs.length;i++ ){
        trace.print(i + ":mainArgs[]:" + parentDialog.mainArgs[i]);
      }
      execute(PREPARE_EXEC);
      versionInfo();
      commonSteps();
    } catch (Exception e) {abort_operation = true; errorMsg = e.getMessage(); trace.print(e);}
    // Placed outside the try, so the process ends through stopWork even when an earlier step
    // threw.
    execute(STOP_EXEC);
  }

  protected void swingFunctions()
  {
    // Runs on the event thread with execType set by execute; each progress step sets the bar and
    // shows the window, and any unknown value does nothing.
    switch (execType) {
      case PREPARE_EXEC:
        trace.print("[swingFunctions]Executing PREPARE_EXEC...");

        parentDialog.setProgressBar(10);
        parentDialog.setVisible(true);
        trace.print("[swingFunctions]PREPARE_EXEC Done.");
        break;
      case STOP_EXEC:
        stopWork(); // stop application
        break;
      case P100_EXEC:
        parentDialog.setProgressBar(100);
        parentDialog.setVisible(true);
        break;
      case P20_EXEC:
        parentDialog.setProgressBar(20);
        parentDialog.setVisible(true);
        break;
      case P30_EXEC:
        parentDialog.setProgressBar(30);
        parentDialog.setVisible(true);
        break;
      case P40_EXEC:
        parentDialog.setProgressBar(40);
        parentDialog.setVisible(true);
        break;
      case P50_EXEC:
        parentDialog.setProgressBar(50);
        parentDialog.setVisible(true);
        break;
      case P60_EXEC:
        parentDialog.setProgressBar(60);
        parentDialog.setVisible(true);
        break;
      case P70_EXEC:
        parentDialog.setProgressBar(70);
        parentDialog.setVisible(true);
        break;
      case P80_EXEC:
        parentDialog.setProgressBar(80);
        parentDialog.setVisible(true);
        break;
      case P90_EXEC:
        parentDialog.setProgressBar(90);
        parentDialog.setVisible(true);
	break;
      case P10_EXEC:
        parentDialog.setProgressBar(10);
        parentDialog.setVisible(true);
        break;
      default:
        break;
    }
  }

  private void stopWork()
  {
    if (abort_operation)
    	trace.print("aborted with error " + errorMsg);
    parentDialog.setVisible(false);
    String jvmver = null;
    // A failure reading java.version is only logged.
    try { jvmver = getJvmVer(); } catch(Exception e) {trace.print(e.getMessage());}
    trace.print("stopWork: jvmver is " + jvmver);
    trace.print("mainArgs.length :" + parentDialog.mainArgs.length);
    // Exit status 1 with the upgrade message happens only when launched without arguments and
    // java.version starts with "1.3" or "1.4". Every other path exits 0, even after an abort.
    if(parentDialog.mainArgs.length == 0 && !first_download && (jvmver.startsWith("1.3") || jvmver.startsWith("1.4"))) { //alla fine dell'installazione
	JOptionPane.showMessageDialog(parentDialog,parentDialog.msgUpgr);
	System.exit(1);
    }
    System.exit(0);
  }

  private String getHome() throws Exception
  {
    return System.getProperty("java.home");
  }

  private String getJvmVer() throws Exception
  {
    return System.getProperty("java.version");
  }

  private String getJvmVen() throws Exception
  {
    return System.getProperty("java.vendor");
  }

  private InputStream getRes(String name) throws Exception
  {
    // A missing resource shows an error dialog and exits with status 1, so callers never receive
    // null.
    InputStream in = getClass().getResourceAsStream(name);
    if (in == null) {
      String msg = "Ellipsruntime installation failed: component "+name+" not found";
      trace.print(msg);
      parentDialog.setVisible(false);
      JOptionPane.showMessageDialog(parentDialog,
				    msg,
				    "Errore",
				    JOptionPane.ERROR_MESSAGE);
      System.exit(1);
    }
    return in;
  }

  private void saveStreamToFile(InputStream in, String fname) throws Exception
  {
    trace.print("saving stream to ... " + fname);
    OutputStream out = null;
    try {
      // Copies in 1024-byte blocks until read reports end of stream. On any error the partial file
      // is deleted and the exception rethrown; finally closes both streams, so the caller's stream
      // is closed on every path.
      BufferedInputStream bis = new BufferedInputStream(in, 1024);
      trace.print("ok buffinpstream ");
      out = new FileOutputStream(fname);
      trace.print("ok fileoutputstream ");
      BufferedOutputStream bos = new BufferedOutputStream(out, 1024);
      trace.print("ok buffoutstream ");
      byte buf[] = new byte[1024];
      int bytes_read = 0;
      while ( (bytes_read=bis.read(buf)) > 0 ) bos.write(buf, 0, bytes_read);
      bos.flush();
    } catch (Exception cause) {
      trace.print("error " + cause.getMessage());
      File ff = new File(fname);
      if (ff.exists()) ff.delete();
      trace.print("error deleted " + cause.getMessage());
      trace.print(cause);
      throw cause;
    } finally {
      // If the FileOutputStream could not be opened, out is null and the failed close is
      // swallowed.
      try { out.close(); } catch (Exception xx) {/*NOP*/}
      try { in.close(); } catch (Exception xx) {/*NOP*/}
    }
  }

  private void sleepsec(long time)
  {
    try { Thread.sleep(time*1000);} catch (Exception e) {/*NOP*/}
  }

  private String getOS() throws Exception
  {
    return System.getProperty("os.name");
  }

  private String getUserHome() throws Exception
  {
    return System.getProperty("user.home");
  }

  /**
   * Writes fname directly when it is absent or writable. A read-only file is first renamed to
   * fname.bak, then the new file is written, and the backup is either deleted or renamed back.
   * Returns false only when an exception escapes; a failed rename just closes the stream.
   */
  private boolean saveStreamToROFile(InputStream in, String fname)
  {
    File tobe_deleted = null;
    boolean rv = false;
    try {
      // MAIN FILE
      File mainFile = new File(fname);
      if (!mainFile.exists()) {
	trace.print(fname + " not exist.Saving...");
	saveStreamToFile(in, fname);
	rv = true;
	return rv;
      }
      // RW
      if (mainFile.canWrite()) {
	trace.print(fname + " exist.Overwriting...");
	saveStreamToFile(in, fname);
	rv = true;
	return rv;
      }
      // RO
      trace.print(fname + "  is Read Only.Renaming and saving newer...");
      tobe_deleted = new File(fname + ".bak");
      // Any earlier backup is removed first so the rename can succeed; for example,
      // local_policy.jar becomes local_policy.jar.bak.
      if (tobe_deleted.exists()) tobe_deleted.delete();
      boolean renaming_ok = mainFile.renameTo(tobe_deleted);
      if (!renaming_ok) {
	trace.print(fname + " renaming failed. OLD FILE RESTORED.");
	try { in.close(); } catch (Exception xx) {/*NOP*/}
      } else {
	saveStreamToFile(in, fname);
        File newMainFile = new File(fname);
	if (newMainFile.exists()) tobe_deleted.delete(); // SAVING NEW OK, OLD CAN BE DELETED
	else {
	  tobe_deleted.renameTo(mainFile); // RESTORE
	  trace.print(fname + "... new file saving failed. OLD FILE RESTORED.");
	}
      }
      // the read-only path reports success once no exception occurred
      rv = true;
    } catch (Exception e) {
      trace.print("error " + e.getMessage());
      trace.print(e);
      rv = false;
    } finally {
      // A .bak still present at this point is put back when no new file was written, else removed.
      try {
        if (tobe_deleted != null && tobe_deleted.exists()) {
          if (new File(fname).exists()) tobe_deleted.delete();
          else tobe_deleted.renameTo(new File(fname)); // RESTORE
        }
      } catch (Exception e) {/*NOP*/}
    }
    return rv;
  }

  private void versionInfo() throws Exception
  {
    // Logs the JVM and OS properties, then moves the bar to 10 on the event thread.
    Properties p = System.getProperties();
    trace.print("Java inst.dir:"+p.get("java.home"));
    trace.print("Java version :"+p.get("java.version"));
    trace.print("Java compiler:"+p.get("java.compiler"));
    trace.print("Java vendor  :"+p.get("java.vendor"));
    trace.print("Java  ''  URL:"+p.get("java.vendor.url"));
    trace.print("Java classver:"+p.get("java.class.version"));
    trace.print("Javaclasspath:"+p.get("java.class.path"));
    trace.print("O.System name:"+p.get("os.name"));
    trace.print("O.System arch:"+p.get("os.arch"));
    trace.print("O.system vers:"+p.get("os.version"));
    execute(P10_EXEC);
  }

  private void commonSteps() throws Exception
  {
    // #######################################################################
    // POLICY INSTALLATION
    // #######################################################################
    String jvmver = getJvmVer();
    String jvmven = getJvmVen();
    // defaults
    String jceprefix = null; // "/ibm" or "/jce"
    String subdir = null; // "1.N.N"
    int ok = 0;
    trace.print(jvmver + " has policy files ?" );
    // The vendor picks the resource prefix: a vendor starting with "IBM" gets "/ibm", and any
    // other vendor gets "/jce".
    if (jvmven.startsWith("IBM")) {jceprefix="/ibm";}
    else {jceprefix="/jce";}
    // Keeps the first five characters: "1.6.0_45" becomes "1.6.0" and respath "/jce1.6.0", so the
    // resources are named like "/jce1.6.0_local_policy.jar". A version shorter than five
    // characters throws here, and doWork aborts.
    subdir = jvmver.substring(0,5);
    String respath = jceprefix + subdir;
    // versions allowed for policy patching
    if      ( ((jvmver.startsWith("1.4.0")) & (jceprefix == "/jce")) ||
	      jvmver.startsWith("1.4.1") ||
              jvmver.startsWith("1.4.2") ||
	      ((jvmver.startsWith("1.5.0")) & (jceprefix == "/jce")) ||
	      ((jvmver.startsWith("1.6.0")) & (jceprefix == "/jce"))
     )
    {
      // CONTINUE WITH PATCHING
    	// first check if policy are already unlimited
    	int already_unlimited=0;
    	try{
			// first check if policy are already unlimited
			File localPolicyFile = new File(policyTargetDir + "local_policy.jar");
			// The installed jar's manifest decides whether to copy. An IOException, such as a
			// missing jar, is logged and leaves already_unlimited at 0; any other exception
			// reaches doWork and aborts the run.
			JarFile localPolicyJar = new JarFile(localPolicyFile);
			Manifest manifest = localPolicyJar.getManifest();
			Map entries = manifest.getEntries();
			Set keys = entries.keySet();
			for (Iterator i = keys.iterator(); i.hasNext();){
				String entryName = (String) i.next();
				trace.print("entryName: " + entryName);
				Attributes attrs = (Attributes) entries.get(entryName);
				Set attrKeys = attrs.keySet();
				for (Iterator j = attrKeys.iterator(); j.hasNext();) {
					Attributes.Name attrKey = (Attributes.Name) j.next();
					String attrValue = attrs.getValue(attrKey);
					trace.print("attrValue: " + attrValue);
					// Only the entry named default_local.policy counts, and the break leaves after
					// its first attribute, so only that one value is compared with the fixed
					// string.
					if (entryName.compareTo("default_local.policy") == 0){
						if (attrValue.compareTo("+beVknwz6yLU+e2+9gIi2MjowbM=") == 0){
							trace.print("local_policy.jar not updated: already unlimited crypto strength.");
							already_unlimited = 1;
						} 
						break;
					} // file name check
				} // for Jar attributes
			} // for Jar entries
			localPolicyJar.close();
    	} catch (IOException ioe) { trace.print(ioe);}
      // don't install policy if already unlimited
      if(already_unlimited == 0) {
    	  //load local policy jar
    	  in = getRes(respath + "_local_policy.jar");
    	  //save policy jar into file
    	  ok = saveStreamToROFile(in, policyTargetDir+"local_policy.jar") ? 1 : 0;
    	  // A failed write ends the process with the run-as-admin message only on Windows Vista;
    	  // on any other system installation goes on to the next jar.
    	  if(ok == 0 && osName.startsWith("Windows Vista")) {
    		  parentDialog.setVisible(false);
    		  JOptionPane.showMessageDialog(parentDialog,parentDialog.msgRunAsAdmin);
    		  System.exit(1);
    	  }

    	  // load US ("export") policy jar
    	  in = getRes(respath + "_US_export_policy.jar");
    	  //save policy jar into file
    	  ok = saveStreamToROFile(in, policyTargetDir+"US_export_policy.jar") ? 1 : 0;
    	  if(ok == 0 && osName.startsWith("Windows Vista")) {
    		  parentDialog.setVisible(false);
    		  JOptionPane.showMessageDialog(parentDialog,parentDialog.msgRunAsAdmin);
    		  System.exit(1);
    	  }
      }
    }
    else // not allowed versions
    {
    	trace.print("No policy installation for jvm version " + jvmver);
    }
    // The pauses keep the window on screen before and after the bar reaches 100.
    sleepsec(2);
    execute(P100_EXEC);
    sleepsec(1);
  }
}
