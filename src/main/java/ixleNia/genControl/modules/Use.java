package ixleNia.genControl.modules;

/**
 * Counts the calls that are under way in a unit or module. After halt a new call is refused; halt
 * does not wait for the calls running, since modules call it.
 */
public class Use
  extends ixleNia.genControl.Use
{
  public void halt ()
  {
    refuse ();
  }
}
