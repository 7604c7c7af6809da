package com.welvavia.feedly;

import com.welvavia.feedly.command.WM;
import com.welvavia.nanohttp.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Debug handler: /debug/&lt;window&gt;?js=&lt;code&gt; runs the code in the named window (default
 * "main") and answers with the result as text.
 */
public class Eval extends Handler {

	public Eval(String root) {
		super(root);
	}

	@Override
	public int handle(String[] method, Map<String, String> query, Map<String, String> headers, InputStream in, OutputStream out) throws IOException {
		// The window name is the path after the root: with root "/debug/", "/debug/article" gives
		// "article".
		String name = method[1].substring(getRoot().length());
		final String window = "".equals(name) ? "main" : name;
		final String js = query.get("js");
		if (js == null) {
			startResponse(out, 400, -1, CONTENT_TYPE_PLAIN);
			write(out, "usage: ", getRoot(), "<window>?js=<code>\n");
			return 1;
		}
		// Bridge.eval hops to the UI thread itself and waits there for the page's answer.
		Controller c = WM.getByName(window);
		// An unknown window still gets 200, with a message in place of a result.
		Object result = c == null ? "no window " + window : c.eval(js);
		startResponse(out, 200, -1, CONTENT_TYPE_PLAIN);
		write(out, String.valueOf(result), "\n");
		return 1;
	}
}
