package ixleNia.genControl.unit.log;

import java.io.Serializable;

import org.roblet.Unit;

/**
 * Unit with which a roblet writes a record into the server's log.
 */
public interface Logger2
    extends Unit
{
    public void log (Serializable rData);
}
