/*
 * Stand-in for the org.roblet API, its maker's separate library, which can't be had here:
 * only the members that this project calls.
 */
package org.roblet.directory.jini.core;

import net.jini.core.lookup.ServiceRegistrar;

/** A lookup service that a directory server runs: it tells the name of that server. */
public interface RobletRegistrar extends ServiceRegistrar
{
  String getServerName ();
}
