/*
 * Tests the remote library's mark-as-read, save-for-later and entry-download calls against a local
 * CloudServer stub. Each test starts the call, then waits for the result message broadcast through
 * LocalBroadcastManager. setUp points RemoteRequest at the stub through a system property,
 * registers user u1 with one subscribed feed and one published entry, and installs a receiver that
 * keeps the last message in fMessage. await polls that field while running the main looper, so the
 * call must be started before await is called.
 */
package com.welvavia.feedlyremotelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.welvavia.feedlyremotelib.entry.FeedlyEntry;
import com.welvavia.feedlyremotelib.message.EntriesDownloadedMessage;
import com.welvavia.feedlyremotelib.message.EntriesMarkedAsReadMessage;
import com.welvavia.feedlyremotelib.message.EntriesSavedMessage;
import com.welvavia.feedlyremotelib.message.IRemoteViewMessage;
import com.welvavia.feedlyremotelib.stub.CloudServer;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** the library's own calls: mark as read, save for later, and the entry download's filters */
@RunWith(RobolectricTestRunner.class)
public class RemoteLibTest {
	/**
	 * The same stream id is used to subscribe u1, to publish the entry and as the download's
	 * stream id, so all three refer to one feed.
	 */
	private static final String FEED = "feed/http://alpha.example/rss";
	private CloudServer fServer;
	private Context fCtx;
	private SessionInfo fSession;
	private IRemoteViewMessage fMessage;

	@Before
	public void setUp() throws Exception {
		// Clears the LocalBroadcastManager singleton so that getInstance builds a new one for this
		// test's application; otherwise receivers registered by earlier tests, which write to
		// their own test objects, would still be held.
		Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
		lbm.setAccessible(true);
		lbm.set(null, null);
		fServer = new CloudServer();
		// Routes every RemoteRequest to the stub's base URL; tearDown clears the property so it
		// does not leak into other test classes.
		System.setProperty(RemoteRequest.PROP_SERVER, fServer.getBase());
		fCtx = RuntimeEnvironment.getApplication();
		fSession = new SessionInfo("u1", "refresh-1", fServer.addUser("u1", "refresh-1"), 0, "test");
		fServer.subscribe("u1", FEED, "Alpha News", "tech");
		// The entry has markup in its title and two alternates, the first on an ads host;
		// downloadDropsIgnoredAlternatesAndMarkup expects both the markup and that alternate to be
		// removed.
		fServer.publish(FEED, new JSONObject().put("id", "e1").put("title", "Story <b>one</b>").put("published", 1000).put("alternate",
				new JSONArray().put(new JSONObject().put("href", "http://ads.pheedo.example/x").put("type", "text/html"))
						.put(new JSONObject().put("href", "http://alpha.example/e1").put("type", "text/html"))));
		LocalBroadcastManager.getInstance(fCtx).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				fMessage = (IRemoteViewMessage) intent.getSerializableExtra(RemoteViewUtils.INTENT_EXTRA_MSG);
			}
		}, new IntentFilter(RemoteViewUtils.INTENT_REMOTE_DATA) {
			{
				addCategory("t");
			}
		});
	}

	@After
	public void tearDown() {
		System.clearProperty(RemoteRequest.PROP_SERVER);
		fServer.stop();
	}

	/**
	 * Polls every 20 ms for up to 10 s, idling the main looper each time so that posted broadcasts
	 * get delivered. It returns null on timeout, and the caller's cast followed by getStatus then
	 * throws a NullPointerException.
	 */
	private IRemoteViewMessage await() throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; fMessage == null && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return fMessage;
	}

	private EntryMarkAsReadOptions markOptions() {
		EntryMarkAsReadOptions opt = new EntryMarkAsReadOptions();
		opt.setDownloadCategory("t");
		opt.setSession(fSession);
		opt.setEntryIds(Collections.singleton("e1"));
		return opt;
	}

	@Test
	public void markAsReadIsStoredOnTheServer() throws Exception {
		new EntryReadMarker(fCtx, markOptions()).execute();
		assertEquals(0, ((EntriesMarkedAsReadMessage) await()).getStatus());
		assertTrue(fServer.isRead("u1", "e1"));
	}

	@Test
	public void markAsReadReportsServerErrors() throws Exception {
		// After fServer.fail(1, 500) the marker reports status 1 instead of 0.
		fServer.fail(1, 500);
		new EntryReadMarker(fCtx, markOptions()).execute();
		assertEquals(1, ((EntriesMarkedAsReadMessage) await()).getStatus());
	}

	@Test
	public void saveForLaterTagsTheEntriesOfTheUser() throws Exception {
		EntryTagOptions opt = new EntryTagOptions();
		opt.setDownloadCategory("t");
		opt.setSession(fSession);
		opt.setTagId("user/-/tag/global.saved");
		opt.setEntryIds(new HashSet<String>(Collections.singleton("e1")));
		new EntryTagger(fCtx, opt).execute();
		assertEquals(0, ((EntriesSavedMessage) await()).getStatus());
		// The tag id uses "-" for the user, but the server stores the tag under the session's user
		// id u1.
		assertEquals(Collections.singleton("e1"), fServer.getTagged("user/u1/tag/global.saved"));

		// Cleared so that await waits for the second broadcast instead of returning the first one.
		fMessage = null;
		opt.setSession(null);
		new EntryTagger(fCtx, opt).execute();
		assertEquals(2, ((EntriesSavedMessage) await()).getStatus());
		// Without a session the tagger reports status 2, and the server log still holds a single
		// request, the one from the first call.
		assertEquals(1, fServer.getLog().size());
	}

	@Test
	public void downloadDropsIgnoredAlternatesAndMarkup() throws Exception {
		EntryDownloadOptions opt = new EntryDownloadOptions();
		opt.setDownloadCategory("t");
		opt.setStreamId(FEED);
		opt.setCount(20);
		opt.setMix(false);
		new RemoteViewDataService().downloadEntries(fCtx, opt);
		List<FeedlyEntry> entries = ((EntriesDownloadedMessage) await()).getEntries();
		// The title "Story <b>one</b>" comes back as "Story one".
		assertEquals("Story one", entries.get(0).getTitle());
		assertEquals(1, entries.get(0).getAlternate().size());
		assertEquals("http://alpha.example/e1", entries.get(0).getAlternate().get(0).getHref());
	}
}
