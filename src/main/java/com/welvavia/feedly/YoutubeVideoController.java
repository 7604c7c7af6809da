/*
 * Plays one YouTube video in a controller window. init supplies the video metadata and a callback
 * and must come before buildView. buildView inflates the layout and either initializes the player
 * fragment or, if a player already exists, plays again with it. A successful initialization stores
 * the player and starts playback. An initialization failure, or a build error before any player
 * exists, reports onFailure, and finish releases the player and reports onFinished.
 */
package com.welvavia.feedly;

import com.welvavia.feedly.model.VideoMeta;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import org.json.JSONObject;

public class YoutubeVideoController extends Controller implements YouTubePlayer.OnInitializedListener {

    private static final String DEVELOPER_KEY = "YOUR_YOUTUBE_API_KEY";
    private YouTubePlayerSupportFragment fPlayerFragment;
    private VideoMeta fMeta;
    private FinishCallback fCallback;
    private YouTubePlayer fPlayer;

    public interface FinishCallback {
        public void onFinished();

        void onFailure();
    }
    
    /**
     * The controller claims the back key.
     */
    @Override
    protected boolean handlesBack() {
        return true;
    }
    public YoutubeVideoController() {
        fLog.i("video init");
    }

    public void init(VideoMeta meta, FinishCallback cb) {
        this.fMeta = meta;
        this.fCallback = cb;
    }


    @Override
    public void buildView() {
        try {
            super.buildView();

            fLog.i("video build view");
            
            setContentView(R.layout.youtube);
            
            fPlayerFragment = (YouTubePlayerSupportFragment) fMain.getSupportFragmentManager().findFragmentById(
                    R.id.youtubeView);
            // The player is kept after initialization, so only the first build initializes the
            // fragment.
            if (fPlayer == null)
                fPlayerFragment.initialize(DEVELOPER_KEY, this);
            else {
                play();
            }
        } catch (Throwable t) {
            // If the build fails before any player exists, the caller's failure callback takes
            // over; otherwise playback is still attempted.
            if (fPlayer == null)
                fCallback.onFailure();
            else
                play();
        }
    }

    private void play() {
        try {
            fLog.i("playing ", fMeta.getVideoId());
            // Load errors become an on-screen warning instead of propagating into buildView or the
            // initialization callback.
            fPlayer.loadVideo(fMeta.getVideoId());

        } catch (Throwable t) {
            Sign.showWarning("Failed to load player");
        }
    }

    /**
     * The argument is ignored and null is passed up. The player is released before the callback
     * runs, so the callback never sees a live player.
     */
    @Override
    public void finish(JSONObject arg) {
        fLog.i("video finishing");
        if (fPlayer != null) {
            fPlayer.release();
            fPlayer = null;
        }
        if (fCallback != null) {
            fCallback.onFinished();
        }
        super.finish(null);
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        fCallback.onFailure();
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        fPlayer = player;
        play();
    }
}
