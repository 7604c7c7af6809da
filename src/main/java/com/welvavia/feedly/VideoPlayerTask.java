/*
 * Handles the reply to a video metadata lookup and routes the result to the matching player. With
 * a zero status, a YouTube source goes to the YouTube path. Other streams go to the background
 * audio service when marked audio-only, or otherwise to a new VideoView shown by VideoPlayers. A
 * missing stream or a non-zero status shows an error. In every case, the lock on the requested URL
 * is released three seconds later.
 */
package com.welvavia.feedly;

import android.net.Uri;
import android.os.Handler;
import android.widget.MediaController;
import android.widget.VideoView;

import com.welvavia.feedly.model.VideoMeta;
import com.welvavia.feedly.streets.Reply;
import com.welvavia.feedly.streets.Streets;
import com.welvavia.feedly.streets.Task;
import com.welvavia.feedly.utils.Locker;
import com.welvavia.feedly.utils.Logger;

import java.util.Map;

class VideoPlayerTask extends Task<VideoMeta> {

    final Locker locker = Locker.sInstance;
    final Logger fLog = Logger.getLogger(getClass().getSimpleName());
    final String fVideoURL;
    final Map<String, String> fDocumentInfo;
    final VideoPlayers fPlayer;

    VideoPlayerTask(String videoURL, Map<String, String> documentInfo,
            VideoPlayers player) {
        fVideoURL = videoURL;
        fDocumentInfo = documentInfo;
        fPlayer = player;
    }

    @Override
    public void finished(Reply<VideoMeta> reply) {
        // The data is only used when the status is 0, so a failed reply with null data never
        // reaches any getter.
        final VideoMeta videoMeta = reply.getData();
        if (reply.getStatus() == 0) {
            String streamURL = videoMeta.getVideoURL();
            boolean hasStream = streamURL != null;
            fLog.i("Setting stream URL: " + videoMeta.getVideoURL());
            // YouTube is checked before hasStream, so YouTube items are handled even when they
            // carry no stream URL.
            if ("youtube".equals(videoMeta.getSource())) {
                fPlayer.handleYoutubeStream(videoMeta, true);
            } else if (hasStream) {
                Uri uri = Uri.parse(videoMeta.getVideoURL());
                AudioService audioService = Streets.getInstance().getAudioService();
                // Audio-only streams fall through to the VideoView branch when no audio service
                // exists. Title and source come from the document info and are null if those keys
                // are absent.
                if (videoMeta.isAudioOnly() && audioService != null) {
                    fLog.i("Playing an audio only stream from: " + videoMeta.getVideoURL());
                    audioService.setLocation(uri);
                    audioService.setTitle(fDocumentInfo.get("title"));
                    String source = fDocumentInfo.get("originTitle");
                    audioService.setSource(source);
                    audioService.startPlaying();
                } else {
                    VideoView videoView = new VideoView(fPlayer.getContext());
                    videoView.setVideoURI(uri);
                    MediaController mcontroller = new MediaController(fPlayer.getContext());
                    videoView.setMediaController(mcontroller);
                    // A null callback means nothing is notified when this video finishes.
                    fPlayer.playVideo(videoView, null);
                }
            } else {
                Sign.showError("Cannot play video - no stream.");
            }
        } else {
            Sign.showError("Cannot play the video " + fVideoURL);
        }
        // release the URL lock a little later to ignore repeated taps
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                locker.unlock(fVideoURL);
            }
        }, 3000);
    }

}
