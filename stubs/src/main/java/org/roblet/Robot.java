/*
 * Stand-in for the org.roblet API, its maker's separate library, which can't be had here:
 * only the members that this project calls.
 */
package org.roblet;

/** What the server hands a running roblet: its way to the units. */
public interface Robot
{
  Unit getUnit (Class clazz);
}
