/*
 * Renders an HTML page for a request by turning the path after the root into a registry name,
 * falling back to the missing-page template, and writing the template's output, built from the
 * query and headers, with status 200.
 */
package com.welvavia.feedly.nanohttp;

import com.welvavia.nanohttp.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import welvavia.miro.ITemplate;
import welvavia.miro.TemplateRegistry;

/**
 * Renders /miro/&lt;name&gt; with the template templates.nanohttp.&lt;name&gt;, given the query
 * and the headers; an unknown name renders templates.nanohttp.missing.
 */
public class TemplateHandler extends Handler {

	public TemplateHandler(String root) {
		super(root);
	}

	@Override
	public int handle(String[] method, Map<String, String> query, Map<String, String> headers, InputStream in, OutputStream out) throws IOException {
		// With root "/miro/", "/miro/about" leaves "about", so the lookup is
		// "templates.nanohttp.about".
		String name = method[1].substring(getRoot().length());
		ITemplate template = TemplateRegistry.INSTANCE.lookup("templates.nanohttp." + name);
		if (template == null) {
			template = TemplateRegistry.INSTANCE.lookup("templates.nanohttp.missing");
		}
		// The fallback template must be registered, since a null template here throws.
		String html = template.process(query, headers);
		// The status is 200 even when the missing-page template was used.
		startResponse(out, 200, -1, CONTENT_TYPE_HTML);
		write(out, html);
		return 1;
	}
}
