package com.welvavia.feedly.miro;

/**
 * templates: the page side of the bridge. The script defines $B.call(id, method, args) over
 * the app's JavaScript interface, the window manager calls $B.core.wm.*, $post(method, ...)
 * for calls to the page's own window ("self") and $feedly(text) for logging.
 */
public final class templates {

	public static final templates T = new templates();

	/** the name under which bridge.Bridge adds its JavaScript interface */
	public static final String INTERFACE = "_feedly";

	/**
	 * The early return keeps a second injection into the same page from replacing $B, so the
	 * window name set earlier survives. Missing args become [] so js2java always gets a JSON
	 * array. Without the interface B.call returns null, and the wm calls then do nothing.
	 */
	private static final String SCRIPT = "(function(){\n"
			+ "if (window.$B && window.$B.core) { return; }\n"
			+ "var B = window.$B = {};\n"
			+ "B.call = function (id, method, args) {\n"
			+ "  if (!window." + INTERFACE + ") { return null; }\n"
			+ "  return " + INTERFACE + ".js2java(id, method, JSON.stringify(args || []));\n"
			+ "};\n"
			+ "var wm = { name: null };\n"
			+ "wm.setName = function (n) { wm.name = n; };\n"
			+ "wm.getName = function () { return wm.name; };\n"
			+ "wm.open = function (name, url, main, style) { B.call('WM', 'open', [name, url, main || {}, style || {}]); };\n"
			+ "wm.show = function (name) { B.call('WM', 'show', [name || 'self']); };\n"
			+ "wm.hide = function (name, evt) { B.call('WM', 'hide', [name || 'self', evt || null]); };\n"
			+ "wm.close = function (name) { B.call('WM', 'close', [name || 'self']); };\n"
			+ "wm.postMessage = function (target, msg) { B.call('WM', 'postMessage', [target, msg || {}]); };\n"
			+ "wm.sign = function (html, duration) { B.call('WM', 'sign', [html, duration || 2000]); };\n"
			+ "B.core = { wm: wm };\n"
			+ "window.$post = function (method) { return B.call('self', method, Array.prototype.slice.call(arguments, 1)); };\n"
			+ "window.$feedly = function (text) { console.log(String(text)); };\n"
			+ "})();\n";

	/** the script alone, as the bridge injects it into a loaded page */
	public final String script() {
		return SCRIPT;
	}

	/** the script as a tag for a page's head */
	public final String bridge() {
		// Same script text as script(), wrapped for pages that load it themselves.
		return "<script type=\"text/javascript\">\n" + SCRIPT + "</script>\n";
	}
}
