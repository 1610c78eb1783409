/*
 * Stand-in for the org.roblet API, its maker's separate library, which can't be had here:
 * only the members that this project calls.
 */
package org.roblet.directory.jini.core;

import java.io.Serializable;

/** The service item that names a roblet server in a lookup service. */
public class RobletService implements Serializable
{
  private static final long serialVersionUID = 1L;

  public final String mf_strName;

  public RobletService (String strName)
  {
    mf_strName = strName;
  }

  public String toString ()
  {
    return mf_strName;
  }
}
