package com.welvavia.feedly.streets;

import com.welvavia.feedly.model.VideoMeta;

/**
 * Helps with identifying the direct stream of a video.
 */
public interface IVideoStreamResolver {
	boolean canFindVideoMeta();

	/**
	 * Starts an asynchronous lookup; the extra arguments become the reply context readable through
	 * Reply.get(index).
	 */
	void askVideoMeta(String urlstr, Task<VideoMeta> fTask, Object... in);

	VideoMeta getVideoMeta(String url);
	
	String getName();
}
