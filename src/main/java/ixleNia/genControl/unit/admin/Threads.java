package ixleNia.genControl.unit.admin;

import org.roblet.Unit;

/**
 * Unit that gives a snapshot of the server's thread groups.
 */
public interface Threads
    extends Unit
{
    public ThreadGroupInfo get ();
}
