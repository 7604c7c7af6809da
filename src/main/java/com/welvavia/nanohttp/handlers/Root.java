/*
 * Serves files and directory listings from a folder on disk. The request URI, minus the handler's
 * root, is resolved under that folder and checked with isWithin to stay inside it. The result is
 * then streamed as a file, listed as an HTML index of non-hidden entries, or handed to Err as a
 * 404.
 */
package com.welvavia.nanohttp.handlers;

import com.welvavia.nanohttp.Handler;
import com.welvavia.nanohttp.IO;
import com.welvavia.nanohttp.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;

public
class Root extends Handler {

	File mRoot;

	public
	Root(String serviceRoot, File root) {
		super(serviceRoot);
		mRoot = root;
	}

	@Override
	public
	int handle(String[] method, Map<String, String> query, Map<String, String> headers, InputStream in, OutputStream out) throws IOException {

		// Example: root "/files" and URI "/files/a/b.txt" give "/a/b.txt", which new File resolves
		// under mRoot.
		String reqPath = method[1].substring(getRoot().length());
		File file = new File(mRoot, reqPath);

		if (!isWithin(mRoot, file)) {
			startResponse(out, 405, -1, "server error");
			return 1;
		}

		if (file.isFile() && file.canRead()) {

			startResponse(out, 200, file.length(), contentTypeOf(file.getName()));
			// copyStreams closes both the file stream and out, so nothing can be written after it.
			// An empty file gets Connection: close because its length is 0.
			IO.copyStreams(new FileInputStream(file), out);

		} else if (file.isDirectory()) {

			startResponse(out, 200, -1, CONTENT_TYPE_HTML);

			write(out, "<html><head><title>Index:", escapeHtml(reqPath), "</title></head><body><ol>\n");


			// listFiles returns null on an I/O error; the sort orders entries by path name.
			File[] files = file.listFiles();
			if (files == null) {
				write(out, "<li>No files</li>\n");
			} else {
				Arrays.sort(files);
				for (File f : files) {
					if (!f.isHidden()) {
						writeLI(out, f, null);
					}
				}
			}

			write(out, "</ol></body>");
		} else {
			new Err(404, "Not found").handle(method, query, headers, in, out);
		}
		return 1;
	}

	void writeLI(OutputStream out, File file, String name) throws IOException {
		write(out, "<li><a href=\"");
		write(out, escapeHtml(file.getName()));
		if (file.isDirectory()) {
			// The trailing slash makes the browser resolve a subdirectory's own relative links
			// beneath it.
			write(out, "/");
		}
		write(out, "\">");
		write(out, escapeHtml(name == null ? file.getName() : name));
		write(out, "</a>, ", Utils.prettySize(file.length()));
	}

	/**
	 * Check that the given file resolves to the base folder or a location below it.
	 */
	private static boolean isWithin(File base, File file) throws IOException {
		// Canonical paths remove ".." and symbolic links before the comparison; a null base stands
		// for the working directory.
		String basePath = (base == null ? new File("") : base).getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (filePath.equals(basePath)) {
			return true;
		}
		// The added separator stops a sibling such as /srv/data2 from matching the base /srv/data.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}

	/**
	 * Escape characters with special meaning in HTML text and attributes.
	 */
	static String escapeHtml(String s) {
		// Null comes back as null, so the caller's write skips it.
		if (s == null) {
			return null;
		}
		StringBuilder buf = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': buf.append("&amp;"); break;
			case '<': buf.append("&lt;"); break;
			case '>': buf.append("&gt;"); break;
			case '"': buf.append("&quot;"); break;
			case '\'': buf.append("&#39;"); break;
			default: buf.append(c);
			}
		}
		return buf.toString();
	}
}
