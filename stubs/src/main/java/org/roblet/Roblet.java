/*
 * Stand-in for the org.roblet API, its maker's separate library, which can't be had here:
 * only the members that this project calls.
 */
package org.roblet;

/** A small program that a client sends to a server to run there. */
public interface Roblet
{
  Object execute (Robot robot) throws Exception;
}
