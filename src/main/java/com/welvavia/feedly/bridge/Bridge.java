package com.welvavia.feedly.bridge;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.welvavia.feedly.miro.templates;
import com.welvavia.feedly.utils.Json;
import com.welvavia.feedly.utils.Logger;

import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Both directions between a WebView page and the app. JS to Java: the page script (miro.templates)
 * calls the JavaScript interface named templates.INTERFACE, which hands (id, method, JSON args)
 * to js2java. Java to JS: functions of the page are called through the WebView (ONEVENT,
 * ONAPPEVENT, MAIN). Setup bits: 2 injects the page script, 1 calls MAIN(main JSON + settings).
 */
public abstract class Bridge implements IBridge {

	protected final Logger fLog;
	protected final Handler fHandler = new Handler(Looper.getMainLooper());
	protected final WebView fWebView;
	private int fBits;

	public Bridge(WebView browser, String name) {
		fWebView = browser;
		fLog = Logger.getLogger("bridge." + name);
		// The interface appears from the next page load on, so it is added as soon as the bridge
		// exists.
		browser.addJavascriptInterface(new Entry(), templates.INTERFACE);
	}

	/** what the page calls */
	public class Entry {
		/**
		 * JavaScript interface calls arrive on a WebView background thread, not the UI thread.
		 */
		@JavascriptInterface
		public String js2java(String id, String method, String args) {
			fLog.i("js2java ", id, ".", method, " ", args);
			Object r = Bridge.this.js2java(id, method, args);
			// Results reach the page as text: 5 becomes "5", a JSONObject its JSON.
			return r == null ? null : String.valueOf(r);
		}
	}

	abstract JSONObject getMainJSON();

	void userSettings(JSONObject data) {
	}

	abstract Object js2java(String id, String method, String jsonArgs);

	public void setBits(int bits) {
		// Bits add up: setBits(1) then setBits(2) leaves 3, and setupBridge then does both steps.
		fBits |= bits;
	}

	public void unsetBits(int bits) {
		fBits &= ~bits;
	}

	public void clearBits() {
		fBits = 0;
	}

	static String toJS(Object arg) {
		if (arg == null) {
			return "null";
		} else if (arg instanceof String) {
			// Quoted and escaped so the text reaches the script as one string literal: a"b becomes
			// "a\"b".
			return JSONObject.quote((String) arg);
		} else if (arg instanceof JSONObject || arg instanceof JSONArray || arg instanceof Number
				|| arg instanceof Boolean) {
			return arg.toString();
		}
		// Any other object goes as its toString, quoted like a string.
		return JSONObject.quote(arg.toString());
	}

	void run(final String js) {
		fLog.i("java2js ", js);
		Runnable r = new Runnable() {
			public void run() {
				// evaluateJavascript exists from KitKat on; before that the script runs as a
				// javascript: URL.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					fWebView.evaluateJavascript(js, null);
				} else {
					fWebView.loadUrl("javascript:" + js);
				}
			}
		};
		// On the UI thread the script runs at once, keeping order with the caller; other threads
		// post it, since the WebView is used only on the UI thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			fHandler.post(r);
		}
	}

	@Override
	public void exec(String js) {
		run(js);
	}

	/** calls the page function fn with arg (a JSON value or a string) */
	@Override
	public void exec(String fn, Object arg) {
		// The typeof guard makes a call to a function the page has not defined do nothing.
		run("if (typeof " + fn + " === 'function') " + fn + "(" + toJS(arg) + ")");
	}

	/**
	 * The result of the script as a string. The WebView answers asynchronously on the UI thread,
	 * so only a call from another thread can wait for it (2 s at most); on the UI thread the
	 * script runs and null is returned.
	 */
	@Override
	public Object eval(final String js) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			run(js);
			return null;
		}
		final String[] result = new String[1];
		final CountDownLatch done = new CountDownLatch(1);
		fHandler.post(new Runnable() {
			public void run() {
				fWebView.evaluateJavascript(js, new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String value) {
						result[0] = value;
						done.countDown();
					}
				});
			}
		});
		try {
			// After 2 s, or on interrupt, the result stays null; the interrupt flag is set again
			// for the caller.
			done.await(2, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return result[0];
	}

	@Override
	public void onevent(JSONObject evt) {
		exec("ONEVENT", evt);
	}

	@Override
	public void onappevent(JSONObject evt) {
		exec("ONAPPEVENT", evt);
	}

	@Override
	public void setupBridge() {
		// Bit 2 is handled before bit 1, so the page script is in before MAIN is called.
		if ((fBits & 2) != 0) {
			run(templates.T.script());
		}
		if ((fBits & 1) != 0) {
			JSONObject main = new JSONObject();
			JSONObject given = getMainJSON();
			if (given != null) {
				// Keys are copied into a new object, so the given JSON is not changed; a
				// "settings" key in it is replaced.
				for (Iterator<String> it = given.keys(); it.hasNext();) {
					String k = it.next();
					Json.put(main, k, given.opt(k));
				}
			}
			JSONObject settings = new JSONObject();
			userSettings(settings);
			Json.put(main, "settings", settings);
			exec("MAIN", main);
		}
	}
}
