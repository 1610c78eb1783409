package ixleNia.genControl.client;

/**
 * One server process as the client knows it. Two Server objects are equal when they stand for the
 * same server (the server's ID), whatever address reached it.
 */
public interface Server {
	public Slot getSlot() throws InterruptedException, ClientException;
	public boolean equals(Object rObject);
	public int hashCode();
}
