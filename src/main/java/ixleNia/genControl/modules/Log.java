package ixleNia.genControl.modules;

/**
 * A Module's log: who logs, the kind of entry and the message.
 */
public interface Log
{
  public void out (Object who, Class what, Object message);
}
