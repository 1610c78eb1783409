package ixleNia.genControl.modules;

/**
 * What a Module gets at init: a way to end the server and its log.
 */
public interface Supervisor
{
  public void shutdown ();

  public Log getLog ();
}
