/*
 * Callback taking RobletLogEntry records; OriginImpl implements it and is offered through a slot.
 */
package ixleNia.genControl.client.util.jini.near;

import ixleNia.genControl.client.util.jini.far.RobletLogEntry;

import java.io.IOException;

public interface Origin
{
	public void log(RobletLogEntry rRobletLogEntry) throws IOException;
}
