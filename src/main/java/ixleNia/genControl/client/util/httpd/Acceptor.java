/*
 * Serves one HTTP connection on its own daemon thread. It reads the first request line, takes the
 * path after 'GET /', and loads that file from a directory or, with no directory, as a class
 * loader resource. It then writes an HTTP/1.0 reply. When it finishes, whatever the outcome, the
 * thread closes its socket and removes itself from the shared AcceptorList. _Acceptor closes the
 * socket from another thread, which makes a blocked read or write end the run with a
 * SocketException.
 */
package ixleNia.genControl.client.util.httpd;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

class Acceptor extends Thread
{
	Acceptor(ThreadGroup threadGroup, Socket socket, AcceptorList acceptorList, HttpOutput httpOutput, String path)
	{
		super(threadGroup, threadGroup.getName() + "-acceptor" + "-" + socket.getInetAddress().getHostAddress() + ":" + socket.getPort());
		this.mf_rSocket = socket;
		this.mf_rAcceptorList = acceptorList;
		this.mf_rHttpOutput = httpOutput;
		this.mf_strPath = path;
		// Daemon, so an open connection does not keep the JVM running.
		this.setDaemon(true);
	}

	void _Acceptor()
	{
		this.closeSocket();
	}

	private void closeSocket()
	{
		try
		{
			this.mf_rSocket.close();
		}
		catch (IOException exception)
		{
			this.mf_rHttpOutput.explain(this, "Error closing client socket: " + exception);
		}
	}

	public void run()
	{
		this.mf_rHttpOutput.hint(this, "BEGIN");
		try
		{
			this.mf_rHttpOutput.explain(this, "Serving client at port " + this.mf_rSocket.getLocalPort() + " with priority " + this.getPriority());
			this.serveClient(this.mf_rSocket.getInetAddress().getHostAddress() + ":" + this.mf_rSocket.getPort());
		}
		catch (SocketException exception)
		{
			this.mf_rHttpOutput.hint(this, "Socket has been closed");
		}
		catch (IOException exception)
		{
			this.mf_rHttpOutput.explain(this, "Error serving client: " + exception);
		}
		finally
		{
			// Runs on every exit, so the socket is closed and the list drops this acceptor even
			// after a failure.
			this.closeSocket();
			this.mf_rAcceptorList.remove(this);
			this.mf_rHttpOutput.hint(this, "END");
		}
	}

	private void serveClient(String clientName) throws IOException
	{
		this.mf_rHttpOutput.hint(this, "Client name is " + clientName);
		OutputStream outputStream = this.mf_rSocket.getOutputStream();
		BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
		DataOutputStream dataOutputStream = new DataOutputStream(bufferedOutputStream);
		String requestedFile;
		byte[] bytes;
		try
		{
			requestedFile = this.getRequestedFile();
			this.mf_rHttpOutput.explain(this, requestedFile + " requested from " + clientName);
			bytes = this.getBytes(mf_strPath, requestedFile);
		}
		catch (SocketException socketException)
		{
			// A closed socket cannot carry a 404, so the exception is passed on as is for run to
			// report.
			throw socketException;
		}
		catch (IOException exception)
		{
			// Any other failure, such as a bad request line or a missing file, gets a bare 404
			// status line before the error is passed on.
			dataOutputStream.writeBytes("HTTP/1.0 404 Not found\r\n\r\n");
			dataOutputStream.flush();
			throw exception;
		}
		this.writeAnswer(dataOutputStream, requestedFile, bytes);
	}

	private String getRequestedFile() throws IOException
	{
		InputStream inputStream = this.mf_rSocket.getInputStream();
		BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
		InputStreamReader inputStreamReader = new InputStreamReader(bufferedInputStream);
		BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		String clientRequest = bufferedReader.readLine();
	  // Only the first line is read; any headers after it are ignored.
	  if (clientRequest == null || !clientRequest.startsWith(Acceptor.mfs_strGET))
			throw new IOException("'GET /' as command in client socket input stream expected");
		this.mf_rHttpOutput.hint(this, "Client request: " + clientRequest);
		// Index 5 skips the five characters of 'GET /'; for example, 'GET /lib/a.jar HTTP/1.0'
		// gives 'lib/a.jar' after the cut at the first space.
		String requestedFile = clientRequest.substring(5);
		int pos = requestedFile.indexOf(' ');
		if (pos >= 0)
			requestedFile = requestedFile.substring(0, pos);
		return requestedFile;
	}

