package ixleNia.genControl.client.server;

/**
 * A roblet threw: the cause is what it threw.
 */
public class ExecutionException extends Exception
{
  private static final long serialVersionUID = 1L;

  public ExecutionException (Throwable cause)
  {
    super (cause);
  }
}
