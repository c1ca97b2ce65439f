/*
 * Stand-in for an old JRE (1.3 to 1.6), which can't be had here. It is not part of the installer.
 * It starts AWT and Swing on the JDK that runs it, then makes that JDK report the old JRE:
 * java.home, java.version, java.vendor and, when given, os.name are taken from oldjre.home,
 * oldjre.version, oldjre.vendor and oldjre.os.name. Then it calls installer.main with its own
 * arguments. The JRE folder (bin/, lib/security/, lib/ext/) is made by whoever runs it.
 */
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class oldjre
{
  public static void main(String[] args) throws Exception
  {
    // AWT reads files under the real java.home while it starts, so it starts first.
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        new JOptionPane("").createDialog(null, "").dispose();
      }
    });
    System.setProperty("java.home", System.getProperty("oldjre.home"));
    System.setProperty("java.version", System.getProperty("oldjre.version"));
    System.setProperty("java.vendor", System.getProperty("oldjre.vendor"));
    if (System.getProperty("oldjre.os.name") != null) {
      System.setProperty("os.name", System.getProperty("oldjre.os.name"));
    }
    it.sellatec.policy.installer.main(args);
  }
}
