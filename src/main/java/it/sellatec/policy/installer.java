/*
 * Shows a small progress window that cannot be closed, then hands the work to an installerWK
 * thread that drives the bar and ends the process, but only once the process proves it can write
 * into the running JRE's bin directory. main reads the window title, the upgrade message and the
 * run-as-admin message from the "Dictionary" resource bundle, and passes them with the
 * command-line arguments to the constructor. The constructor runs jbInit, which builds the layout,
 * performs the write check and starts the worker, so the worker may already be running before main
 * shows the window.
 */
package it.sellatec.policy;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

public class installer extends JFrame
{
  installerWK instWK = null;
  JPanel jPanelStatus = new JPanel();
  /**
   * The insets give 5 pixels of padding on the left and right, and none at the top and bottom.
   */
  JPanel jPanelDefault = new JPanel() {
    public Insets getInsets() {
      return new Insets(0,5,0,5);}
  };
  private JProgressBar jProgressBarRunning = new JProgressBar();
  public String msgUpgr = null;
  public String msgRunAsAdmin = null;
  /**
   * The worker logs these arguments and shows the upgrade message only when this array is empty.
   */
  public String mainArgs[] = null;
  /**
   * Static so the worker can reach it; it stays null if main could not load the bundle.
   */
  public static ResourceBundle dictionary = null;


  public installer(String title,String pmsgUpgr,String pmsgRunAsAdmin,String pmainArgs[])
  {
    super(title);
    msgUpgr = pmsgUpgr;
    msgRunAsAdmin = pmsgRunAsAdmin;
    mainArgs = pmainArgs;
    try  {
      jbInit();
    } catch(Exception e) {
      // A failure while building the window is only logged, and the constructor still returns.
      trace.print(e);
    }
  }

  public void setVisible(boolean value)
  {
    if (value) {
      // The window is recentred each time it is shown: on a 1920-pixel-wide screen with the
      // 250-pixel width, mx is 960 - 125 = 835.
      int mx = (int)(Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2.0) - getWidth() / 2;
      int my = (int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2.0) - getHeight() / 2;
      setLocation(new Point(mx,my));
    }
    super.setVisible(value);
  }

  void jbInit() throws Exception
  {
    setSize(new Dimension(250,50));
    setResizable(false);
    // Close clicks are ignored, so the window goes away only when the worker calls System.exit.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    setFont(new Font("Tahoma", Font.PLAIN, 14));
    jProgressBarRunning.setValue(0);
    jPanelStatus.add(jProgressBarRunning, null);
    jPanelDefault.setLayout(new BorderLayout());
    jPanelDefault.add(jPanelStatus, BorderLayout.CENTER);
    getContentPane().add(jPanelDefault);
    // The check runs before the worker is created, so a JRE that cannot be written shows
    // msgRunAsAdmin and exits with status 1 without touching any file.
    if(!isAdmin()) {
      JOptionPane.showMessageDialog(this,msgRunAsAdmin);
      System.exit(1);
    }
    instWK = new installerWK(this);
    instWK.start();
  }

  private boolean isAdmin() throws Exception
  {
    try {
      // Admin rights are judged by whether a temp file can be created and written in
      // java.home/bin; any exception yields false, and the test file is deleted only on success.
      File test = File.createTempFile("tryToWrite", null,new File(System.getProperty("java.home") + "/bin"));
      if (!test.exists() || !test.canWrite()) {
	return false;
      }
      test.delete();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public void setProgressBar(int val)
  {
    jProgressBarRunning.setValue(val);
  }

  public static void main(String[] args) throws Exception
  {
    String title = null,msgUpgr = null,msgRunAsAdmin=null;
    try {
      installer.dictionary = ResourceBundle.getBundle("Dictionary");
      title = installer.dictionary.getString("message.title");
      msgUpgr = installer.dictionary.getString("message.upgrade");
      String osName = System.getProperty("os.name");
      // The match is a substring test on os.name, so "Windows Vista" or "Windows 7" picks the
      // Vista_7 key and any other system gets the generic key.
      if(osName.indexOf("Windows Vista") != -1 || osName.indexOf("Windows 7") != -1) {
	msgRunAsAdmin = installer.dictionary.getString("message.Vista_7_runAsAdmin");
      }
      else {
	msgRunAsAdmin = installer.dictionary.getString("message.runAsAdmin");
      }
    }
    catch(Exception e) {
      // If the bundle or a key is missing, title falls back to a fixed string and any message not
      // yet read stays null.
      trace.print(e);
      title = "Ellips download";
    }
    installer d = new installer(title,msgUpgr,msgRunAsAdmin,args);
    // This position does not last, because setVisible(true) recentres the window.
    d.setLocation(30,30);
    d.setVisible(true);
  }
}
