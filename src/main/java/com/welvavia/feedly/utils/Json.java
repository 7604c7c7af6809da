package com.welvavia.feedly.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers over org.json that throw no checked exceptions.
 */
public class Json {

	private static final String[] EMPTY = new String[0];

	/**
	 * Parses a JSON object; the org.json reader is lenient: unquoted keys and single quotes pass.
	 * Returns null for text that is no object.
	 */
	public static JSONObject parse(String text) {
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			return null;
		}
	}

	public static void put(JSONObject json, String key, Object value) {
		try {
			// A null value removes the key from json.
			json.put(key, value);
		} catch (JSONException ignore) {
			// Not a valid JSON value (NaN, infinity): left out.
		}
	}

	/** The value under key as a String, or null when json or the key is missing. */
	public static String get(JSONObject json, String key) {
		Object value = json == null ? null : json.opt(key);
		// Unlike jsonGet, an explicit JSON null comes back as the text "null".
		return value == null ? null : String.valueOf(value);
	}

	/**
	 * Walks String keys through objects and Integer indexes through arrays.
	 * Returns the leaf, or null when a step is missing.
	 */
	public static Object jsonGet(Object root, Object... path) {
		Object cur = root;
		for (Object step : path) {
			// A step that does not fit the current value ends the walk with null: a String step on
			// an array, or a Number on an object. For example, jsonGet(o, "items", 0, "id").
			if (cur instanceof JSONObject && step instanceof String) {
				cur = ((JSONObject) cur).opt((String) step);
			} else if (cur instanceof JSONArray && step instanceof Number) {
				// An index out of range gives null, and the next step then returns null.
				cur = ((JSONArray) cur).opt(((Number) step).intValue());
			} else {
				return null;
			}
		}
		// An explicit JSON null reads like a missing step. An empty path returns root.
		return cur == JSONObject.NULL ? null : cur;
	}

	/** Copies the entries of src into dst; an existing key of dst is replaced only if overwrite. */
	public static JSONObject merge(JSONObject dst, JSONObject src, boolean overwrite) {
		// If either side is null, dst is returned unchanged.
		if (dst == null || src == null) return dst;
		for (Iterator<String> it = src.keys(); it.hasNext();) {
			String key = it.next();
			if (overwrite || !dst.has(key)) {
				// Going through put, values such as NaN are skipped silently.
				put(dst, key, src.opt(key));
			}
		}
		return dst;
	}

	/** Puts every entry of the map into dst. */
	public static JSONObject push(JSONObject dst, Map<String, ?> values) {
		// A null map value removes that key from dst.
		for (Map.Entry<String, ?> e : values.entrySet()) {
			put(dst, e.getKey(), e.getValue());
		}
		return dst;
	}

	/** The elements of the array as Strings; an empty array, never null. */
	public static String[] toJavaArray(JSONArray array) {
		if (array == null) return EMPTY;
		String[] result = new String[array.length()];
		for (int i = 0; i < result.length; i++) {
			result[i] = array.optString(i);
		}
		return result;
	}

	/** The array under key as Strings; an empty array, never null. */
	public static String[] toJavaArray(JSONObject json, String key) {
		return toJavaArray(json == null ? null : json.optJSONArray(key));
	}

	/** The entries as a URL-encoded query: a=1&amp;b=x%20y. */
	public static String toQuery(JSONObject json) {
		StringBuilder b = new StringBuilder();
		try {
			for (Iterator<String> it = json.keys(); it.hasNext();) {
				String key = it.next();
				if (b.length() > 0) b.append('&');
				// Keys come in the JSONObject's iteration order. URLEncoder writes a space as '+',
				// so "x y" becomes x+y, and a JSON null becomes "null".
				b.append(URLEncoder.encode(key, "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(json.opt(key)), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return b.toString();
	}

	/** Indented, multi-line JSON text. */
	public static String toSource(JSONObject json) {
		// A null object gives the text "null".
		if (json == null) return "null";
		try {
			return json.toString(2);
		} catch (JSONException e) {
			return json.toString();
		}
	}
}
