package ixleNia.genControl.unit.client;

import org.roblet.Roblet;
import org.roblet.Unit;

/**
 * Unit with which a roblet runs a roblet on another server, named "host:port".
 */
public interface Client
    extends Unit
{
    public Object run (String strServer, Roblet rRoblet) throws Exception;
}
