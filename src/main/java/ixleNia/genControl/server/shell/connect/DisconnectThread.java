/*
 * Runs one Transport.disconnect for a given Bond on its own daemon thread, so the caller does not
 * block while the bond shuts down; the thread's group, name prefix, priority and logger come from
 * the TransportContext.
 */
package ixleNia.genControl.server.shell.connect;

import ixleNia.genControl.Logger;
import ixleNia.genControl.server.shell.protocol.Bond;
import ixleNia.genControl.server.shell.protocol.Transport;
import ixleNia.genControl.server.shell.protocol.TransportContext;

public class DisconnectThread extends Thread {

private final Logger mf_rLogger;
private final Transport mf_rTransport;
private final Bond mf_rBond;

public DisconnectThread(
		final TransportContext transportContext,
		final int incrementalId,
		final Transport transport,
		final Bond bond) {
	// The thread name is the context prefix plus "-disconnect#" and the caller's id, e.g. prefix
	// "p" and id 3 give "p-disconnect#3".
	super(
		transportContext.mf_rThreadGroup,
		transportContext.mf_strPrefix+"-disconnect#"+incrementalId);
	this.setPriority(transportContext.mf_iPriority);
	// Daemon, so a pending disconnect does not keep the JVM alive.
	this.setDaemon(true);

	this.mf_rLogger=transportContext.mf_rLogger;
	this.mf_rTransport=transport;
	this.mf_rBond=bond;
	if (mf_rLogger.connect) mf_rLogger.memorize(this);
	}

public void run() {
	if (mf_rLogger.connect) mf_rLogger.connect(this,"START");
	try {
		this.work();
		}
	finally {
		if (mf_rLogger.connect) mf_rLogger.connect(this,"END");
		}
	}

private void work() {
	try {
		mf_rTransport.disconnect(mf_rBond);
		}
	catch (InterruptedException ie) {
		// An interrupt during disconnect is only logged; the thread then ends normally and still
		// logs END.
		if (mf_rLogger.connect) mf_rLogger.connect(this,ie);
		}
	}

}
