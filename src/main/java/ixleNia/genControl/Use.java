package ixleNia.genControl;

/**
 * A slot's own count of the calls under way; halt refuses new ones and waits for those running.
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

  /**
   * Refuses new calls from now on, without waiting for those running.
   */
  protected synchronized void refuse ()
  {
    halted = true;
  }

  public synchronized void halt () throws InterruptedException
  {
    refuse ();
    while (count > 0)
      wait ();
  }
}
