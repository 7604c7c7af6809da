/*
 * Exposes the app's shared storage to JavaScript. askLoad and askLoadMultiple read values and
 * answer asynchronously through the root controller's onappevent, with type "ssLoad" or
 * "ssLoadMultiple". store and remove change storage and send no reply. The single-key methods take
 * a JSON object with "key" (and "value"), while askLoadMultiple takes the keys themselves as its
 * parameters.
 */
package com.welvavia.feedly.command;

import com.welvavia.feedly.utils.Json;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

public class SharedStorage extends Command {
		
	public void askLoad(Object[] aParameters) {
		// The first parameter must be a JSONObject. A null object, or one without "key", returns
		// without replying.
		JSONObject json = (JSONObject) aParameters[0];
		if (json == null) {
			return;
		}
		
		String key = Json.get(json, "key");
		
		if (key != null) {
			
			String value = fMain.getSharedStorage().load(key, String.class);
			
			JSONObject reply = Json.parse("{\"type\": \"ssLoad\"}");
			Json.put(reply, "key", key);
			Json.put(reply, "value", value);
			
			fMain.getRootController().onappevent(reply);
		}
	}
	
	public void askLoadMultiple(Object[] aParameters) {
		Map<String, String> valueMap;
		
		// With no keys, storage is not queried and the reply carries an empty "values" object.
		if (aParameters.length > 0) {
			String[] keys = new String[aParameters.length];
			// The loop counts down but writes each key to its own index, so keys keeps the
			// parameter order.
			for (int x = aParameters.length - 1; x >= 0; x--) {
				keys[x]  = (String) aParameters[x];
			}
			
			valueMap = fMain.getSharedStorage().loadMultiple(String.class, keys);
		} else {
			valueMap = Collections.emptyMap();
		}
		
		JSONObject root = Json.parse("{\"type\": \"ssLoadMultiple\"}");
		
		JSONObject values = new JSONObject();
		
		// For keys "a" and "b" the reply becomes {"type":"ssLoadMultiple","values":{"a":…,"b":…}}.
		// A key absent from valueMap gets null from get.
		for (int x = aParameters.length - 1; x >= 0; x--) {
			String key = (String) aParameters[x];
			Json.put(values, key, valueMap.get(key));			
		}
		
		Json.put(root, "values", values);
		
		fMain.getRootController().onappevent(root); 		
	}
		
	public void store(Object[] aParameters) {
		JSONObject json = (JSONObject) aParameters[0];
		if (json == null) {
			return;
		}
		
		String key = Json.get(json, "key");
		String val = Json.get(json, "value");
		
		if (key != null) {
			// A missing "value" is passed to store as null.
			fMain.getSharedStorage().store(key, val);
		}
	}
	
	public void remove(Object[] aParameters) {
		JSONObject json = (JSONObject) aParameters[0];
		if (json == null) {
			return;
		}
		
		String key = Json.get(json, "key");
		if (key != null) {
			fMain.getSharedStorage().delete(key);
		}
	}

}
