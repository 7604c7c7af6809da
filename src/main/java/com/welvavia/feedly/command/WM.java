package com.welvavia.feedly.command;

import com.welvavia.feedly.Controller;
import com.welvavia.feedly.Main;
import com.welvavia.feedly.Sign;
import com.welvavia.feedly.WebController;
import com.welvavia.feedly.utils.Json;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The window manager. Windows are registered by name in one registry shared by every WM
 * instance (the bridge makes one per window; Java code uses getInstance()). A page opens
 * windows with $B.core.wm.open(name, url, main, style) and then shows, hides, closes and
 * messages them by name ("self" is the calling window, "parent" the window that opened it).
 */
public class WM extends Command {

	private static final WM sInstance = new WM();
	/**
	 * Insertion-ordered: allControllers lists windows in the order their names were first
	 * registered.
	 */
	private static final Map<String, Controller> sControllers = new LinkedHashMap<String, Controller>();
	private static final Map<String, Class<? extends Controller>> sProtocols = new HashMap<String, Class<? extends Controller>>();

	public static WM getInstance() {
		return sInstance;
	}

	/**
	 * Maps "scheme://authority/" to a controller class; "*" as authority matches any.
	 */
	public static synchronized void registerProtocol(URI pattern, Class<? extends Controller> clazz) {
		sProtocols.put(pattern.getScheme() + "://" + pattern.getRawAuthority(), clazz);
	}

	static synchronized Class<? extends Controller> controllerClass(URI uri) {
		// An exact authority wins over the scheme's "*" entry; with neither, a plain
		// WebController.
		Class<? extends Controller> c = sProtocols.get(uri.getScheme() + "://" + uri.getRawAuthority());
		if (c == null) {
			c = sProtocols.get(uri.getScheme() + "://*");
		}
		return c == null ? WebController.class : c;
	}

	/**
	 * A window whose name was cleared (it was finished) or changed leaves the registry here.
	 */
	private static void sweep() {
		for (Iterator<Map.Entry<String, Controller>> it = sControllers.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Controller> e = it.next();
			// A cleared name is null and never equals its key, so a finished window always leaves
			// at the next lookup.
			if (!e.getKey().equals(e.getValue().getGivenName())) {
				it.remove();
			}
		}
	}

	public static synchronized Controller getByName(String name) {
		sweep();
		return name == null ? null : sControllers.get(name);
	}

	public static synchronized void setByName(Controller c) {
		// Registering under a name already taken replaces the earlier window.
		sControllers.put(c.getGivenName(), c);
	}

	/** a copy, so callers may open and close windows while they go through it */
	public static synchronized List<Controller> allControllers() {
		sweep();
		return new ArrayList<Controller>(sControllers.values());
	}

	/**
	 * Only forgets the windows; none of them is finished.
	 */
	public static synchronized void destroy() {
		sControllers.clear();
	}

	public static Controller getMain() {
		return getByName("main");
	}

	Main main() {
		// A command made by the bridge reaches the activity through its window when none was set.
		if (fMain == null && fSelf != null) {
			return fSelf.getMain();
		}
		return fMain;
	}

	Controller resolve(String name) {
		if ("self".equals(name)) {
			return fSelf;
		} else if ("parent".equals(name)) {
			return fSelf == null ? null : fSelf.getParent();
		}
		return getByName(name);
	}

	/**
	 * {name, url, main JSON, style JSON}: creates the window for the url's protocol, builds and
	 * attaches it hidden, and registers it. A window of the same name is closed first.
	 */
	public void open(Object[] args) {
		String name = argAt(args, 0, null);
		String url = argAt(args, 1, null);
		// A missing or JSON-null main or style becomes an empty object.
		JSONObject main = argAt(args, 2, new JSONObject());
		JSONObject style = argAt(args, 3, new JSONObject());
		if (name == null || url == null) {
			fLog.e("open needs a name and a url");
			return;
		}
		// A malformed url makes URI.create throw here, before any old window is closed.
		URI uri = URI.create(url);
		Controller old = getByName(name);
		if (old != null) {
			// The old window is finished before the new one is created, so a failed creation below
			// leaves no window of that name.
			old.finish(null);
		}
		Controller c;
		try {
			c = controllerClass(uri).newInstance();
		} catch (Exception e) {
			fLog.e("cannot create window for ", url, e);
			return;
		}
		c.init(name, main());
		c.setParent(fSelf);
		// A ctrl: url only selects the controller class; such a window gets no URI.
		if (!"ctrl".equals(uri.getScheme())) {
			c.setURI(uri);
		}
		c.setMainJson(main);
		c.setJson(style);
		c.getStyle().updateStyle(style);
		c.buildView();
		c.attachView();
		// Registered only after build and attach return, so a lookup never finds a window before
		// it is built.
		setByName(c);
	}

	public void show(Object[] args) {
		// With no name given, show, hide and close act on the calling window.
		Controller c = resolve(argAt(args, 0, "self"));
		if (c != null) {
			c.show();
		}
	}

	public void hide(Object[] args) {
		Controller c = resolve(argAt(args, 0, "self"));
		if (c != null) {
			c.hide(argAt(args, 1, null));
		}
	}

	public void close(Object[] args) {
		Controller c = resolve(argAt(args, 0, "self"));
		if (c != null) {
			c.finish(null);
		}
	}

	/**
	 * {target, message}: the message, with the sender's name as "__sender", goes to the target's
	 * sink when it has one, else to its page as an event.
	 */
	public void postMessage(Object[] args) {
		// Unlike show, hide and close, postMessage goes to the parent by default.
		Controller target = resolve(argAt(args, 0, "parent"));
		JSONObject msg = argAt(args, 1, new JSONObject());
		if (target == null) {
			fLog.w("postMessage: no window ", args[0]);
			return;
		}
		if (fSelf != null) {
			// Written into the given message object; a "__sender" set by the page is overwritten.
			Json.put(msg, "__sender", fSelf.getGivenName());
		}
		if (target instanceof ISink) {
			((ISink) target).onSinkMessage(msg);
		} else {
			target.onevent(msg);
		}
	}

	/** {html, duration in ms} */
	public void sign(Object[] args) {
		String html = argAt(args, 0, null);
		if (html != null) {
			Sign sign = new Sign(main(), html);
			JSONObject json = new JSONObject();
			// A missing duration gives DEFAULT_DURATION, 2000 ms; argAt truncates a fractional
			// one.
			Json.put(json, "duration", argAt(args, 1, Sign.DEFAULT_DURATION));
			sign.setJson(json);
			sign.show();
		}
	}
}
