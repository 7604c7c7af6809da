/*
 * Plays one audio stream at a time through a MediaPlayer held in mMediaPlayer, which is null
 * whenever no player exists. A start intent or a bound client sets the stream fields, then
 * initMediaPlayer0 builds a player, begin sets the data source, requests audio focus and prepares
 * asynchronously, and onPrepared takes the locks and starts playback. Completion, errors, stop,
 * focus loss and onDestroy each release the player and the Wi-Fi lock. Clients reach the instance
 * through LocalBinder, and toJSON reports the current state.
 */
package com.welvavia.feedly;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import com.welvavia.feedly.utils.Json;
import com.welvavia.feedly.utils.Logger;

import java.io.IOException;

import org.json.JSONObject;

public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener,
		  MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener,
		AudioManager.OnAudioFocusChangeListener {
	
	/**
	 * Only an intent with this action starts playback; other intents with a stream URL just store
	 * the location and metadata.
	 */
	private static final String ACTION_PLAY = "com.welvavia.feedly.action.PLAY";
	
	Logger fLog = Logger.getLogger("AudioService");
	
	/**
	 * Returned for every bind; getService hands back this instance so clients call its methods
	 * directly.
	 */
	final IBinder mBinder = new LocalBinder();
	MediaPlayer mMediaPlayer = null;

	
	/**
	 * Created lazily in aquireLocks and dropped again in releaseLocks.
	 */
	WifiManager.WifiLock wifiLock;
	
	String fTitle;
	String fText;
	Uri	fURI;
	String	fSource;
	/**
	 * Only read by toJSON.
	 */
	String fEntryId;
	
	public class LocalBinder extends Binder {
		public AudioService getService() {
			return AudioService.this;
		}
	}
	
	/**
	 * Any path that ends playback goes through here or repeats its steps; calling it when no
	 * player exists does nothing.
	 */
	private void releasePlayer() {
		if (mMediaPlayer != null) {
			// reset, unlike stop, is valid while the player is still idle, preparing or in error
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
			releaseLocks();
		}
	}
	
	// All service startups land here
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart can deliver a null intent; nothing changes and the service stays
		// sticky.
		if (intent == null) {
			return START_STICKY;
		}
		Bundle e = intent.getExtras();
		if (e != null) {
			String url = e.getString(Intent.EXTRA_STREAM);
			fTitle = e.getString(Intent.EXTRA_TITLE);
			fText = e.getString(Intent.EXTRA_TEXT);
			// The source falls back to "Audio" when the subject extra is absent.
			fSource = e.getString(Intent.EXTRA_SUBJECT, "Audio");
			if (url != null) {
				fURI = Uri.parse(url);
				fLog.i("onStartCommand: uri=", url);
				if (ACTION_PLAY.equals(intent.getAction())) {
					fLog.i("starting audio playback from ", fURI);
					initMediaPlayer0();
				}
			}
		}
		return START_STICKY;
	}
	
	public void setTitle(String title) {
		fTitle = title;
	}
	
	public void setText(String text) {
		fText = text;
	}
	
	public void setSource(String source) {
		fSource = source;
	}
	
	public void setLocation(Uri loc) {
		fURI = loc;
	}
	
	public void setEntryId(String id) {
		fEntryId = id;
	}

	/**
	 * Restarts from the beginning of fURI with a fresh player.
	 */
	public void startPlaying() {
		releasePlayer();
		initMediaPlayer0();
	}

	public boolean isPlaying() {
		return mMediaPlayer != null && mMediaPlayer.isPlaying();
	}

	public void play() {
		if (mMediaPlayer != null)
			mMediaPlayer.start();
		else if (fURI != null)
			initMediaPlayer0(); // a stopped player is gone: prepare the stream again
	}

	public void pause() {
		if (mMediaPlayer != null) {
			mMediaPlayer.pause();
		}
	}

	public void stop() {
		releasePlayer();
	}

	public void back(int secondsBack) {
		if (mMediaPlayer != null) {
			// Clamped at zero: at 5000 ms, going back 10 seconds gives -5000, so it seeks to 0.
			int ms = mMediaPlayer.getCurrentPosition() - secondsBack * 1000;
			if (ms < 0)
				ms = 0;
			mMediaPlayer.seekTo(ms);
		}
	}

	public void forward(int secondsFF) {
		if (mMediaPlayer != null) {
			int ms = mMediaPlayer.getCurrentPosition() + secondsFF * 1000;
			// A target past the end is ignored rather than clamped: at 110000 ms of 120000,
			// forward 15 gives 125000, so no seek.
			if (ms <= mMediaPlayer.getDuration()) {
				mMediaPlayer.seekTo(ms);
			}
		}
	}

	public int getDuration() {
		// -1 means no player, distinct from a real position of 0.
		return mMediaPlayer != null ? mMediaPlayer.getDuration() : -1;
	}

	public int getPosition() {
		return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : -1;
	}

	public int getPositionPercent() {
		if (mMediaPlayer != null) {
			// Integer percentage: 30000 ms of 120000 ms gives 25; 0 while the duration is unknown.
			int duration = mMediaPlayer.getDuration();
			return duration > 0 ? mMediaPlayer.getCurrentPosition() * 100 / duration : 0;
		}
		return -1;
	}

	void releaseLocks() {
		if (wifiLock != null) {
			wifiLock.release(); // say bye ...
			wifiLock = null;
		}
	}

	/**
	 * Expects mMediaPlayer to be set, since onPrepared calls it; the partial wake mode keeps the
	 * CPU running with the screen off.
	 */
	void aquireLocks() {
		if (wifiLock == null) {
			wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
					.createWifiLock(WifiManager.WIFI_MODE_FULL, "feedly");
		}
		wifiLock.acquire();
		mMediaPlayer.setWakeMode(getApplicationContext(),
				PowerManager.PARTIAL_WAKE_LOCK); // ensure we can play while
													// screen off or locked
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Reached after prepareAsync in begin; locks are taken before the player starts.
		fLog.i("player ready, starting ...");
		aquireLocks();
		notifyWhatsPlaying();
		mp.start();
	}
	
	@Override
	public IBinder onBind(Intent that) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
		super.onDestroy();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fLog.i("player has encountered an error - stopping and destroying player ...");
		// todo what about other players, i.e. stop all old players
		mp.reset();
		mp.release();
		if ( mp == mMediaPlayer ) {
			mMediaPlayer = null;
		}
		stopForeground(true);
		releaseLocks();
		return true; // indicates we handled it somehow
	}
	
	@Override
	public void onAudioFocusChange(int focusChange) {
		fLog.i("audio focus has changed to ", focusChange);
		// Ducking sets volume to 0.1 and a later gain restores 1.0; a transient loss pauses and
		// keeps the position, while a full loss releases the player as stop does.
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			/* we need to start */
			if (mMediaPlayer == null) {
				// Rebuilds the player from fURI, as play does after a stop.
				initMediaPlayer0();
			} else {
				if ( !mMediaPlayer.isPlaying() ) {
					mMediaPlayer.start();
				}
				mMediaPlayer.setVolume(1.0f, 1.0f);
			}
			break;

		case AudioManager.AUDIOFOCUS_LOSS:
			/* lost focus for an unbounded amount of time */
			/* stop playing, since OS won't stop for us */
			if (mMediaPlayer != null) {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
				mMediaPlayer.release();
				mMediaPlayer = null;
				releaseLocks();
			}
			break;

		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			/* lost focus for short time */
			/* pause and remember where we were playing */
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
			}
			break;

		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			/* lost focus for short time, but its ok to keep playing at an attenuated level */
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				mMediaPlayer.setVolume(0.1f, 0.1f);
			}
			break;
		}
	}

	/**
	 * Setup failures of any kind are only logged, so callers such as onStartCommand and the focus
	 * callback never throw.
	 */
	void initMediaPlayer0() {
		try {
			initMediaPlayer();
		} catch (Throwable e) {
			fLog.e("Failed to initialize media player ", e);
		}
	}

	private void initMediaPlayer() throws IllegalArgumentException,
			SecurityException, IllegalStateException, IOException {
		// The old player is discarded first so the field holds at most one player.
		releasePlayer();
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnErrorListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnBufferingUpdateListener(this);
		// Listeners are registered before begin so preparation and errors reach this service.
		begin();
	}

	private void begin() throws IllegalArgumentException, SecurityException,
			IllegalStateException, IOException {
		// With no location the new player stays idle and is never prepared.
		if (fURI == null)
			return;
		mMediaPlayer.setDataSource(getApplicationContext(), fURI);
		// TODO abandon audio focus when done
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// If focus is denied the player keeps its data source but is never prepared, so nothing
		// plays.
		int result = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
		if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			fLog.w("Audio focus not granted ... ");
		} else {
			// Playback starts later in onPrepared.
			mMediaPlayer.prepareAsync();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		fLog.i("Audio has completed !");
		stopForeground(true);
		releaseLocks();
		mp.stop();
		mp.release();
		// Clears the field only when the finished player is the current one.
		if ( mp == mMediaPlayer ) {
			mMediaPlayer = null;
		}
	}

	void notifyWhatsPlaying() {
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		fLog.i("onBufferingUpdate: ", percent);
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		fLog.i("onSeekComplete: ", (mp.getCurrentPosition() * 100.0)
				/ mp.getDuration());
	}
	
	/**
	 * Serialize current state to json object
	 * @param json
	 */
	public void toJSON(JSONObject json) {
		// Duration, position and percent are -1 when no player exists; entryId and url are written
		// only when set.
		Json.put(json, "isPlaying", isPlaying() );
		Json.put(json, "duration", getDuration() );
		Json.put(json, "position", getPosition() );
		Json.put(json, "percent", getPositionPercent() );
		if ( fEntryId != null ) {
			Json.put(json, "entryId", fEntryId );
		}
		if ( fURI != null ) {
			Json.put(json, "url", fURI );
		}
	}
}
