package ixleNia.genControl.modules;

/**
 * Counts the calls that are under way in a unit or module. After halt a new call is refused.
 */
public class Use
{
  private int count;
  private boolean halted;

  public synchronized void raise ()
  {
    if (halted)
      throw new IllegalStateException ("halted");
    count++;
  }

  public synchronized void lower ()
  {
    count--;
    notifyAll ();
  }

  public synchronized void halt ()
  {
    halted = true;
  }
}
