/*
 * Listens on a fixed port at the configured host and starts one daemon thread per accepted
 * connection. Each thread validates the request line, parses headers and query, then passes the
 * request to the registered handler with the longest matching root. Bad request lines get an Err
 * 400, and unmatched paths get an Err 404. The handler list is copy-on-write, so registering a
 * handler while requests are served is allowed. stop closes the socket from another thread, making
 * accept throw and run return.
 */
package com.welvavia.nanohttp;

import com.welvavia.nanohttp.handlers.Err;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A tiny HTTP/1.0 server: one request per connection, handed to the registered handler
 * whose root is the longest prefix of the request path.
 */
public class Server implements Runnable {

	public static final int PORT = 8011;

	private String fHost = "localhost";
	private volatile ServerSocket fSocket;
	private final List<Handler> fHandlers = new CopyOnWriteArrayList<Handler>();

	public Server() {
		Proto.addMimeProperties();
	}

	public void setHost(String host) {
		fHost = host;
	}

	public void registerHandler(Handler handler) {
		handler.setServer(this);
		fHandlers.add(handler);
	}

	/** The registered handlers, in registration order. */
	public List<Handler> getHandlers() {
		return Collections.unmodifiableList(fHandlers);
	}

	void dbg(String format, Object... args) {
		System.err.println(String.format(format, args));
	}

	@Override
	public void run() {
		ServerSocket server = null;
		try {
			// fSocket is volatile so stop, running on another thread, sees this socket; up to 50
			// connections may wait to be accepted.
			server = fSocket = new ServerSocket(PORT, 50, InetAddress.getByName(fHost));
			dbg("listening on %s:%d", fHost, PORT);
			for (;;) {
				final Socket socket = server.accept();
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						serve(socket);
					}
				});
				// Daemon threads do not keep the JVM alive once non-daemon threads have ended.
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
			dbg("server on %s:%d stopped: %s", fHost, PORT, e);
		} finally {
			if (server != null) {
				try {
					server.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	/** Closes the listening socket, which ends run(). */
	public void stop() {
		ServerSocket server = fSocket;
		if (server != null) {
			try {
				server.close();
			} catch (IOException ignore) {
			}
		}
	}

	/** Reads the request line and headers, then answers through the matching handler. */
	void serve(Socket socket) {
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = new BufferedOutputStream(socket.getOutputStream());
			// "GET /a?b=1 HTTP/1.0" splits into three parts; any other count, method or protocol
			// is a bad request.
			String[] method = Utils.readLine(in).split(" ");
			Map<String, String> query = new HashMap<String, String>();
			Map<String, String> headers = new HashMap<String, String>();
			Handler handler;
			if (method.length != 3 || !Proto.isHTTPMethod(method[0]) || !Proto.isHTTPProtocol(method[2])) {
				handler = new Err(400, "Bad request");
			} else {
				headers = Proto.readHeaders(in);
				int q = method[1].indexOf('?');
				if (q >= 0) {
					String text = method[1].substring(q + 1);
					// The query is cut off before lookup, so "/a?b=1" routes as "/a"; a bare
					// trailing '?' leaves the query map empty.
					method[1] = method[1].substring(0, q);
					if (text.length() > 0) {
						query = Proto.parseQuery(text);
					}
				}
				handler = lookup(method[1]);
			}
			dbg("%s %s -> %s", method[0], method.length > 1 ? method[1] : "", handler.getClass().getSimpleName());
			handler.handle(method, query, headers, in, out);
			out.flush();
		} catch (IOException e) {
			dbg("request failed: %s", e);
		} finally {
			try {
				// Only one request is served per connection, so the socket closes once the handler
				// returns or fails.
				socket.close();
			} catch (IOException ignore) {
			}
		}
	}

	/** The handler whose root is the longest prefix of path, or an Err 404. */
	Handler lookup(String path) {
		Handler best = null;
		for (Handler h : fHandlers) {
			String root = h.getRoot();
			// The longest root wins. With roots "/" and "/files", the path "/files/x" goes to
			// "/files". Matching is a plain prefix test, so "/filesx" matches "/files" too.
			if (path.startsWith(root) && (best == null || root.length() > best.getRoot().length())) {
				best = h;
			}
		}
		if (best == null) {
			best = new Err(404, "Not found");
			best.setServer(this);
		}
		return best;
	}
}
