package com.welvavia.feedly.command;

import org.json.JSONObject;

/**
 * Interface for classes that want to be notified of events
 * that are sent towards a particular controller.
 */
public interface ISink {
	/**
	 * Receives the JSON payload sent towards the controller this sink is attached to.
	 */
	void onSinkMessage(JSONObject aPayload);
}
