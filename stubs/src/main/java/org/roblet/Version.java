/*
 * Stand-in for the org.roblet API, its maker's separate library, which can't be had here:
 * only the members that this project calls.
 */
package org.roblet;

/** The product line that banners print. */
public class Version
{
  public static final String mfs_strProduct = "Roblet runtime (stand-in API)";
}
