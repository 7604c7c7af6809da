/*
 * Starts one nanohttp Server on a daemon thread with three handlers: the index, a file root over a
 * temporary "pub" folder, and an echo handler. It then checks responses over raw sockets. start
 * waits until the port accepts connections. request sends the bytes exactly as given and reads
 * until the server closes the connection, so each test controls the request line, the headers and
 * the body.
 */
package com.welvavia.nanohttp;

import static org.junit.Assert.assertTrue;

import com.welvavia.nanohttp.handlers.Context;
import com.welvavia.nanohttp.handlers.Echo;
import com.welvavia.nanohttp.handlers.Root;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The server on 127.0.0.1:8011 with the handlers SyncService registers (those that need no device). */
public class ServerTest {

	/**
	 * A class rule, not a per-test rule, because the server started once in start serves these
	 * folders for every test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		File pub = tmp.newFolder("pub");
		write(new File(pub, "a.css"), "p{}");
		// The secret file sits in the temporary root, outside pub, so only a path that escapes the
		// root could reach it.
		write(tmp.newFile("secret.txt"), "secret");
		Server server = new Server();
		server.setHost("127.0.0.1");
		server.registerHandler(new Context());
		server.registerHandler(new Root("/files/", pub));
		server.registerHandler(new Echo("/echo/"));
		// Marked as a daemon so that the never-stopped server does not keep the test JVM alive.
		Thread t = new Thread(server);
		t.setDaemon(true);
		t.start();
		// Tries to connect up to 100 times, 50 ms apart (about 5 s). If the port never opens, the
		// loop ends without an error and the tests then fail on connect.
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("127.0.0.1", Server.PORT).close();
				return;
			} catch (IOException notYet) {
				Thread.sleep(50);
			}
		}
	}

	static void write(File f, String text) throws IOException {
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	/** Sends the raw request and reads the answer until the server closes; the client keeps its side open. */
	static String request(String raw) throws IOException {
		Socket s = new Socket("127.0.0.1", Server.PORT);
		try {
			// A server that waits for more input makes read throw SocketTimeoutException after 5 s
			// instead of hanging the test.
			s.setSoTimeout(5000);
			s.getOutputStream().write(raw.getBytes("UTF-8"));
			s.getOutputStream().flush();
			InputStream in = s.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) >= 0;) {
				buf.write(b, 0, n);
			}
			return buf.toString("UTF-8");
		} finally {
			s.close();
		}
	}

	@Test
	public void indexLinksTheRegisteredRoots() throws Exception {
		String r = request("GET / HTTP/1.0\r\n\r\n");
		assertTrue(r, r.startsWith("HTTP/1.0 200"));
		assertTrue(r, r.contains("<a href=\"/files/\">") && r.contains("<a href=\"/echo/\">"));
	}

	@Test
	public void echoReadsContentLengthBytesWithoutHanging() throws Exception {
		// The client never closes its output, so the server has to stop after the 5 bytes given by
		// Content-Length to answer at all.
		String r = request("POST /echo/x?a=b%20c HTTP/1.1\r\nContent-Length: 5\r\n\r\nhello");
		assertTrue(r, r.contains("method=POST") && r.contains("uri=/echo/x") && r.contains("body=hello"));
		assertTrue(r, r.contains("query={a=b c}") && r.contains("content-length=5"));
	}

	@Test
	public void echoShowsMarkupAsTextAndKeepsEmptyQueryValues() throws Exception {
		// The query value "a=" is kept as an empty value, and the body markup is HTML-escaped in
		// the echo.
		String r = request("POST /echo/?a=&b=x HTTP/1.0\r\nContent-Length: 9\r\n\r\n<b>hi</b>");
		assertTrue(r, r.contains("body=&lt;b&gt;hi&lt;/b&gt;") && r.contains("query={a=, b=x}"));
	}

	@Test
	public void rootServesAFileWithItsTypeAndRefusesPathsOutside() throws Exception {
		String r = request("GET /files/a.css HTTP/1.0\r\n\r\n");
		assertTrue(r, r.contains("Content-Type: text/css") && r.endsWith("\r\n\r\np{}"));
		// The ".." segment is refused with 405, and the file's content must not appear in the
		// response.
		r = request("GET /files/../secret.txt HTTP/1.0\r\n\r\n");
		assertTrue(r, r.startsWith("HTTP/1.0 405") && !r.contains("secret"));
	}

	@Test
	public void unknownPathAndBadRequestAreRefused() throws Exception {
		assertTrue(request("GET /nothing/here HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 404"));
		assertTrue(request("GET /files/none.css HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 404"));
		// An unknown method gives 400, while an unknown path or a missing file gives 404.
		assertTrue(request("BREW /pot HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 400"));
	}
}
