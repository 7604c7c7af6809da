/*
 * Tests the page's "Audio" commands (queue, play, pause, stop, forward, back,
 * askUpdateAudioStream) against the bound AudioService running on Robolectric's ShadowMediaPlayer.
 * It also checks how media tapped in an opened article is routed to the YouTube player fragment, a
 * VideoController, an outside app, the AudioService or an HTML5 video window. media() must
 * register a URL's duration and prepare delay before that URL is queued, so the shadow player can
 * prepare it. status() clears the page's recorded events, asks for a status and returns the first
 * event. The launched Main, the page recorder, the audio service, call and the idling helpers come
 * from the base class.
 */
package com.welvavia.feedly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.VideoView;

import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.welvavia.feedly.streets.Streets;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Audio commands on the bound AudioService, and media tapped in an article. */
public class MediaTest extends CommandsBase {

	/**
	 * Stream URL that most tests queue.
	 */
	static final String MP3 = "https://example.com/show.mp3";

	/**
	 * Registers duration and prepare delay in ms for the URL's data source; e.g. (MP3, 60000, 100)
	 * is a 60 s stream that becomes prepared 100 ms after preparing starts.
	 */
	void media(String url, int durationMs, int prepareMs) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, Uri.parse(url)),
				new ShadowMediaPlayer.MediaInfo(durationMs, prepareMs));
	}

	JSONObject status() throws Exception {
		// Cleared first so that get(0) is the answer to this request; the refid "ref1" is echoed
		// back in it.
		page.events.clear();
		call("Audio", "askUpdateAudioStream", "['e1', 'ref1']");
		return page.events.get(0);
	}

	@Test
	public void queuePlaysAndReportsStatus() throws Exception {
		media(MP3, 60000, 100);
		call("Audio", "queue", "['" + MP3 + "', 'e1', 'Episode', 'Podcast', 'text']");
		// Idling 100 ms lets the 100 ms prepare finish, and playback starts.
		idleFor(100);
		assertTrue(audio.isPlaying());
		JSONObject playing = status();
		assertEquals("ref1", playing.getString("refid"));
		assertTrue(playing.getBoolean("isPlaying"));
		assertEquals(60000, playing.getInt("duration"));
		// a live stream has no duration
		media("https://example.com/live.mp3", 0, 100);
		call("Audio", "queue", "['https://example.com/live.mp3', 'e2']");
		assertEquals(0, status().getInt("percent"));
	}

	@Test
	public void statusWhileServiceIsBinding() throws Exception {
		Streets.getInstance().unbindServices(); // the next command binds it again, asynchronously
		// Right after the unbind, the answer carries the refid but no duration field.
		JSONObject binding = status();
		assertEquals("ref1", binding.getString("refid"));
		assertFalse(binding.has("duration"));
		// A second request gets a status with a duration, -1 here since nothing has been queued on
		// the service.
		assertEquals(-1, status().getInt("duration"));
	}

	@Test
	public void pausePlayStopPlay() throws Exception {
		// A prepare delay of 0 lets the queued stream start with no idling.
		media(MP3, 60000, 0);
		call("Audio", "queue", "['" + MP3 + "', 'e1']");
		call("Audio", "pause", "[]");
		assertFalse(audio.isPlaying());
		call("Audio", "play", "[]");
		assertTrue(audio.isPlaying());
		// Kept so the test can see that play after stop works on a new player.
		android.media.MediaPlayer before = audio.mMediaPlayer;
		call("Audio", "stop", "[]");
		assertFalse(audio.isPlaying());
		call("Audio", "play", "[]");
		assertTrue(audio.isPlaying());
		// a stopped MediaPlayer must be prepared again before it starts (the shadow lets it start)
		assertNotSame(before, audio.mMediaPlayer);
	}

	@Test
	public void forwardAndBack() throws Exception {
		media(MP3, 60000, 0);
		call("Audio", "queue", "['" + MP3 + "', 'e1']");
		// Forward 20 moves to 20000 ms. With no argument it moves 30 s to 50000. A further 30 s
		// would reach 80000, past the 60000 duration, so it is ignored. Back 60 from 50000 would
		// give -10000 and stops at 0.
		call("Audio", "forward", "[20]");
		assertEquals(20000, audio.getPosition());
		call("Audio", "forward", "[]");
		assertEquals(50000, audio.getPosition());
		call("Audio", "forward", "[]"); // past the end: ignored
		assertEquals(50000, audio.getPosition());
		call("Audio", "back", "[60]");
		assertEquals(0, audio.getPosition());
	}

	@Test
	public void duckThenRegainRestoresVolume() throws Exception {
		media(MP3, 60000, 0);
		call("Audio", "queue", "['" + MP3 + "', 'e1']");
		audio.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		// After ducking and regaining focus, the left volume is back at full 1.0.
		audio.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(1.0f, shadowOf(audio.mMediaPlayer).getLeftVolume(), 0);
	}

	@Test
	public void newStreamWhilePreparingAndStreamError() throws Exception {
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				// Every new shadow player asserts on a call made in an invalid state, so any
				// out-of-order call by the service fails the test.
				shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
			}
		});
		// The 1000 ms prepare keeps the first player preparing when the second queue arrives; that
		// player must be released (END).
		media(MP3, 60000, 1000);
		call("Audio", "queue", "['" + MP3 + "', 'e1']");
		MediaPlayer preparing = audio.mMediaPlayer;
		call("Audio", "queue", "['" + MP3 + "', 'e2']");
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(preparing).getState());
		// After 1000 ms the second player is prepared and playing.
		idleFor(1000);
		assertTrue(audio.isPlaying());
		// the stream fails while playing
		MediaPlayer mp = audio.mMediaPlayer;
		// A playback error makes the service release that player and stop.
		shadowOf(mp).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
		assertFalse(audio.isPlaying());
	}

	@Test
	public void playerDroppedOrServiceDestroyedReleasesLocks() throws Exception {
		media(MP3, 60000, 0);
		call("Audio", "queue", "['" + MP3 + "', 'e1']");
		// Each queue takes a new wifi lock and frees the previous one; losing focus frees the
		// current one.
		WifiManager.WifiLock first = audio.wifiLock;
		call("Audio", "queue", "['" + MP3 + "', 'e2']");
		assertFalse(first.isHeld());
		WifiManager.WifiLock second = audio.wifiLock;
		audio.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertFalse(second.isHeld());
		// the service ends while playing
		call("Audio", "play", "[]");
		MediaPlayer mp = audio.mMediaPlayer;
		WifiManager.WifiLock third = audio.wifiLock;
		// Destroying the service while playing releases the player and the lock, and abandons
		// audio focus with the service as the listener.
		audio.onDestroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
		assertFalse(third.isHeld());
		AudioManager am = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(audio, shadowOf(am).getLastAbandonedAudioFocusListener());
	}

	/** A link tapped in the article's page. */
	void tap(String url) throws Exception {
		open("center", "e1");
		// The article's WebViewClient gets the URL as if it were tapped; the idle runs what that
		// posts.
		article.new ArticleWVClient().shouldOverrideUrlLoading(web(R.id.article), url);
		idle();
	}

	@Test
	public void youtubeLinkPlaysInPlayerFragment() throws Exception {
		// With the YouTube package installed, the link opens the in-app player, which loads the id
		// from the v parameter.
		shadowOf(main.getPackageManager()).installPackage(CommandsTest.pkg("com.google.android.youtube"));
		tap("https://www.youtube.com/watch?v=zyxwvutsrqp");
		assertTrue(main.peek() instanceof YoutubeVideoController);
		YouTubePlayerSupportFragment f = (YouTubePlayerSupportFragment) main.getSupportFragmentManager()
				.findFragmentById(R.id.youtubeView);
		assertEquals("zyxwvutsrqp", f.loadedVideoId);
	}

	@Test
	public void youtubeLinkWithoutPlayerGoesToAppOrBrowser() throws Exception {
		tap("https://www.youtube.com/watch?v=abcdefghijk");
		// Without the YouTube package and with no app for vnd.youtube, the watch link is started
		// as an http URL.
		assertEquals("http://www.youtube.com/watch?v=abcdefghijk", started().getDataString());

		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "com.example.tube";
		app.activityInfo.name = "Player";
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://abcdefghijk")), app);
		idleFor(3000); // the tap lock is released
		// Once an app resolves vnd.youtube, a youtu.be short link is started as vnd.youtube with
		// the same id.
		article.new ArticleWVClient().shouldOverrideUrlLoading(web(R.id.article), "https://youtu.be/abcdefghijk");
		idle();
		assertEquals("vnd.youtube://abcdefghijk", started().getDataString());
	}

	@Test
	public void videoLinkPlaysInVideoView() throws Exception {
		tap("https://example.com/clip.mp4");
		assertTrue(main.peek() instanceof VideoController);
		View v = ((VideoController) main.peek()).getView().findViewById(R.id.videoMain);
		// An mp4 link opens a VideoController whose videoMain holds a VideoView.
		assertTrue(((android.view.ViewGroup) v).getChildAt(0) instanceof VideoView);
	}

	@Test
	public void audioLinkInBrowserPlaysOnAudioService() throws Exception {
		media(MP3, 60000, 0);
		open("center", "e1");
		// A click opens the page in the article's in-app browser; that browser's client then gets
		// the MP3 link as a navigation.
		article.onevent(new JSONObject("{type:'click', url:'https://example.com/page'}"));
		WebView browser = article.fBrowser.fBrowserView;
		shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, MP3);
		// Playback starts asynchronously, so the test polls; title and source are taken from entry
		// e1.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return audio.isPlaying();
			}
		});
		assertEquals("Title e1", audio.fTitle);
		assertEquals("Blog", audio.fSource);
	}

	@Test
	public void html5VideoShowsFullScreenAndEnds() throws Exception {
		open("center", "e1");
		final boolean[] hidden = { false };
		View video = new View(main);
		WebChromeClient chrome = shadowOf(web(R.id.article)).getWebChromeClient();
		// The page's full-screen request opens an HTML5VideoController holding the given view;
		// onHideCustomView hides that window again.
		chrome.onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
			public void onCustomViewHidden() {
				hidden[0] = true;
			}
		});
		idle();
		Controller player = main.peek();
		assertTrue(player instanceof HTML5VideoController);
		assertTrue(visible(player));
		assertEquals(video, ((android.view.ViewGroup) player.getView().findViewById(R.id.videoMain)).getChildAt(0));
		chrome.onHideCustomView();
		idle();
		assertFalse(player.isShown());
	}
}
