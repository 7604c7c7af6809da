package com.google.android.youtube.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the video-player SDK's fragment: an empty view that reports its initialisation
 * (success when YouTubeApiServiceUtil finds the service, failure otherwise) and whose player
 * only remembers the video it was asked to load; it plays nothing.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
	/** The id of the last video loaded, null once released. */
	public String loadedVideoId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		YouTubeInitializationResult result = getActivity() == null ? YouTubeInitializationResult.SERVICE_MISSING
				: YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(getActivity());
		if (result != YouTubeInitializationResult.SUCCESS) {
			listener.onInitializationFailure(this, result);
			return;
		}
		listener.onInitializationSuccess(this, new YouTubePlayer() {
			@Override
			public void loadVideo(String videoId) {
				loadedVideoId = videoId;
			}

			@Override
			public void release() {
				loadedVideoId = null;
			}
		}, false);
	}
}
