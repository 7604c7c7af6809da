/*
 * Resolves a video id to metadata asynchronously and hands the result to a JavaScript callback. A
 * resolver is found through Streets and asked for meta. On success the meta is serialized, an
 * "innerHTML" field is added if a template is registered for that resolver, the refID is attached,
 * and the bridge runs callbackRef with the JSON. Nothing reaches JavaScript when callbackRef is
 * null, no resolver matches, or the reply status is nonzero.
 */
package com.welvavia.feedly.command;

import com.welvavia.feedly.model.VideoMeta;
import com.welvavia.feedly.streets.IVideoStreamResolver;
import com.welvavia.feedly.streets.Reply;
import com.welvavia.feedly.streets.Streets;
import com.welvavia.feedly.streets.Task;
import com.welvavia.feedly.utils.Json;

import welvavia.miro.ITemplate;
import welvavia.miro.TemplateRegistry;

import org.json.JSONObject;

public class Services extends Command {

	public void askResolveVideoId(Object[] aParameters) {
		final String videoId = argAt(aParameters, 0, null);
		final String callbackRef = argAt(aParameters, 1, null);
		final String refID = argAt(aParameters, 2, null);
			
		if (callbackRef == null) {
			return;
		}
		
		Streets streets = Streets.getInstance();
		final IVideoStreamResolver resolver = streets.findVideoStreamResolver(videoId);
		if (resolver == null) {
			return;
		}
		
		VideoMeta meta = resolver.getVideoMeta(videoId);
		
		// The id sent to askVideoMeta comes from the resolver's own VideoMeta, not from the raw
		// argument.
		resolver.askVideoMeta(meta.getVideoId(), new Task<VideoMeta>() {
		
			@Override
			public void finished(Reply<VideoMeta> aReply) {
				// Only status 0 produces a callback. Any other status just logs the id.
				if (aReply.getStatus() == 0) {
					// given to JS
					JSONObject json = new JSONObject();
					
					VideoMeta meta = aReply.getData();
					meta.toJSON(json);
					
					// The template key is built from the resolver name, so a resolver named
					// "clips" looks up "templates.video.clips". Without a template the JSON goes
					// out with no innerHTML.
					ITemplate resolved = TemplateRegistry.INSTANCE.lookup("templates.video." +resolver.getName());
					if (resolved != null) {
						Json.put(json, "innerHTML", resolved.process(meta));
					}
					
					Json.put(json, "refID", refID);
					
					getBridge().exec(callbackRef, json);
				} else {
					fLog.w("cannot resolve video-id=",videoId);
				}
			}
			
		});
	}
}
