/*
 * Starts two HttpServer instances on free ports, one serving from the class path and one from a
 * temporary directory, and fetches files over plain HTTP/1.0 sockets to check status line, headers
 * and body bytes. get reads the whole answer until the server closes the connection, and
 * indexOfBody splits that answer at the blank line.
 */
package ixleNia.genControl.client.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ixleNia.genControl.client.util.httpd.HttpOutput;
import ixleNia.genControl.client.util.httpd.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class HttpServerTest {

	private static byte[] get(int iPort, String strFile) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", iPort)) {
			OutputStream out = socket.getOutputStream();
			// transferTo reads until end of stream, so get returns only after the server closes
			// the connection.
			out.write(("GET /" + strFile + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.flush();
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			return bytes.toByteArray();
		}
	}

	private static int indexOfBody(byte[] abyte) {
		// ISO-8859-1 maps each byte to exactly one char, so string indexes equal byte indexes.
		String s = new String(abyte, StandardCharsets.ISO_8859_1);
		// The index just past the first blank line: for "HTTP/1.0 200 OK\r\n\r\nab" that is 15 + 4
		// = 19; with no blank line, -1 + 4 gives 3.
		return s.indexOf("\r\n\r\n") + 4;
	}

	/** From the class path it serves a class file; from a directory a jar, and nothing outside. */
	@Test
	public void servesClassFilesAndJars() throws Exception {
		HttpOutput output = new HttpOutput(new Logger(null));
		// Given a thread group and no directory it serves from the class path; the constructor
		// given a path serves files under that directory. Port 0 picks a free port for both.
		HttpServer classes = new HttpServer(Thread.currentThread().getThreadGroup(), output, 0, Thread.NORM_PRIORITY);
		File dir = Files.createTempDirectory("httpd").toFile();
		byte[] jar = {'P', 'K', 3, 4, 1, 2, 3};
		Files.write(new File(dir, "a.jar").toPath(), jar);
		Files.writeString(new File(dir, "a.txt").toPath(), "text");
		HttpServer files = new HttpServer(output, 0, Thread.NORM_PRIORITY, dir.getPath());
		try {
			byte[] answer = get(classes.getLocalPort(), "ixleNia/genControl/client/util/Logger.class");
			String head = new String(answer, 0, indexOfBody(answer), StandardCharsets.ISO_8859_1);
			assertTrue(head, head.startsWith("HTTP/1.0 200 OK") && head.contains("Content-Type: application/java"));
			byte[] body = java.util.Arrays.copyOfRange(answer, indexOfBody(answer), answer.length);
			assertArrayEquals(getClass().getClassLoader().getResourceAsStream("ixleNia/genControl/client/util/Logger.class").readAllBytes(), body);

			answer = get(files.getLocalPort(), "a.jar");
			assertArrayEquals(jar, java.util.Arrays.copyOfRange(answer, indexOfBody(answer), answer.length));
			// a file of no known type: no Content-Type, but the header still ends
			assertEquals("HTTP/1.0 200 OK\r\nContent-Length: 4\r\n\r\ntext", new String(get(files.getLocalPort(), "a.txt"), StandardCharsets.ISO_8859_1));

			// A path that climbs out of the directory gets a 404 with nothing after the status
			// line.
			String missing = new String(get(files.getLocalPort(), "../etc/passwd"), StandardCharsets.ISO_8859_1);
			assertEquals("HTTP/1.0 404 Not found\r\n\r\n", missing);
		} finally {
			// Stops both servers even when an assertion failed.
			classes._HttpServer();
			files._HttpServer();
		}
	}
}
