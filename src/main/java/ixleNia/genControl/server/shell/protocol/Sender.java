/*
 * A thread per tube that hands the tube to Queues.loopSend, which writes the queued packets. An
 * IOException asks the Bond to handle the failure, while an interrupt only ends the thread and
 * leaves the bond untouched.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

import java.io.IOException;

/** Writes the queued packets to the tube until the tube fails or the bond ends. */
class Sender extends Thread {

private final Logger mf_rLogger;
private final Queues mf_rQueues;
private final Tube mf_rTube;
private final Bond mf_rBond;

Sender(
		final TransportContext transportContext,
		final Queues queues,
		final Tube tube,
		final int index,
		final Bond bond
		) {
	super(
		transportContext.mf_rThreadGroup,
		transportContext.mf_strPrefix+"-sender#"+index+"("+tube.getSocketAddress()+")");
	setPriority(transportContext.mf_iPriority);
	mf_rLogger=transportContext.mf_rLogger;
	mf_rQueues=queues;
	mf_rTube=tube;
	mf_rBond=bond;
	if (mf_rLogger.transport) mf_rLogger.memorize(this);
	}

public void run() {
	if (mf_rLogger.transport) mf_rLogger.transport(this,"START");
	try {
		mf_rQueues.loopSend(mf_rTube);
		}
	catch (IOException ioe) {
		if (mf_rLogger.transport) mf_rLogger.transport(this,ioe);
		mf_rBond.handleIOException();
		}
	catch (InterruptedException ie) {
		if (mf_rLogger.transport) mf_rLogger.transport(this,ie);
		}
	finally {
		if (mf_rLogger.transport) mf_rLogger.transport(this,"END");
		}
	}

}
