/*
 * Holds a count fixed at construction and writes it to a Tube whenever send is called. It logs
 * only when both the transport flag and the confirm flag of its logger are set.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

import java.io.IOException;

/** Tells the peer how many packets this side has received so far. */
class ConfirmPacket extends Packet {

private final Logger mf_rLogger;
/**
 * The number of received packets being confirmed.
 */
private final int mf_iConfirm;

ConfirmPacket(
		final Logger logger,
		final int iConfirm
		) {
	mf_rLogger=logger;
	mf_iConfirm=iConfirm;
	if (mf_rLogger.transport && mf_rLogger.confirm) mf_rLogger.memorize(this);
	}

void send(Tube tube) throws IOException {
	if (mf_rLogger.transport && mf_rLogger.confirm) mf_rLogger.transport(this,"WRITE ConfirmPacket #"+mf_iConfirm);
	tube.writePacketConfirm(mf_iConfirm);
	}

public String toString() {
	return "ConfirmPacket #"+mf_iConfirm;
	}

}
