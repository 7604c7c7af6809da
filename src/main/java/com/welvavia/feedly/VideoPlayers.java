/*
 * Holds one lazily created controller for each kind of player (plain VideoView, embedded YouTube,
 * and HTML5 from a WebView) and reuses it for every later video of that kind. Each play method
 * follows the same order: create and name the controller on first use, load the new content with
 * init, build its view, show it, and push it onto Main. handleYoutubeStream chooses between the
 * embedded player, the YouTube app and a web URL. playHTML5Video and finishHTML5Video share a
 * flag, so an HTML5 video is only finished while one is playing.
 */
package com.welvavia.feedly;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import com.welvavia.feedly.model.VideoMeta;
import com.welvavia.feedly.style.VisibilityAnimationType;
import com.welvavia.feedly.utils.Logger;
import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;

import java.util.List;

class VideoPlayers {

    private HTML5VideoController fHTML5VideoController = null;
    private YoutubeVideoController fYoutubeVideoController = null;
    private VideoController fVideoController;

    final Logger fLog = Logger.getLogger(getClass().getSimpleName());

    Main fMain;

    VideoPlayers(Main main) {
        fMain = main;
    }

    Activity getContext() {
        return fMain;
    }

    /**
     * Tries three routes in order. First the embedded player, when allowed and the YouTube API
     * service reports SUCCESS. Then a vnd.youtube intent, if some activity resolves it. Then a web
     * watch URL. For example, with the API unavailable and nothing resolving the intent, the query
     * returns an empty list and intent becomes null. The web URL is then used, provided the meta
     * has a video URL.
     */
    void handleYoutubeStream(final VideoMeta videoMeta,
            boolean useYoutubePlayerAPI) {
        String id = videoMeta.getVideoId();
        Intent intent = null;
        if (id != null) {
            if (useYoutubePlayerAPI
                    && YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(fMain)
                    == YouTubeInitializationResult.SUCCESS) {
                // On failure, the method calls itself with useYoutubePlayerAPI false. That call
                // skips the embedded player, so the recursion ends after one step.
                playYoutubeVideo(videoMeta, new YoutubeVideoController.FinishCallback() {
                    @Override
                    public void onFinished() {
                    }
                    @Override
                    public void onFailure() {
                        // fall back to the YouTube app or the browser
                        handleYoutubeStream(videoMeta, false);
                    }
                });
                return;
            } else {
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("vnd.youtube://" + videoMeta.getVideoId()));
                List<ResolveInfo> intents = fMain.getApplicationContext().getPackageManager()
                        .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (intents.isEmpty()) {
                    intent = null;
                }
            }
        }
        if (intent == null && videoMeta.getVideoURL() != null) {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://www.youtube.com/watch?v=" + videoMeta.getVideoId()));
        }
        // If no route applies, such as a null id together with a null video URL, the user sees an
        // error instead.
        if (intent != null) {
            fLog.i("Starting video activity - " + intent);
            fMain.startActivity(intent);
        } else {
            Sign.showError("Cannot play video - intent.");
        }
    }

    void playVideo(VideoView video, VideoController.FinishCallback callback) {
        if (fVideoController == null) {
            fVideoController = new VideoController();
            fVideoController.init("video", fMain);
            fVideoController.getStyle().setEffect(VisibilityAnimationType.FADE);
        }
        // The given name is set again whenever it is null, not only when the controller is
        // created.
        if (fVideoController.getGivenName() == null) {
            fVideoController.setGivenName("video");
        }
        // init with the new view must come before buildView, which attaches that view and
        // registers its listeners.
        fVideoController.init(video, callback);
        fVideoController.buildView();
        fVideoController.show();
        fMain.safePush(fVideoController);
    }

    void playYoutubeVideo(VideoMeta videoMeta, YoutubeVideoController.FinishCallback callback) {
        if (fYoutubeVideoController == null) {
            fYoutubeVideoController = new YoutubeVideoController();
            fYoutubeVideoController.init("youtube", fMain);
            fYoutubeVideoController.getStyle().setEffect(VisibilityAnimationType.FADE);
        }
        if (fYoutubeVideoController.getGivenName() == null) {
            fYoutubeVideoController.setGivenName("youtube");
        }
        fYoutubeVideoController.init(videoMeta, callback);
        fYoutubeVideoController.buildView();
        fYoutubeVideoController.show();
        fMain.safePush(fYoutubeVideoController);
    }

    void playHTML5Video(WebView webView, View video, HTML5VideoController.FinishCallback callback) {
        if (fHTML5VideoController == null) {
            fHTML5VideoController = new HTML5VideoController();
            fHTML5VideoController.init("videoHtml5", fMain);
            fHTML5VideoController.getStyle().setEffect(VisibilityAnimationType.FADE);
        }
        if (fHTML5VideoController.getGivenName() == null) {
            fHTML5VideoController.setGivenName("videoHtml5");
        }
        fHTML5VideoController.init(webView, video, callback);
        fHTML5VideoController.buildView();
        // Set here and cleared in finishHTML5Video, so repeated finish calls finish the controller
        // at most once per play.
        fPlayingHtml5Video = true;
        fHTML5VideoController.show();
        fMain.safePush(fHTML5VideoController);
    }

    void finishHTML5Video() {
        if (fPlayingHtml5Video) {
            fHTML5VideoController.finish(null);
            fPlayingHtml5Video = false;
        }
    }

    /**
     * Stays false until the first HTML5 play. This also keeps finishHTML5Video away from
     * fHTML5VideoController, which is null until then.
     */
    private boolean fPlayingHtml5Video = false;
}
