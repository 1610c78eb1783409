/*
 * Declares what a slot offers: its Server, running a Roblet for an Object result, input and output
 * streams, a proxy for an interface, and offering or revoking remote objects.
 */
package ixleNia.genControl.client;

import java.io.InputStream;
import java.io.OutputStream;

import org.roblet.Roblet;

public interface Slot {
	public Server getServer();
	public Object run(Roblet roblet) throws InterruptedException, ClientException, Exception;
	public InputStream getInputStream();
	public OutputStream getOutputStream();
	public Object obtainProxy(Class<?> interfaceClass);
	public void offerRemote(Object remote);
	public void revokeRemote(Object remote);
}
