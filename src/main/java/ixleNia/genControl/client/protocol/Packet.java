package ixleNia.genControl.client.protocol;

import java.io.IOException;

/**
 * One packet in the queues: sent through a tube, and for requests matched to their answer by
 * kind and count. A request that can no longer be answered is failed.
 */
abstract class Packet {
	Packet next;

	abstract void send(Tube rTube) throws IOException;

	boolean isLike(Class<?> rClass, int iCount) {
		return false;
	}

	void fail(Exception rException) {
	}
}
