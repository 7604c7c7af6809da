/*
 * Shows a single VideoView full-screen inside this controller's layout, and tears it down again
 * when playback ends, fails or is cancelled. The caller passes in the view and an optional
 * callback through init, then calls buildView. buildView attaches the view, wires its listeners
 * and starts loading behind a cancelable progress dialog. When the player is prepared, the dialog
 * is dismissed and playback starts. Completion, an error or cancelling the dialog all lead to
 * finish, which stops playback, detaches the view, notifies the callback and then runs the base
 * finish.
 */
package com.welvavia.feedly;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import org.json.JSONObject;

public class VideoController extends Controller implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    public interface FinishCallback {
        void onFinished();
    }

    private VideoView fView;
    private ProgressDialog fProgressDialog;
    private FinishCallback fCallback;

    public VideoController() {
        fLog.i("video init");
    }

    /**
     * Must run before buildView, because buildView adds this view to the layout and registers
     * listeners on it. The callback may be null.
     */
    public void init(VideoView view, FinishCallback callback) {
        fView = view;
        fCallback = callback;
    }

    @Override
    public void buildView() {
        super.buildView();

        fLog.i("video build view");
        setContentView(R.layout.video);

        FrameLayout main = (FrameLayout) getView().findViewById(R.id.videoMain);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        main.addView(fView, params);

        fView.setOnCompletionListener(this);
        fView.setOnErrorListener(this);
        MediaController mediaController = new MediaController(getMain());
        fView.setMediaController(mediaController);

        // swallow touches so they do not reach views underneath
        getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // The dialog is dismissed here rather than in buildView, so it stays up until the stream
        // is ready to play.
        fView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                fProgressDialog.dismiss();
                mp.start();
            }
        });

        fView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Finishing is deferred by 100 ms through the handler instead of running directly
                // inside the media player callback.
                fHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish(null);
                    }
                }, 100);
            }
        });
        fView.start();

        fProgressDialog = ProgressDialog.show(getMain(), "", "Loading...", true, true,
                new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish(null);
            }
        });
    }

    @Override
    public void finish(JSONObject values) {
        fLog.i("video finishing");

        // Every exit path, including cancel and error, comes through here. The dialog may already
        // be gone and playback may already have stopped, so each is checked before acting.
        if (fProgressDialog.isShowing()) {
            fProgressDialog.dismiss();
        }

        if (fView.isPlaying()) {
            fView.stopPlayback();
        }

        FrameLayout main = (FrameLayout) getView().findViewById(R.id.videoMain);
        main.removeView(fView);
        if (fCallback != null) {
            fCallback.onFinished();
        }

        super.finish(null);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fLog.i("video error " + what);
        Sign.showError("Unable to play video.");
        finish(null);
        // Returning true tells MediaPlayer the error was handled, so it does not also call the
        // completion listener.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        fLog.i("video done");
    }

    @Override
    public void onPause() {
        // Pausing is skipped when the view is not playing.
        if (fView.isPlaying()) {
            fView.pause();
        }
    }

    @Override
    protected boolean handlesBack() {
        return true;
    }

}
