package com.google.android.youtube.player;

/**
 * Stand-in for the video-player SDK's initialisation result (the SDK is not served by any
 * registry here).
 */
public enum YouTubeInitializationResult {
	SUCCESS, SERVICE_MISSING
}
