package it.sellatec.policy;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper run in the child JVM: it starts the old-JRE stand-in with its arguments, and closes
 * each message dialog that comes up, printing its text as "dialog: ...".
 */
public class dialogs extends Thread
{
  public void run()
  {
    while (true) {
      Window w[] = Window.getWindows();
      for (int i = 0; i < w.length; i++) {
        if (w[i] instanceof JDialog && w[i].isShowing()) {
          final JDialog d = (JDialog) w[i];
          System.out.println("dialog: " + ((JOptionPane) d.getContentPane().getComponent(0)).getMessage());
          try { SwingUtilities.invokeAndWait(d::dispose); } catch (Exception e) {/*NOP*/}
        }
      }
      try { Thread.sleep(100); } catch (InterruptedException e) {/*NOP*/}
    }
  }

  public static void main(String[] args) throws Exception
  {
    dialogs closer = new dialogs();
    closer.setDaemon(true);
    closer.start();
    Class.forName("oldjre").getMethod("main", String[].class).invoke(null, (Object) args);
  }
}
