/*
 * Stand-in for the org.roblet API, its maker's separate library, which can't be had here:
 * only the members that this project calls.
 */
package org.roblet;

/** Marker of the interfaces that a roblet may ask its robot for. */
public interface Unit
{
}
