/*
 * Accepts connections on a server socket in a daemon thread and hands each client to a new
 * Acceptor thread, which is recorded in a shared AcceptorList. _Listener sets the finish flag
 * under the same lock that handleClient holds, so no acceptor can be added once the list has been
 * ended. The accept loop ends only when accept throws, for example after the server socket is
 * closed.
 */
package ixleNia.genControl.client.util.httpd;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class Listener extends Thread
{
	public Listener(ThreadGroup threadGroup, int maxPriority, ServerSocket serverSocket, HttpOutput httpOutput, String path) throws IOException
	{
		// With a thread group named "web" and port 8080, the thread is named "web-listener-8080".
		super(threadGroup, threadGroup.getName() + "-listener" + "-" + serverSocket.getLocalPort());
		this.getThreadGroup().setDaemon(true);
		this.getThreadGroup().setMaxPriority(maxPriority);
		this.setPriority(maxPriority);
		this.setDaemon(true);

		this.mf_rServerSocket = serverSocket;
		this.mf_rHttpOutput = httpOutput;
		this.mf_strPath = path;
		this.mf_rAcceptorList = new AcceptorList();
	}

	public synchronized void _Listener()
	{
		this.mf_rHttpOutput.hint(this, "Disallow new client threads");
		// The flag is set before the list is ended, so a racing handleClient call either completes
		// its add first or sees the flag and closes its socket.
		this.m_bFinish = true;
		this.mf_rHttpOutput.hint(this, "End all client serving threads");
		this.mf_rAcceptorList._AcceptorList();
	}

	public int getLocalPort()
	{
		return this.mf_rServerSocket.getLocalPort();
	}

	public void run()
	{
		this.mf_rHttpOutput.hint(this, "Listener thread started");
		this.mf_rHttpOutput.explain(this, "Listening at port " + this.mf_rServerSocket.getLocalPort() + " with priority " + this.getPriority());
		while (true)
		{
			Socket socket = null;
			try
			{
				socket = this.mf_rServerSocket.accept();
			}
			catch (SocketException exception)
			{
				this.mf_rHttpOutput.hint(this, "Server socket has been closed");
				break;
			}
			catch (IOException exception)
			{
				this.mf_rHttpOutput.inform(this, "Error listening server socket: " + exception);
				break;
			}
			this.mf_rHttpOutput.hint(this, "Accepted new client");
			this.handleClient(socket);
		}
		mf_rHttpOutput.hint(this, "Listener thread ended");
	}

	private synchronized void handleClient(Socket socket)
	{
		if (this.m_bFinish)
		{
			this.mf_rHttpOutput.hint(this, "No new client threads allowed");
			try
			{
				socket.close();
			}
			catch (IOException exception)
			{
				this.mf_rHttpOutput.explain(this, "Error closing client socket: " + exception);
			}
			return;
		}
		Acceptor acceptor = new Acceptor(this.getThreadGroup(), socket, this.mf_rAcceptorList, this.mf_rHttpOutput, this.mf_strPath);
		// The acceptor is added before start(), so ending the list always reaches it.
		this.mf_rAcceptorList.add(acceptor);
		this.mf_rHttpOutput.hint(this, "Start client thread");
		acceptor.start();
	}

	private final ServerSocket mf_rServerSocket;
	private final HttpOutput mf_rHttpOutput;
	private final String mf_strPath;
	private final AcceptorList mf_rAcceptorList;
	private boolean m_bFinish = false;
}
