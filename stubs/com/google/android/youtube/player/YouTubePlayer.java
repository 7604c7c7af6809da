package com.google.android.youtube.player;

/**
 * Stand-in for the video-player SDK's player interface.
 */
public interface YouTubePlayer {
	void loadVideo(String videoId);

	void release();

	interface Provider {
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}
}
