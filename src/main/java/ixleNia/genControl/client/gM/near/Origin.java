/*
 * Receives log entries and name additions and removals; LoadThread offers an OriginImpl of it
 * through a slot.
 */
package ixleNia.genControl.client.gM.near;

import ixleNia.genControl.client.gM.far.RobletLogEntry;

import java.io.IOException;

public abstract interface Origin
{
  public abstract void log(RobletLogEntry arg_rRobletLogEntry)
    throws IOException;

  public abstract void add(String arg_strName);

  public abstract void remove(String arg_strName);
}
