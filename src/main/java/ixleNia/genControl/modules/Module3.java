package ixleNia.genControl.modules;

/**
 * A Module2 that is told the server's name ("ip:port") once the server listens.
 */
public interface Module3 extends Module2
{
  public void serverOpen (String name);
}
