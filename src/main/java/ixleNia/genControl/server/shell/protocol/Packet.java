package ixleNia.genControl.server.shell.protocol;

import java.io.IOException;

/**
 * One entry of the Queues: linked by next, written to a Tube by send. Requests waiting for their
 * answer override isLike to be found by kind and count.
 */
abstract class Packet {

Packet next;

abstract void send(Tube tube) throws IOException;

boolean isLike(Class rClass, int iCount) {
	return false;
	}

}
