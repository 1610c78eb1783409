/*
 * Stand-in for the org.roblet API, its maker's separate library, which can't be had here:
 * only the members that this project calls.
 */
package org.roblet.directory.unit;

import org.roblet.Unit;

/** A directory server's unit that registers a server's name while its roblet lives. */
public interface Directory4ServerUnit extends Unit
{
  void setName (String strName);
}