	private byte[] getBytes(String path, String fileName) throws IOException
	{
		if (path == null)
		{
			// Without a directory the name is a class loader resource, looked up in the context
			// loader, then in the loader of the current thread's class, then in the system loader.
			Thread thread = Thread.currentThread();
			
			ClassLoader classLoader = thread.getContextClassLoader();
			if (classLoader == null)
			{
				classLoader = thread.getClass().getClassLoader();
				if (classLoader == null)
				{	
					classLoader = ClassLoader.getSystemClassLoader();
				}
			}

			InputStream stream = classLoader.getResourceAsStream(fileName);
			if (stream == null)
				throw new IOException("Resource not found");
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			int bufferSize = 4096;
			byte[] buffer = new byte[bufferSize];
			int hadRead;
			
			// Copies in 4096-byte chunks until read returns -1, since the resource length is not
			// known beforehand.
			while (true)
			{
				hadRead = stream.read(buffer, 0, bufferSize);
				if (hadRead == -1)
					break;
				outStream.write(buffer, 0, hadRead);
			}
			stream.close();
			outStream.close();
			return outStream.toByteArray();
		}
		// in file system
		File baseDir = new File(path).getCanonicalFile();
		// Both paths are made canonical so that '..' and links are resolved before the containment
		// check; for example, base /srv and '../etc/x' give /etc/x, whose parents never equal
		// /srv.
		File file = new File(baseDir, fileName).getCanonicalFile();
		if (!this.isInside(baseDir, file))
			throw new IOException("File not found");
		// The array is sized from the file length read here; readFully throws EOFException if
		// fewer bytes can be read.
		int len = (int) file.length();
		FileInputStream fileInputStream = new FileInputStream(file);
		BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
		DataInputStream dataInputStream = new DataInputStream(bufferedInputStream);
		byte[] bytes = new byte[len];
    try
		{
			dataInputStream.readFully(bytes);
		}
		finally
		{
			dataInputStream.close();
		}
		return bytes;
	}

	/**
	 * True only when baseDir is a proper ancestor of file, so the base directory itself is never
	 * served.
	 */
	private boolean isInside(File baseDir, File file)
	{
		for (File parent = file.getParentFile(); parent != null; parent = parent.getParentFile())
			if (parent.equals(baseDir))
				return true;
		return false;
	}

	private void writeAnswer(DataOutputStream dataOutputStream, String requestedFile, byte[] bytes) throws IOException
	{
		// The status and length lines go out first, and writeContentType ends the header with the
		// blank line, so the body must follow it.
		dataOutputStream.writeBytes("HTTP/1.0 200 OK\r\n");
		dataOutputStream.writeBytes("Content-Length: " + bytes.length + "\r\n");
		this.writeContentType(dataOutputStream, requestedFile);
		dataOutputStream.write(bytes);
		dataOutputStream.flush();
	}

	/**
	 * Picks the type by file ending; each type string carries its own header-ending blank line, so
	 * every branch ends the header.
	 */
	private void writeContentType(DataOutputStream dataOutputStream, String requestedFile) throws IOException
	{
	  if (requestedFile.endsWith(Acceptor.mfs_strType_class) || requestedFile.endsWith(mfs_strType_jar))
			dataOutputStream.writeBytes(mfs_strCT_app_java);
		else if (requestedFile.endsWith(mfs_strType_html) || requestedFile.endsWith(mfs_strType_htm))
			dataOutputStream.writeBytes(mfs_strCT_txt_html);
		else if (requestedFile.endsWith(mfs_strType_jpeg) || requestedFile.endsWith(mfs_strType_jpg))
				dataOutputStream.writeBytes(mfs_strCT_img_jpg);
		else if (requestedFile.endsWith(mfs_strType_gif))
				dataOutputStream.writeBytes(mfs_strCT_img_gif);
		else
			// no type known: only the blank line that ends the header
			dataOutputStream.writeBytes("\r\n");
	}

	private final Socket mf_rSocket;
	private final AcceptorList mf_rAcceptorList;
	private final HttpOutput mf_rHttpOutput;
	private final String mf_strPath;

	/* static */
	private static final String mfs_strGET = "GET /";
	private static final String mfs_strType_jar = ".jar";
	private static final String mfs_strType_class = ".class";
	private static final String mfs_strCT_app_java = "Content-Type: application/java\r\n\r\n";
	private static final String mfs_strType_html = ".html";
	private static final String mfs_strType_htm = ".htm";
	private static final String mfs_strCT_txt_html = "Content-Type: text/html\r\n\r\n";
	private static final String mfs_strType_jpeg = ".jpeg";
	private static final String mfs_strType_jpg = ".jpg";
	private static final String mfs_strCT_img_jpg = "Content-Type: image/jpg\r\n\r\n";
	private static final String mfs_strType_gif = ".gif";
	private static final String mfs_strCT_img_gif = "Content-Type: image/gif\r\n\r\n";
}
