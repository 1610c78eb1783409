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

  public synchronized void halt () throws InterruptedException
  {
    halted = true;
    while (count > 0)
      wait ();
  }
}
