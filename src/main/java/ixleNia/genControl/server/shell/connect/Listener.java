/*
 * Runs an accept loop on its own thread and hands each socket to setup, which writes the server's
 * ID, reads the client's transport id and then creates a numbered Transport or looks up the one a
 * returning client had. The transports are kept in a map keyed by their number. Setup and
 * _Listener touch that map and the closed flag only while holding the listener's lock, so a
 * connection that arrives during shutdown is closed instead of being added after the map was
 * emptied. The accept loop ends when _Listener closes the server socket.
 */
package ixleNia.genControl.server.shell.connect;

import ixleNia.genControl.Logger;
import ixleNia.genControl.Priority;
import ixleNia.genControl.client.server.ID;
import ixleNia.genControl.security.Security;
import ixleNia.genControl.server.shell.protocol.Convert;
import ixleNia.genControl.server.shell.protocol.FilterClassLoader;
import ixleNia.genControl.server.shell.protocol.Transport;
import ixleNia.genControl.server.shell.protocol.TransportContext;
import ixleNia.genControl.server.shell.protocol.Tube;
import ixleNia.genControl.server.slots.SlotsEngine;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Accepts the clients' connections. Each one tells, after the handshake and the server's ID,
 * whether it is new (0: it gets a new transport and its id) or returns to a transport it had
 * (that transport takes the new tube); an unknown id is answered with -1 and the socket closed.
 */
public class Listener extends Thread {

private final Logger mf_rLogger;
private final ThreadGroup mf_rThreadGroup;
private final ServerSocket mf_rServerSocket;
private final SlotsEngine mf_rSlotsEngine;
private final ID mf_rID;
private final Security mf_rSecurity;
private final FilterClassLoader mf_rFilterClassLoader;
private final Convert mf_rConvert;
private final HashMap<Integer,Transport> mf_rHashMap_int_Transport=new HashMap<Integer,Transport>();
/**
 * The last transport number handed out. It starts at 0 and is incremented before use, so the first
 * transport gets 1 and 0 stays free to ask for a new one.
 */
private int m_iTransport;
/**
 * Set by _Listener under the lock. Once it is true, setup closes new tubes instead of registering
 * transports.
 */
private boolean m_bClosed;

public Listener(
		final Logger logger,
		final ThreadGroup threadGroup,
		final ServerSocket serverSocket,
		final SlotsEngine slotsEngine,
		final ID serverId
		) throws ClassNotFoundException, NoSuchMethodException {
	super(threadGroup,"server-listener("+serverSocket.getLocalSocketAddress()+")");
	setPriority(Priority.LISTENER);
	mf_rLogger=logger;
	mf_rThreadGroup=threadGroup;
	mf_rServerSocket=serverSocket;
	mf_rSlotsEngine=slotsEngine;
	mf_rID=serverId;
	mf_rSecurity=new Security();
	mf_rFilterClassLoader=new FilterClassLoader(mf_rLogger);
	mf_rConvert=new Convert(mf_rFilterClassLoader);
	if (mf_rLogger.connect) mf_rLogger.memorize(this);
	}

/** Closes the server socket, waits for the accept loop to end and closes every transport. */
public void _Listener() {
	if (mf_rLogger.connect) mf_rLogger.connect(this,"_Listener() begin");
	// Set before the socket is closed, so a setup that is already past the handshake sees it and
	// registers nothing.
	synchronized (this) {m_bClosed=true;}
	try {
		mf_rServerSocket.close();
		// Waits for run to leave its loop, which happens once accept fails on the closed socket.
		join();
		}
	catch (IOException ioe) {
		if (mf_rLogger.connect) mf_rLogger.connect(this,ioe);
		}
	catch (InterruptedException ie) {
		if (mf_rLogger.connect) mf_rLogger.connect(this,ie);
		}
	synchronized (this) {
		Iterator<Transport> iterator=mf_rHashMap_int_Transport.values().iterator();
		while (iterator.hasNext()) iterator.next()._Transport();
		mf_rHashMap_int_Transport.clear();
		}
	if (mf_rLogger.connect) mf_rLogger.connect(this,"_Listener() end");
	}

public void run() {
	if (mf_rLogger.connect) mf_rLogger.connect(this,"START");
	try {
		while (true) {
			Socket socket;
			try {
				socket=mf_rServerSocket.accept();
				}
			catch (IOException ioe) {
				if (mf_rLogger.connect) mf_rLogger.connect(this,ioe);
				// A closed socket is the normal way out. Any other accept failure is logged and
				// the loop goes on.
				if (mf_rServerSocket.isClosed()) break;
				continue;
				}
			if (mf_rLogger.connect) mf_rLogger.connect(this,"Accepted connection from "+socket.getRemoteSocketAddress());
			try {
				setup(socket);
				}
			catch (Exception e) {
				if (mf_rLogger.connect) mf_rLogger.connect(this,e);
				// A failed setup closes only this socket, and the listener keeps accepting.
				try {socket.close();} catch (IOException ignored) {}
				}
			}
		}
	finally {
		if (mf_rLogger.connect) mf_rLogger.connect(this,"END");
		}
	}

private void setup(Socket socket) throws Exception {
	Tube tube=new Tube(mf_rLogger,socket);
	tube.writeServerId(mf_rID);
	int iTransport=tube.readTransportId();
	boolean bNew=(iTransport==0);
	Transport transport;
	synchronized (this) {
		if (m_bClosed) {
			tube.close();
			return;
			}
		if (bNew) {
			// For example, after two new clients m_iTransport is 2, so the third gets 3.
			iTransport=++m_iTransport;
			transport=new Transport(
				mf_rSecurity,
				mf_rFilterClassLoader,
				new TransportContext(mf_rLogger,mf_rThreadGroup,Priority.PROTOCOLGROUP,mf_rSlotsEngine,mf_rConvert,iTransport));
			mf_rHashMap_int_Transport.put(Integer.valueOf(iTransport),transport);
			}
		else
			transport=mf_rHashMap_int_Transport.get(Integer.valueOf(iTransport));
		}
	if (transport==null) {
		if (mf_rLogger.connect) mf_rLogger.connect(this,"Unknown transport #"+iTransport+" from "+tube.getSocketAddress()+": refused");
		tube.writeTransportId(-1);
		tube.close();
		return;
		}
	tube.writeTransportId(iTransport);
	if (bNew) {
		if (mf_rLogger.connect) mf_rLogger.connect(this,"New transport #"+iTransport+" for "+tube);
		// Runs outside the lock, so other setups and _Listener can take the lock while the
		// transport takes over the tube.
		transport.connect(tube);
		}
	else {
		if (mf_rLogger.connect) mf_rLogger.connect(this,"Reconnect transport #"+iTransport+" with "+tube);
		transport.reconnect(tube);
		}
	}

}
