/*
 * Implements Origin. It forwards log entries to the local Logger, and it registers or unregisters
 * names in a shared NameMap under the registrar given at construction.
 */
package ixleNia.genControl.client.gM.near;

import ixleNia.genControl.client.connect.Name;
import ixleNia.genControl.client.gM.NameMap;
import ixleNia.genControl.client.gM.far.RobletLogEntry;
import ixleNia.genControl.client.util.Logger;

import net.jini.core.lookup.ServiceRegistrar;

public class OriginImpl
  implements Origin
{
  OriginImpl(Logger arg_rLogger, String arg_strRoblet, ServiceRegistrar arg_rServiceRegistrar, NameMap arg_rNameMap)
  {
    this.mf_rLogger = arg_rLogger;
    this.mf_strRoblet = arg_strRoblet;
    this.mf_rServiceRegistrar = arg_rServiceRegistrar;
    this.mf_rNameMap = arg_rNameMap;
  }

  public void log(RobletLogEntry arg_rRobletLogEntry)
  {
    // Builds a line such as "FAR: roblet-alpha-[14:03:07.512] " followed by the entry's string
    // form; the middle part is the name that LoadThread gave.
    StringBuffer rStringBuffer = new StringBuffer();
    rStringBuffer.append("FAR: ");
    rStringBuffer.append("roblet-");
    rStringBuffer.append(this.mf_strRoblet);
    rStringBuffer.append(" ");
    rStringBuffer.append(arg_rRobletLogEntry);
    if (this.mf_rLogger.directories) {
      this.mf_rLogger.directories(this, rStringBuffer);
    }
  }

  public void add(String arg_strName)
  {
    if (this.mf_rLogger.directories) {
      this.mf_rLogger.directories(this, "add(" + arg_strName + ") - TRY");
    }
    try
    {
      // The name is wrapped in a Name and paired with this origin's registrar. The finally block
      // only logs, so any exception still reaches the caller.
      this.mf_rNameMap.add(new Name(arg_strName), this.mf_rServiceRegistrar);
    }
    finally
    {
      if (this.mf_rLogger.directories) {
        this.mf_rLogger.directories(this, "add(" + arg_strName + ") - FINALLY");
      }
    }
  }

  public void remove(String arg_strName)
  {
    if (this.mf_rLogger.directories) {
      this.mf_rLogger.directories(this, "remove(" + arg_strName + ") - TRY");
    }
    try
    {
      // Works like add, but removes the pair of Name and registrar.
      this.mf_rNameMap.remove(new Name(arg_strName), this.mf_rServiceRegistrar);
    }
    finally
    {
      if (this.mf_rLogger.directories) {
        this.mf_rLogger.directories(this, "remove(" + arg_strName + ") - FINALLY");
      }
    }
  }

  private final Logger mf_rLogger;
  private final String mf_strRoblet;
  private final ServiceRegistrar mf_rServiceRegistrar;
  private final NameMap mf_rNameMap;
}
