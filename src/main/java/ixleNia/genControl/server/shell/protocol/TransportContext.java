/*
 * Holds the settings that the protocol's worker threads share: logger, thread group, priority,
 * slots engine, converter and transport id. It also builds a name prefix from the id, which
 * WriteThread and WriteExceptionThread use to start their thread names.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;
import ixleNia.genControl.server.slots.SlotsEngine;

public class TransportContext {
  
  public final Logger       mf_rLogger;
  public final ThreadGroup  mf_rThreadGroup;
  public final int          mf_iPriority;
  public final SlotsEngine   mf_rSlotsEngine;
  public final Convert      mf_rConvert;
  public final int          mf_iTransport;
  public final String       mf_strPrefix;
  
  public TransportContext(Logger     logger,
                          ThreadGroup  threadGroup,
                          int          priority,
                          SlotsEngine slotsEngine,
                          Convert      convert,
                          int          transportId) {
    this.mf_rLogger = logger;
    this.mf_rThreadGroup = threadGroup;
    this.mf_iPriority = priority;
    this.mf_rSlotsEngine = slotsEngine;
    this.mf_rConvert = convert;
    this.mf_iTransport = transportId;
    // With transportId 3 the prefix is "server-transport#3", and a WriteThread for count 7 is then
    // named "server-transport#3-Write#7".
    this.mf_strPrefix = "server-transport#"+this.mf_iTransport;
    if (this.mf_rLogger.connect) this.mf_rLogger.memorize(mf_strPrefix);
    if (this.mf_rLogger.connect) this.mf_rLogger.memorize(this);
  }
  
}
