package ixleNia.genControl.client.server;

/**
 * A roblet was halted by force, for example when another roblet took its slot.
 */
public class OwnerException extends Exception
{
  private static final long serialVersionUID = 1L;

  public OwnerException (String message)
  {
    super (message);
  }
}
