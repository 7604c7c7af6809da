package welvavia.common.util;

import com.welvavia.nanohtml.HTMLUtils;

/**
 * Writes text as a JavaScript string literal; the work is done by {@link HTMLUtils#toSource(String)}.
 */
public enum JavaScriptSource {
	/**
	 * A single-constant enum serves as the one shared instance.
	 */
	INSTANCE;

	/**
	 * @param aText text to quote
	 * @return a double quoted JavaScript string literal of aText
	 */
	public String toSource(String aText) {
		return HTMLUtils.toSource(aText);
	}
}
