/*
 * Bridges audio commands from the WebView to the AudioService that Streets holds. queue sets the
 * stream location, entry id, source, text and title, then starts playback, while play, stop,
 * pause, forward and back pass single transport calls through. askUpdateAudioStream builds a JSON
 * event of type "audio" and sends it over the bridge's onevent. Every method fetches the service
 * through audio(), which logs a warning and returns null while the service is unbound. Each caller
 * then skips the service call.
 */
package com.welvavia.feedly.command;

import android.net.Uri;

import com.welvavia.feedly.AudioService;
import com.welvavia.feedly.streets.Streets;
import com.welvavia.feedly.utils.Json;

import org.json.JSONObject;

public class Audio extends Command {

	/**
	 * Sends the current state of the AudioStream to the WebView.
	 */
	public void askUpdateAudioStream(Object[] aParameters) {
		String id = argAt(aParameters, 0, null);
		String refID = argAt(aParameters, 1, null);
		
		AudioService audio = audio();
		
		// send status over
		JSONObject json = new JSONObject();
		Json.put(json, "type", "audio");
		Json.put(json, "refid", refID);
		// A missing id is sent as an empty string rather than null.
		Json.put(json, "entryId", (id == null ? "" : id));
		
		// With no bound service the event is still sent, carrying only type, refid and entryId
		// without any playback state.
		if (audio != null)
			audio.toJSON(json);
		
		// bridge
		getBridge().onevent(json);
	}
	
	public void queue(Object[] aParameters) {
		String url = argAt(aParameters, 0, null);
		String id = argAt(aParameters, 1, null);
		String title = argAt(aParameters, 2, null);
		String source = argAt(aParameters, 3, null);
		String text = argAt(aParameters, 4, null);
		
		// Without a URL there is nothing to play, so it returns before the service is looked up
		// and no warning is logged.
		if (url == null) {
			return;
		}
		
		AudioService audio = audio();
		if (audio == null)
			return;
			
		// All fields are set before startPlaying(), and a null id, title, source or text is passed
		// through unchanged.
		audio.setLocation(Uri.parse(url));
		audio.setEntryId(id);
		audio.setSource(source);
		audio.setText(text);
		audio.setTitle(title);
		
		audio.startPlaying();
	}
	
	public void play(Object[] aParameters) {		
		AudioService audio = audio();
		if (audio != null)
			audio.play();
	}
	
	public void stop(Object[] aParameters) {
		AudioService audio = audio();
		if (audio != null)
			audio.stop();
	}
	
	public void pause(Object[] aParameters) {
		AudioService audio = audio();
		if (audio != null)
			audio.pause();
	}
	
	public void forward(Object[] aParameters) {
		// 30 is passed to argAt as the fallback number of seconds when no first argument is given.
		// back uses the same fallback.
		int seconds = argAt(aParameters, 0, 30);
		
		AudioService audio = audio();
		if (audio != null)
			audio.forward(seconds);
	}
	
	public void back(Object[] aParameters) {
		int seconds = argAt(aParameters, 0, 30);
		
		AudioService audio = audio();
		if (audio != null)
			audio.back(seconds);
	}
	
	/**
	 * The service is bound asynchronously when the app starts, so it can still be null here.
	 */
	private AudioService audio() {
		AudioService audio = Streets.getInstance().getAudioService();
		if (audio == null)
			fLog.w(getCommandName(), ": audio service not bound yet");
		return audio;
	}
}
