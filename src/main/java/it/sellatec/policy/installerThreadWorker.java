/*
 * Runs a subclass's doWork on its own thread and lets that work run UI steps on the Swing event
 * thread. execute stores a step number in execType and blocks in invokeAndWait on this same
 * object; run then dispatches to swingFunctions because execType is no longer zero.
 */
package it.sellatec.policy;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

public abstract class installerThreadWorker extends Thread
{
  private final static int RUNTIME_EXEC = 0;
  int execType = RUNTIME_EXEC;

  public installerThreadWorker()
  {
  }

  public void run()
  {
    if (execType == RUNTIME_EXEC) {
      doWork();
    } else {
      swingFunctions();
    }
  }
  protected abstract void doWork();
  protected abstract void swingFunctions();

  protected void execute(int type)
  {
    execType = type;
    try {
      // Must be called from the worker thread, because invokeAndWait throws when called on the
      // event thread; a failure inside the UI step is logged and the worker carries on.
      SwingUtilities.invokeAndWait(this);
    } catch (InvocationTargetException e) {
      trace("[execute] Exception executing task "+type+": "+e.getMessage());
      trace.print(e);
    } catch (InterruptedException e) {
      trace("[execute] Exception executing task "+type+": "+e.getMessage());
      trace.print(e);
    }
  }

  private void trace(String msg)
  {
    System.out.println("[installerThreadWorker]"+msg);
  }
}
