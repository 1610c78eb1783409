package ixleNia.genControl.modules;

/**
 * The slot a roblet runs in, as a Module sees it.
 */
public interface Slot
{
  public void halt ();
}
