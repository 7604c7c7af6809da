package com.welvavia.nanohttp;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Miscellaneous convenience routines.
 */
public class Utils {

	/**
	 * Binary units, so TB_SIZE is 2^40.
	 */
	static final long KB_SIZE = 1024;
	static final long MB_SIZE = 1024 * KB_SIZE;
	static final long GB_SIZE = 1024 * MB_SIZE;
	static final long TB_SIZE = 1024 * GB_SIZE;
	static final String ENCODING = "UTF-8";
	static String[] EMPTY = new String[0];

	/**
	 * Each unit starts at 1024 of the one below it. For example 1023 gives "1,023 bytes" and 1536
	 * gives "1.5 KB". Separators follow the default locale.
	 */
	public static String prettySize(long size){
		if(size < KB_SIZE) {
			return String.format("%,d bytes", size);
		}
		if(size < MB_SIZE) {
			return String.format("%,.1f KB", size * 1.0 / KB_SIZE);
		}
		if(size < GB_SIZE) {
			return String.format("%,.2f MB", size * 1.0 / MB_SIZE);
		}
		if(size < TB_SIZE) {
			return String.format("%,.2f GB", size * 1.0 / GB_SIZE);
		}
		return String.format("%,.2f TB", size * 1.0 / TB_SIZE);
	}
	/**
	 * Read a single line from the {@link InputStream}. This will typically be a
	 * request header line like "GET / HTTP/1.1".
	 */
	public static String readLine(InputStream in) throws IOException {
		StringBuilder buf = new StringBuilder();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n') {
				break;
			}
			if (c != '\r') {
				buf.append((char) c);
			}
		}
		return buf.toString();
	}

	/**
	 * Read an InputStream from the classpath using the resource name.
	 */
	public static InputStream get(String resource) {
		return Utils.class.getClassLoader().getResourceAsStream(resource);
	}

	/**
	 * Read an URL from the classpath using the resource name.
	 */
	public static URL getResourceURL(String resource) {
		return Utils.class.getClassLoader().getResource(resource);
	}

	/**
	 * Read an resource from the classpath using the resource name.
	 */
	public static String getResource(String resource) {
		// This text is returned when the resource is missing or cannot be read.
		String res = "Sorry, help is missing :-(";
		InputStream is = get(resource);
		if (is != null) {
			try {
				res = IO.readStream(is, ENCODING);
			} catch (IOException ignore) {
			}
		}

		return res;
	}

	/**
	 * Parse a Long or return the default.
	 */
	public static long parseLong(String input, int radix, long def) {
		try {
			def = Long.parseLong(input, radix);
		} catch (NumberFormatException e) {
			// Ignore.
		}
		return def;
	}

	/**
	 * Parse an Integer or return the default.
	 */
	public static int parseInt(String input, int radix, int def) {
		try {
			def = Integer.parseInt(input, radix);
		} catch (NumberFormatException e) {
			// Ignore.
		}
		return def;
	}
}
