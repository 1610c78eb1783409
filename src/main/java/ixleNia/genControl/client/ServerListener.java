package ixleNia.genControl.client;

/**
 * Hears from a Sieve of the servers that passed its probe, and of their going.
 */
public interface ServerListener {
	public void addedServer(Server server);
	public void removedServer(Server server);
}
