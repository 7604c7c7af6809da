/*
 * Byte and character copy helpers that move request bodies, files and classpath resources between
 * streams. Each closing copy delegates to its NoClose twin and closes both ends in a finally
 * block. The length-limited copies stop after the given count or at end of input. Every copy
 * returns the number of bytes or chars it moved.
 */
package com.welvavia.nanohttp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public
class IO {
	/**
	 * Copies input stream 'is' to output stream 'os', closing the streams upon
	 * completion.
	 *
	 * @return total bytes copied
	 */
	public
	static long copyStreams(InputStream is, OutputStream os) throws IOException {
		try {
			return copyStreamsNoClose(is, os);
		} finally {
			is.close();
			os.close();
		}
	}

	public
	static long copyStreams(InputStream is, OutputStream os, long length) throws IOException {
		try {
			return copyStreamsNoClose(is, os, length);
		} finally {
			is.close();
			os.close();
		}
	}

	public
	static long copyStreamsNoClose(InputStream is, OutputStream os) throws IOException {
		long count = 0;
		// A 16 KB buffer; read(byte[]) blocks until it gets at least one byte or reaches end of
		// stream, so the loop ends only on -1.
		byte[] data = new byte[16384];
		int n;
		while ((n = is.read(data)) >= 0) {
			os.write(data, 0, n);
			count += n;
		}
		return count;
	}

	public
	static long copyStreamsNoClose(InputStream is, OutputStream os, long length) throws IOException {
		long count = 0;
		// Reads one byte at a time so no more than length bytes are taken, which leaves any later
		// socket data unread. It returns less than length if input ends early, and 0 when length
		// is zero or negative.
		while (length > 0) {
			int c = is.read();
			/*
			 * We reached the end of the stream.
			 */
			if (c == -1)
				break;
			length--;
			os.write(c);
			count++;
		}
		return count;
	}

	public static String readStream(InputStream in, String encoding) throws IOException {
		StringWriter writer = new StringWriter();
		// The reader wraps in, so closing it through copyWriters closes in too; readStreamNoClose
		// leaves it open.
		copyWriters(new InputStreamReader(in, encoding), writer);
		return writer.toString();
	}
	public static String readStreamNoClose(InputStream in, String encoding) throws IOException {
		StringWriter writer = new StringWriter();
		copyWritersNoClose(new InputStreamReader(in, encoding), writer);
		return writer.toString();
	}

	public
	static long copyWriters(Reader r, Writer w) throws IOException {
		try {
			return copyWritersNoClose(r, w);
		} finally {
			r.close();
			w.close();
		}
	}

	public
	static long copyWriters(Reader r, Writer w, long length) throws IOException {
		try {
			return copyWritersNoClose(r, w, length);
		} finally {
			r.close();
			w.close();
		}
	}

	public
	static long copyWritersNoClose(Reader r, Writer w) throws IOException {
		long count = 0;
		int c;
		while ((c = r.read()) != -1) {
			w.write(c);
			count++;
		}
		return count;
	}

	public
	static long copyWritersNoClose(Reader r, Writer w, long length) throws IOException {
		long count = 0;
		while (length > 0) {
			int c = r.read();
			/*
			 * We reached the end of the stream.
			 */
			if (c == -1)
				break;
			length--;
			w.write(c);
			count++;
		}
		return count;
	}
}
