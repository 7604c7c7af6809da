package com.welvavia.feedly;

import android.os.Looper;

import com.welvavia.feedly.command.WM;
import com.welvavia.nanohttp.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Debug handler: /debug/&lt;window&gt;?js=&lt;code&gt; runs the code in the named window (default
 * "main") on the UI thread and answers with the result as text.
 */
public class Eval extends Handler {

	public Eval(String root) {
		super(root);
	}

	@Override
	public int handle(String[] method, Map<String, String> query, Map<String, String> headers, InputStream in, OutputStream out) throws IOException {
		String name = method[1].substring(getRoot().length());
		final String window = "".equals(name) ? "main" : name;
		final String js = query.get("js");
		if (js == null) {
			startResponse(out, 400, -1, CONTENT_TYPE_PLAIN);
			write(out, "usage: ", getRoot(), "<window>?js=<code>\n");
			return 1;
		}
		FutureTask<Object> task = new FutureTask<Object>(new Callable<Object>() {
			@Override
			public Object call() {
				Controller c = WM.getByName(window);
				return c == null ? "no window " + window : c.eval(js);
			}
		});
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
		} else {
			new android.os.Handler(Looper.getMainLooper()).post(task);
		}
		Object result;
		try {
			result = task.get(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			startResponse(out, 500, -1, CONTENT_TYPE_PLAIN);
			write(out, String.valueOf(e), "\n");
			return 1;
		}
		startResponse(out, 200, -1, CONTENT_TYPE_PLAIN);
		write(out, String.valueOf(result), "\n");
		return 1;
	}
}
