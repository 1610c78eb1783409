package ixleNia.genControl.modules;

/**
 * What a Module2 gets at init: a way to end the server and its logger.
 */
public interface ModuleContext
{
  public void shutdown ();

  public Logger getLogger ();
}
