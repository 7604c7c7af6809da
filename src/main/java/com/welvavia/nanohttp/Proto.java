/*
 * Low-level HTTP helpers shared by the handlers: method checks, content types from file
 * extensions, building and parsing query strings, and reading and writing headers over raw
 * streams. All text is written as UTF-8.
 */
package com.welvavia.nanohttp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

class Proto {

	protected static final String EOL = "\r\n";
	protected static final String UTF8 = "UTF-8";

	/**
	 * Maps each file extension to a content type; the "*" entry is the fallback that
	 * getContentTypeOf returns.
	 */
	static Map<String, String> CT = new HashMap<String, String>();
	static {
		CT.put("html", "text/html; charset=utf-8");
		CT.put("htm", "text/html; charset=utf-8");
		CT.put("xml", "text/xml; charset=utf-8");
		CT.put("css", "text/css; charset=utf-8");
		CT.put("js", "text/javascript; charset=utf-8");
		CT.put("json", "text/json; charset=utf-8");
		CT.put("png", "image/png");
		CT.put("gif", "image/gif");
		CT.put("jpeg", "image/jpeg");
		CT.put("jpg", "image/jpeg");
		CT.put("*", "text/plain");
	}

	static boolean isHTTPMethod(String name) {
		// The tilde delimiters force a whole-name match, so "GET" finds "~GET~" but "GE" finds
		// nothing.
		return "~GET~HEAD~POST~PUT~DELETE~MKDIR~RMDIR~".indexOf("~" + name + "~") >= 0;
	}

	static boolean isBodyMethod(String name) {
		return "~POST~PUT~".indexOf("~" + name + "~") >= 0;
	}

	static boolean isHTTPProtocol(String version) {
		return version != null && version.indexOf("HTTP/1.") >= 0;
	}

	static void addMimeProperties() {
		Properties p = new Properties();
		try (InputStream in = Utils.get("com/welvavia/nanohttp/mime.properties")) {
			p.load(in);
			for (Map.Entry<Object, Object> e : p.entrySet()) {
				String key = e.getKey().toString();
				String value = e.getValue().toString();
				// Properties entries only fill gaps, so the built-in types above take precedence.
				if (!CT.containsKey(key)) {
					CT.put(key, value);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Extract content type from file name.
	 */
	static String getContentTypeOf(String name) {
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return CT.get("*");
		}
		// Only the text after the last dot counts, lowercased: "Photo.JPG" gives "jpg" and
		// image/jpeg, while "README" or "a." fall back to text/plain.
		String ext = name.substring(dot + 1);
		String type = CT.get(ext.toLowerCase());
		if (type == null) {
			return CT.get("*");
		}
		return type;
	}

	static Map<String, String> parseQuery(String query) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		// Example: "a=1%202&flag" yields a="1 2" and flag="1". Names are not decoded, and only the
		// first '=' splits, so later ones stay in the value. A repeated name keeps its last value,
		// and an empty query gives one entry with an empty name.
		for (String param : query.split("\\&")) {
			String[] nameValue = param.split("\\=", 2);
			if (nameValue.length == 1) {
				map.put(nameValue[0], "1");
			} else {
				map.put(nameValue[0], URLDecoder.decode(nameValue[1], UTF8));
			}
		}
		return map;
	}

	static String query(Map<String,String> map) throws IOException {
		StringBuilder buf = new StringBuilder();
		for (Map.Entry<String,String> e : map.entrySet()) {
			buf.append(e.getKey());
			buf.append("=");
			// Only values are encoded; the result ends with "&" and follows the map's iteration
			// order.
			buf.append(URLEncoder.encode(e.getValue(), UTF8));
			buf.append("&");
		}
		return buf.toString();
	}

	protected static void writeHeader(OutputStream out, String header, String value)
			throws IOException {
		write(out, header, ": ", value, EOL);
	}

	protected static void write(OutputStream out, String... strings) throws IOException {
		for (String s : strings) {
			if (s != null) {
				out.write(s.getBytes(UTF8));
			}
		}
	}

	protected static Map<String, String> readHeaders(InputStream in) throws IOException {
		Map<String, String> headers = new HashMap<String, String>();
		// Stops at the first blank line; Utils.readLine also returns an empty string at end of
		// stream, which ends the loop too.
		for (String s = Utils.readLine(in); s.length() > 0; s = Utils.readLine(in)) {
			// A line must split into exactly two parts on ": ", so a value that contains ": " is
			// dropped. Names are lowercased, which is why lookups use keys such as
			// "content-length".
			String[] ss = s.split(": ");
			if (ss.length == 2) {
				headers.put(ss[0].toLowerCase(), ss[1].trim());
			}
		}
		return headers;
	}
}
