package ixleNia.genControl.modules;

import java.io.Serializable;

/**
 * A Module2's logger: what is logged, where, and the message.
 */
public interface Logger
{
  public void log (Serializable what, Object where, Serializable message);
}
