package com.welvavia.feedly;

import android.content.Intent;
import android.view.ViewGroup;

import com.welvavia.feedly.bridge.Events;
import com.welvavia.feedly.bridge.TwoWayBridge;
import com.welvavia.feedly.utils.Json;

import java.net.URI;

import org.json.JSONObject;

/**
 * The app's main window: the web app of assets/www/index.html. It hands the page the start that
 * the widget or a shortcut asked for, and can be parked in the sync service while the activity
 * is away.
 */
public class MainController extends WebController {

	public MainController() {
		// Every main controller starts on the bundled index page.
		setURI(URI.create(ASSETS_INDEX_ROOT));
	}

	@Override
	public boolean isMain() {
		return true;
	}

	/** a show that came before the page's bridge was set up; it follows MAIN */
	private JSONObject fPendingShow;
	private boolean fBridgeSetUp;

	/**
	 * A SHOW intent's extras go to the page as {type: "show", start, source, streamId,
	 * resourceId, data}, once: the intent is then flagged as from history, and a flagged one is
	 * skipped.
	 */
	@Override
	public void onResume(Intent intent) {
		super.onResume(intent);
		if (intent == null || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0
				|| !INTENT_ACTION_SHOW.equals(intent.getAction())) {
			return;
		}
		JSONObject evt = new JSONObject();
		Json.put(evt, "type", "show");
		Json.put(evt, "start", intent.getStringExtra(INTENT_EXTRA_FEEDLY_START));
		Json.put(evt, "source", intent.getStringExtra(INTENT_EXTRA_SOURCE));
		Json.put(evt, "streamId", intent.getStringExtra(INTENT_EXTRA_STREAM_ID));
		Json.put(evt, "resourceId", intent.getStringExtra(INTENT_EXTRA_RESOURCE_ID));
		Json.put(evt, "data", intent.getDataString());
		// Flags the intent object itself, so resuming with the same intent again does not repeat
		// the show. Intents relaunched from recents already carry the flag.
		intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		if (fBridgeSetUp) {
			onappevent(evt);
		} else {
			fPendingShow = evt;
		}
	}

	@Override
	public void setupBridge() {
		// The pending show is sent after the bridge is set up, so it follows MAIN.
		super.setupBridge();
		fBridgeSetUp = true;
		if (fPendingShow != null) {
			onappevent(fPendingShow);
			fPendingShow = null;
		}
	}

	/**
	 * Leaves the activity that is going away: the page is told, the bridge drops the commands
	 * bound to that activity and the view comes off its window.
	 */
	@Override
	public void onPark() {
		// The page is told before the bridge drops its activity-bound commands.
		onappevent(Events.PARK);
		if (fBridge instanceof TwoWayBridge) {
			((TwoWayBridge) fBridge).onPark();
		}
		if (fContentView != null && fContentView.getParent() != null) {
			((ViewGroup) fContentView.getParent()).removeView(fContentView);
		}
	}
}
