/*
 * Stand-in for the org.roblet API, its maker's separate library, which can't be had here:
 * only the members that this project calls.
 */
package org.roblet.directory.unit;

import java.util.Set;

import org.roblet.Unit;

/** A directory server's unit that lists the server names and waits for a change. */
public interface Directory4ClientUnit extends Unit
{
  Set<String> getNames ();

  long waitChange (long lChange) throws InterruptedException;
}
