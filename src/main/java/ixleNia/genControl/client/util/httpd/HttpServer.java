/*
 * Binds a ServerSocket on the given port and starts a Listener thread in a new child thread group
 * named after the given group plus '-http'. All four constructors end in the five-argument one.
 * Those without a path pass null, and the one without a group uses the caller's thread group.
 * _HttpServer closes the server socket first and then ends the listener.
 */
package ixleNia.genControl.client.util.httpd;

import java.io.IOException;
import java.net.ServerSocket;

public class HttpServer
{
	public HttpServer(ThreadGroup threadGroup, HttpOutput httpOutput, int portNumber, int maxPriority) throws IOException
	{
		this(httpOutput, portNumber, threadGroup, maxPriority, null);
	}

	public HttpServer(HttpOutput httpOutput, int portNumber, ThreadGroup threadGroup, int maxPriority) throws IOException
	{
		this(httpOutput, portNumber, threadGroup, maxPriority, null);
	}

	public HttpServer(HttpOutput httpOutput, int portNumber, int maxPriority, String path) throws IOException
	{
		this(httpOutput, portNumber, Thread.currentThread().getThreadGroup(), maxPriority, path);
	}

	public HttpServer(HttpOutput httpOutput, int portNumber, ThreadGroup threadGroup, int maxPriority, String path) throws IOException
	{
		this.mf_rHttpOutput = httpOutput;
		this.mf_rHttpOutput.hint(this, "Create server socket at " + portNumber);
		// Port 0 lets the system pick a free port, which getLocalPort then reports.
		this.mf_rServerSocket = new ServerSocket(portNumber);

		this.mf_rHttpOutput.hint(this, "Listening at " + this.getLocalPort());
		this.mf_rHttpOutput.hint(this, "Create and start listener thread");
		ThreadGroup httpThreadGroup = new ThreadGroup(threadGroup, threadGroup.getName() + "-http");
		this.mf_rListener = new Listener(httpThreadGroup, maxPriority, this.mf_rServerSocket, this.mf_rHttpOutput, path);
		this.mf_rListener.start();
	}

	public void _HttpServer()
	{
		this.mf_rHttpOutput.hint(this, "Closing server socket");
		try
		{
			this.mf_rServerSocket.close();
		}
		catch (IOException exception)
		{
			this.mf_rHttpOutput.explain(this, "Error closing server socket: " + exception);
		}
		this.mf_rHttpOutput.hint(this, "End listener thread");
		this.mf_rListener._Listener();
	}
	
	public int getLocalPort()
	{
		return this.mf_rServerSocket.getLocalPort();
	}

	private final HttpOutput mf_rHttpOutput;
	private final ServerSocket mf_rServerSocket;
	private final Listener mf_rListener;
}
