package com.welvavia.feedly.widget;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import com.welvavia.feedlyremotelib.HttpUtil;
import com.welvavia.feedlyremotelib.Logger;
import com.welvavia.feedlyremotelib.RemoteViewUtils;
import com.welvavia.feedlyremotelib.entry.EFeedlyEntryState;
import com.welvavia.feedlyremotelib.entry.FeedlyEntry;
import com.welvavia.feedlyremotelib.entry.FeedlyEntryAlternate;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;

public class FeedlyWidgetProvider extends AppWidgetProvider implements IRemoteViewPublisher {
    static final String CAT_WIDGET = "homescreen_widget";

    private static final Logger sLog = Logger.getLogger("widget.provider");

    private static final int[] ALL_BACKGROUND_COLORS
            = {0xff21aabd, 0xffffa500, 0xffbd2a4e, 0xff654b6b, 0xff87c032};
    private int[] fBackgroundColors;
    private int fBackgroundColorCnt;

    private SparseArray<Bitmap> fBackgroundBitmaps = new SparseArray<Bitmap>();
    private Context fContext;
    private int fWidgetId;
    private final Random fRandom = new Random(System.currentTimeMillis());
    private IRemoteViewPublisher fRemoteViewPublisher;
    private AppWidgetManager fMgr;
    private Intent fIntent;
    private static final long[] sScrollHistory = new long[3];
    private static SessionObserver sSessionObserver;
    private Boolean fAppInstalled = null;

    // ----------------------------------------------------------------------
    // configuration hooks

    public FeedlyWidgetProvider() {
        super();
        fRemoteViewPublisher = this;
    }

    /**
     * Enables the use of a surrogate {@link IRemoteViewPublisher}
     * 
     * @param publisher
     *            the publisher to use
     */
    public void setRemoteViewPublisher(IRemoteViewPublisher publisher) {
        fRemoteViewPublisher = publisher;
    }

    /**
     * Enables the background color range to be adjusted programmatically.
     * 
     * @param count
     *            the number of background colors to configure.
     */
    public void setBackgroundColorCount(int count) {
        fBackgroundColorCnt = count;
    }

    // ----------------------------------------------------------------------
    // Lifecycle management

    /**
     * All intents fired by widgets come through here. The method does some preliminary work such as
     * initializing the background color range then forwards the inbound event to the appropriate
     * lifecycle method.
     * 
     * @param context
     *            context in which the receiver is running.
     * @param intent
     *            the intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (fBackgroundColors == null) {
            String hideColorList = context.getString(R.string.appwidget_bg_hide_colors);
            if (hideColorList == null || hideColorList.length() <= 0) {
                fBackgroundColors = ALL_BACKGROUND_COLORS;
                fBackgroundColorCnt = ALL_BACKGROUND_COLORS.length;
            } else {
                SparseArray<String> toHide = new SparseArray<String>();
                String[] parts = hideColorList.split("\\s*,\\s*");

                for (String part : parts) {
                    int color = Color.parseColor(part);
                    toHide.put(color, part);
                }

                // -- create a new array containing only non-hidden colors

                fBackgroundColors = new int[ALL_BACKGROUND_COLORS.length];
                fBackgroundColorCnt = ALL_BACKGROUND_COLORS.length;

                int pos = 0;
                for (int i = 0; i < ALL_BACKGROUND_COLORS.length; i++) {
                    String partAsColor = toHide.get(ALL_BACKGROUND_COLORS[i]);
                    if (partAsColor == null) {
                        fBackgroundColors[pos++] = ALL_BACKGROUND_COLORS[i];
                    } else {
                        sLog.d("suppressing color ", partAsColor);
                        // Hidden colors are dropped one by one, but the count may not fall below
                        // 3. Once it reaches 3, clearing toHide keeps every later color. For
                        // example, hiding 3 of the 5 colors drops only the first 2 that are met.
                        // The array keeps its full length with zeros at the end, so only the first
                        // fBackgroundColorCnt slots are valid.
                        if (--fBackgroundColorCnt == 3) {// min of 3 colors is required
                            sLog.w("must have at least 3 colors, stopping hide");
                            toHide.clear();
                        }
                    }
                }
            }
        }

        fIntent = intent;
        String action = intent.getAction();
        sLog.i(getClass().getName(), " onReceive: ", action);

        // Alarm and session intents carry no widget ids, so every configured widget id is attached
        // here for the dispatch below.
        if (action.equals(FeedlyWidgetUtils.INTENT_ARTICLE_AGE_ALARM) || action.equals(FeedlyWidgetUtils.INTENT_SESSON_DONE)) {
            // -- populate the app widget IDs with all configured widgets.
            int[] ids = FeedlyWidgetData.getConfiguredWidgetIds(context);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        }

        // Actions with this prefix are dispatched through onUpdate, using the widget ids carried
        // on the intent.
        if (action.startsWith("com.welvavia.feedly.widget")) {
            if (intent.getExtras() != null) {
                int[] widgetIds = FeedlyWidgetUtils.getAppWidgetIds(intent);
                if (widgetIds != null && widgetIds.length > 0) {
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    onUpdate(context, appWidgetManager, widgetIds);
                } else {
                    sLog.w("no app widget ID's on intent!");
                }
            }
        } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            int[] appWidgetIds = FeedlyWidgetData.getConfiguredWidgetIds(context);
            if (appWidgetIds != null && appWidgetIds.length > 0) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                onUpdate(context, appWidgetManager, appWidgetIds);
            }
        } else if (action.equals("com.sec.android.widgetapp.APPWIDGET_RESIZE")) {
            // A launcher resize broadcast gives the new height in rows. A missing or non-positive
            // span is ignored.
            int widgetId = intent.getIntExtra("widgetId", 0);
            int spany = intent.getIntExtra("widgetspany", -1);
            if (FeedlyWidgetUtils.isConfigured(context, widgetId) && spany > 0) {
                FeedlyWidgetData widgetData = FeedlyWidgetData.getWidgetData(context, widgetId);
                widgetData.setLauncherTileHeight(spany);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                onAppWidgetOptionsChanged(context, appWidgetManager, widgetId, null);
            }
        } else {
            super.onReceive(context, intent);
        }
    }

    /**
     * Update a set of widgets. The action of the current intent is dispatched to each configured
     * widget in the set.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // fIntent is set by onReceive before this call. onUpdate reads the action from it, so it
        // must be entered through onReceive.
        final String action = fIntent.getAction();
        sLog.w("onUpdate", Arrays.toString(appWidgetIds), ": ", action);
        fContext = context;
        fMgr = appWidgetManager;

        for (int widgetId : appWidgetIds) {
            if (!FeedlyWidgetUtils.isConfigured(context, widgetId)) {
                sLog.w("ignoring non-configured widget[", widgetId, "]");
                continue;
            }

            // The widget id, context and manager are held in fields that every helper below reads,
            // so the current widget must be set before any call.
            fWidgetId = widgetId;

            FeedlyWidgetData widgetData = FeedlyWidgetData.getWidgetData(context, widgetId);
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
                widgetData.setCardType(ECardType.SPLASH);
                // A startup download is requested first, then the splash card is drawn. Animation
                // is used only when a single widget is updated.
                downloadArticles(widgetData.getLastRefreshed(), false, true, "startup");
                try {
                    // -- render appwidget
                    refresh(appWidgetIds.length == 1);
                } catch (RuntimeException e) {
                    sLog.w("widget[", fWidgetId, "]:error refreshing widget, resetting widget[", widgetId, "]", e);
                    restartWidget();
                }

            } else if (action.equals(FeedlyWidgetUtils.INTENT_NEXT)) {
                sLog.i("scroll history:", Arrays.toString(sScrollHistory));
                // Shifts the last three scroll times left and appends now, so slot 0 holds the
                // oldest of the last three scrolls. The array is static, so it is shared by every
                // widget in the process.
                for (int i = 0; i < sScrollHistory.length - 1; i++) {
                    sScrollHistory[i] = sScrollHistory[i + 1];
                }
                sScrollHistory[sScrollHistory.length - 1] = System.currentTimeMillis();
                sLog.i("updated scroll history:", Arrays.toString(sScrollHistory));

                transitionToNextArticle(true);

            } else if (action.equals(FeedlyWidgetUtils.INTENT_REFRESH)) {
                try {
                    LinkedList<FeedlyEntry> entries = widgetData.getFeedlyEntries();
                    if (entries != null && !entries.isEmpty()) {
                        // Widgets that already have entries are skipped. Only an empty widget gets
                        // the loader drawn.
                        continue;
                    }
                    // -- no content, show loader animation
                    refresh(true);
                } catch (RuntimeException e) {
                    sLog.w("widget[", fWidgetId, "]:error refreshing widget, resetting widget[", widgetId, "]", e);
                    restartWidget();
                }

            } else if (action.equals(FeedlyWidgetUtils.INTENT_TRIGGER_REFRESH)) {
                triggerRefresh();

            } else if (action.equals(FeedlyWidgetUtils.INTENT_ENTRY_LOADED)) {
                processNewEntry();

            } else if (action.equals(FeedlyWidgetUtils.INTENT_OPEN)) {
                openArticle();

            } else if (action.equals(FeedlyWidgetUtils.INTENT_ALARM)) {
                downloadArticles(widgetData.getLastRefreshed(), false, true, "alarm");

            } else if (action.equals(FeedlyWidgetUtils.INTENT_SESSON_DONE)) {
                downloadArticles(widgetData.getLastRefreshed(), true, true, "session");

            } else if (action.equals(FeedlyWidgetUtils.INTENT_ARTICLE_AGE_ALARM)) {
                refreshArticleMeta();

            } else if (action.equals(FeedlyWidgetUtils.INTENT_OPEN_APP)) {
                openApp();

            } else if (action.equals(FeedlyWidgetUtils.INTENT_OPEN_PROMO)) {
                openPromo();

            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                onConnectivityChange();
            }
        }
    }

    /**
     * Called when the network connectivity changes. If connected and the refresh interval has
     * elapsed since the last refresh, a download is triggered.
     */
    private void onConnectivityChange() {
        final ConnectivityManager conMgr = (ConnectivityManager) fContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo == null || !netInfo.isConnected()) {
            return;
        }
        FeedlyWidgetData widgetData = FeedlyWidgetData.getWidgetData(fContext, fWidgetId);

        if (widgetData.getRefreshInterval() > 0) {
            Date lastRefreshed = widgetData.getLastRefreshed();
            long elapsed = System.currentTimeMillis() - lastRefreshed.getTime();
            if (elapsed > widgetData.getRefreshInterval()) {
                downloadArticles(widgetData.getLastRefreshed(), false, true, "wifi newly connected");
            }
        }
    }

    /**
     * Called in response to the meta Alarm being fired. This will determine if the meta text of
     * the current article has aged sufficiently to justify a refresh.
     */
    private void refreshArticleMeta() {
        final FeedlyWidgetData widgetData = FeedlyWidgetData.getWidgetData(fContext, fWidgetId);
        if (widgetData.getCardType() != ECardType.ARTICLE) {
            return;
        }
        LinkedList<FeedlyEntry> feedlyEntries = widgetData.getFeedlyEntries();
        int currPos = widgetData.getCurrentArticlePos();
        if (currPos < 0) {
            return;
        }
        FeedlyEntry entry = feedlyEntries.get(currPos);

        Date originMeta = widgetData.getArticleLastUpdated();
        Date nowMeta = new Date();

        // The card is redrawn only when the age text changes, for example from "4 minutes ago" to
        // "5 minutes ago". The stored time is then advanced.
        String originMetaText = articleMetaText(entry, originMeta).toString();
        String nowMetaText = articleMetaText(entry, nowMeta).toString();

        if (!originMetaText.equals(nowMetaText)) {
            sLog.i("widget[", fWidgetId, "]: update meta: ", originMetaText, " -> ", nowMetaText);
            widgetData.setArticleLastUpdated(nowMeta);
            refresh(false);
        }
    }

    /**
     * Called to completely reset the state of a widget after an error.
     */
    public void restartWidget() {
        FeedlyWidgetData widgetData = FeedlyWidgetData.getWidgetData(fContext, fWidgetId);
        String category = widgetData.getCategory();
        int refreshInterval = widgetData.getRefreshInterval();

        // Delete and re-fetch reset all stored state except the category and refresh interval,
        // which are carried over.
        widgetData.delete(fContext);
        widgetData = FeedlyWidgetData.getWidgetData(fContext, fWidgetId);
        widgetData.setCategory(category);
        widgetData.setRefreshInterval(refreshInterval);
        widgetData.setCardType(ECardType.SPLASH);
        widgetData.setState(EWidgetState.ENTRIES_DOWNLOADING);
        FeedlyWidgetData.addConfiguredWidgetId(fContext, fWidgetId);
        Intent intent = FeedlyWidgetUtils.buildIntent(FeedlyWidgetService.class, fContext, fWidgetId,
                FeedlyWidgetUtils.INTENT_REFRESH);
        // Auto-transition lets the first loaded entry replace the splash card.
        intent.putExtra(FeedlyWidgetUtils.EXTRA_AUTO_TRANSITION, true);
        fContext.startService(intent);
    }

    /**
     * Invoked when an article is tapped. Site widgets open the article in the browser, other
     * widgets open it in the feedly application.
     */
    public void openArticle() {
        FeedlyWidgetData widgetData = FeedlyWidgetData.getWidgetData(fContext, fWidgetId);
        LinkedList<FeedlyEntry> feedlyEntries = widgetData.getFeedlyEntries();
        int currPos = widgetData.getCurrentArticlePos();

        // -- determine what the current entry is
        if (currPos >= 0) {
            FeedlyEntry entry = feedlyEntries.get(currPos);
            Intent intent;

            if (FeedlyWidgetUtils.isSiteWidget(fContext)) {
                List<FeedlyEntryAlternate> alts = entry.getAlternate();
                // Site widgets open the first alternate link in the browser.
                String href = alts.get(0).getHref();
                sLog.i("opening in browser: ", href);
                Uri uri = Uri.parse(href);
                intent = new Intent(Intent.ACTION_VIEW, uri);
                trackEvent("open_article", href);

            } else {
                sLog.i("opening in app: ", entry.getId());
                intent = new Intent("com.welvavia.feedly.SHOW");
                String id = entry.getId();
                String streamId = entry.getOrigin().getStreamId();
                String category = widgetData.getCategory();
                // The today stream is opened under the app's "my" category.
                if (category.equals("feedly.today")) {
                    category = "my";
                }
                intent.setData(Uri.parse(category));
                sLog.d("building intent for ", intent.getDataString());
                intent.setComponent(new ComponentName("com.welvavia.feedly", "com.welvavia.feedly.Main"));
                intent.putExtra("com.welvavia.feedly.resource_id", id);
                intent.putExtra("com.welvavia.feedly.stream_id", streamId);
                intent.putExtra("com.welvavia.feedly.feedly_start", category);
                intent.putExtra("com.welvavia.feedly.source", "widget");
                trackEvent("open_article_app", category.toString());
            }
            try {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                fContext.startActivity(intent);
            } catch (Exception e) {
                sLog.w("widget[", fWidgetId, "]: can't open article ", entry.getId(), e);
            }
        } else {
            sLog.w("widget[", fWidgetId, "]:no current article position!");
        }
    }

    /**
     * Called when an entry has finished loading. The <tt>entryId</tt> will be located and the
     * {@link FeedlyEntry} marked ready, enabling it to display in the widget.
     * 
     * If no other article is currently being displayed, the widget will auto-transition.
     */
    private void processNewEntry() {
        Intent intent = fIntent;
        String entryId = intent.getStringExtra(FeedlyWidgetUtils.EXTRA_ENTRY_ID);

        FeedlyWidgetData widgetData = FeedlyWidgetData.getWidgetData(fContext, fWidgetId);
        LinkedList<FeedlyEntry> feedlyEntries = widgetData.getFeedlyEntries();
        int currPos = widgetData.getCurrentArticlePos();

        sLog.d("processNewEntry: initial pos=", currPos);
        if (feedlyEntries == null) {
            sLog.w("processNewEntry: widget[", fWidgetId, "]: no entries!");
            return;
        }

        // -- locate the current and the loaded entry, counting the visible entries.
        FeedlyEntry currEntry = null;
        FeedlyEntry newEntry = null;
        int i = 0;
        int discardCandidates = 0;
        for (FeedlyEntry entry : feedlyEntries) {
            if (i++ == currPos) {
                currEntry = entry;
            }
            if (entry.getId().equals(entryId)) {
                entry.setState(EFeedlyEntryState.READY);
                newEntry = entry;
            }
            if (entry.getState().visible()) {
                discardCandidates++;
            }
        }

        if (newEntry == null) {
            sLog.w("processNewEntry: widget[", fWidgetId, "]:new entry[", entryId, "]:  no longer in list!");
            return;
        }
        sLog.w("processNewEntry: widget[", fWidgetId, "]: loaded entry[", entryId, "]: auto=",
                newEntry.getAutoTransition(), "; title=", newEntry.getTitle());

        // -- no auto-transition if the current card was shown less than 15 seconds ago
        boolean autoTransition = newEntry.getAutoTransition();
        if (autoTransition) {
            Date lastMeta = widgetData.getArticleLastUpdated();
            if (lastMeta != null) {
                long elapsed = System.currentTimeMillis() - lastMeta.getTime();
                // 15000 ms is 15 seconds. A card drawn more recently than that is not replaced
                // automatically.
                if (elapsed < 15000) {
                    autoTransition = false;
                }
            }
        }
        // The auto flag is consumed here, so a later load of the same entry does not trigger a
        // transition again.
        newEntry.setAutoTransition(false);

        // -- place the new entry next if the next visible entry has already been viewed
        boolean makeNext = autoTransition;
        if (!autoTransition) {
            LinkedList<String> viewedEntryIds = widgetData.getViewedEntryIds();
            Collection<String> viewedIdSet
                    = viewedEntryIds == null ? Collections.<String>emptySet() : new HashSet<String>(viewedEntryIds);
            for (int k = 0; k < feedlyEntries.size(); k++) {
                // The modulo wraps the search past the end of the list, so the first visible entry
                // after the current one is found even at the tail.
                FeedlyEntry candidate = feedlyEntries.get((currPos + k + 1) % feedlyEntries.size());
                if (candidate.getState().visible()) {
                    // The loaded entry is placed next only when the upcoming visible card has
                    // already been seen.
                    makeNext = viewedIdSet.contains(candidate.getId());
                    sLog.d("makeNext=", makeNext);
                    break;
                }
            }
        }

        // An entry is pruned only when more visible entries exist than there are card slots. The
        // entry scored lowest after sorting is the last one in the list.
        if (discardCandidates > FeedlyWidgetUtils.NUM_VISIBLE_CARDS) {
            List<FeedlyEntry> entries = new ArrayList<FeedlyEntry>(feedlyEntries);
            FeedlyWidgetUtils.scoreEntries(entries, currEntry, !FeedlyWidgetUtils.isSiteWidget(fContext));
            FeedlyEntry lowestScore = entries.get(entries.size() - 1);
            int discardPos = feedlyEntries.indexOf(lowestScore);
            // discardEntry refuses to drop the current entry, so the list can still exceed the
            // limit afterwards.
            discardPos = discardEntry(discardPos);
            sLog.d("processNewEntry: pos after discard=", discardPos);
        } else {
            sLog.i("processNewEntry: not discarding, visible card count = ",
                    discardCandidates, ", pos=", currPos);
        }

        // The entry is removed and then reinserted right after the current entry. The index is
        // looked up again after the discard above, because positions may have shifted. If
        // currEntry is null, indexOf gives -1, so the entry goes to the front and the position is
        // stored as -1.
        if (makeNext) {
            feedlyEntries.remove(newEntry);
            int newCurrPos = feedlyEntries.indexOf(currEntry);
            feedlyEntries.add(newCurrPos + 1, newEntry);
            sLog.d("processNewEntry: curr pos = ", newCurrPos, ", adding entry at ", newCurrPos + 1);
            widgetData.setCurrentArticlePos(newCurrPos);
        }

        assignTextBackground(newEntry, feedlyEntries);

        widgetData.setGoogleEntries(feedlyEntries);

        // && binds tighter than ||. This transitions when auto is set, when there is no current
        // entry, or when the shown card is neither a promo nor an article.
        if (autoTransition || currEntry == null || widgetData.getCardType() != ECardType.PROMO
                && widgetData.getCardType() != ECardType.ARTICLE) {
            sLog.d("processNewEntry: transitioning");
            transitionToNextArticle(false);
        }
    }

    /**
     * Perform background color assignment for an entry. The colors of the directly previous and
     * next entries (wrapping around the list) are looked up and a random color differing from both
     * is chosen, so that adjacent cards don't share the same color.
     * 
     * @param newEntry
     *            the entry to assign a color to
     * @param sorteredEntries
     *            the list of entries containing the new entry
     */
    private void assignTextBackground(FeedlyEntry newEntry, List<FeedlyEntry> sorteredEntries) {
        if (newEntry.getImageLocation() != null) {
            sLog.i("entry[", newEntry.getId(), "]: not assigning color (image)");
            return;
        }

        int newIndex = sorteredEntries.indexOf(newEntry);
        if (newIndex < 0) {
            sLog.i("entry[", newEntry.getId(), "]: not assigning color (stale)");
            return;
        }

        int prevColor = 0;
        int nextColor = 0;

        // The cursor starts just before newEntry. previous() followed by next() leaves it there,
        // and the next() below steps over newEntry itself, so hasNext() then looks at the entry
        // after it.
        ListIterator<FeedlyEntry> iter = sorteredEntries.listIterator(newIndex);

        // -- look at the previous entry's color --
        if (iter.hasPrevious()) {
            FeedlyEntry prevEntry = iter.previous();
            if (prevEntry.getTextBackground() != 0) {
                prevColor = prevEntry.getTextBackground();
                sLog.w("entry[", newEntry.getId(), "]: directly prev color ", Integer.toHexString(prevColor));
            }
            iter.next();
        } else {
            // At the head of the list the previous neighbour wraps to the last entry, because the
            // cards cycle.
            FeedlyEntry prevEntry = sorteredEntries.get(sorteredEntries.size() - 1);
            if (prevEntry.getTextBackground() != 0) {
                prevColor = prevEntry.getTextBackground();
                sLog.w("entry[", newEntry.getId(), "]: directly prev color (wrapped) ", Integer.toHexString(prevColor));
            }
        }
        iter.next();

        // -- look at the next entry's color --
        if (iter.hasNext()) {
            FeedlyEntry nextEntry = iter.next();
            if (nextEntry.getTextBackground() != 0) {
                nextColor = nextEntry.getTextBackground();
                sLog.w("entry[", newEntry.getId(), "]: directly next color ", Integer.toHexString(nextColor));
            }
        } else {
            // At the tail of the list the next neighbour wraps to the first entry.
            FeedlyEntry nextEntry = sorteredEntries.get(0);
            if (nextEntry.getTextBackground() != 0) {
                nextColor = nextEntry.getTextBackground();
                sLog.w("entry[", newEntry.getId(), "]: directly next color (wrapped) ", Integer.toHexString(nextColor));
            }
        }

        int bgColor;

        // -- if we didn't find prev or next colors, use a blind choice
        if (prevColor == 0 && nextColor == 0) {
            // With no colored neighbours, any of the valid colors may be picked.
            bgColor = fBackgroundColors[fRandom.nextInt(fBackgroundColorCnt)];
            sLog.w("entry[", newEntry.getId(), "]: color (rand) ", Integer.toHexString(bgColor));
        } else {
            // -- enumerate the remaining colors --

            int remaining = prevColor == nextColor ? fBackgroundColorCnt - 1 : fBackgroundColorCnt - 2;
            if (prevColor == 0 || nextColor == 0) {
                remaining++;
            }

            int choice = fRandom.nextInt(remaining);
            bgColor = 0;

            // The scan runs backwards over the valid slots, skipping neighbour colors, until the
            // choice-th allowed color is reached. remaining must equal the number of allowed
            // colors for this to land on one.
            for (int i = fBackgroundColorCnt - 1; i >= 0; i--) {
                bgColor = fBackgroundColors[i];
                if (bgColor != prevColor && bgColor != nextColor) {
                    if (choice-- == 0) {
                        break;
                    }
                }
                sLog.w("entry[", newEntry.getId(), "]: skipping color ", Integer.toHexString(bgColor));
            }
        }

        sLog.w("entry[", newEntry.getId(), "]: assigned color: ", Integer.toHexString(bgColor),
                " prev: ", Integer.toHexString(prevColor), " next:", Integer.toHexString(nextColor));

        newEntry.setTextBackground(bgColor);
    }

    /**
     * Called to discard an entry. In order to avoid data integrity issues the article will not be
     * removed if it is the current article. The caller will need to handle that possibility by
     * checking the return value. In addition to removing the entry from memory the widget data of
     * the article is cleaned up.
     * 
     * @param pos
     *            the position of the item to discard
     * @return the position of the current entry which may have shifted as a result of the prune.
     */
    private int discardEntry(int pos) {
        FeedlyWidgetData widgetData = FeedlyWidgetData.getWidgetData(fContext, fWidgetId);
        LinkedList<FeedlyEntry> feedlyEntries = widgetData.getFeedlyEntries();
        int currPos = widgetData.getCurrentArticlePos();

        // The current entry is never removed. The unchanged position is returned so the caller can
        // detect this.
        if (pos == currPos) {
            sLog.w("discard: tried to discard current article at ", currPos);
            return currPos;
        }

        FeedlyEntry oldEntry = feedlyEntries.remove(pos);
        // Removing an entry before the current one shifts the current entry down by one, so the
        // stored position follows it.
        if (pos < currPos) {
            currPos--;
            sLog.d("discard: updating current pos to ", currPos);
            widgetData.setCurrentArticlePos(currPos);
        }
        widgetData.cleanup(fContext, oldEntry.getId());

        return currPos;
    }

    /**
     * Invoked when the error tile is tapped. Attempts to remove the tile and refresh the contents.
     * This method will have no effect if non-error tile is currently being displayed.
     */
    private void triggerRefresh() {
        FeedlyWidgetData widgetData = FeedlyWidgetData.getWidgetData(fContext, fWidgetId);

        // Only a message tile reacts to the retry tap.
        if (widgetData.getCardType() != ECardType.MESSAGE) {
            return;
        }

        List<FeedlyEntry> oldFeedlyEntries = widgetData.getFeedlyEntries();
        // If entries already exist, they are redrawn instead of downloading again.
        if (oldFeedlyEntries != null && !oldFeedlyEntries.isEmpty()) {
            refresh(true);
            return;
        }

        RemoteViews transView = new RemoteViews(fContext.getPackageName(), R.layout.appwidget_transition);
        transView.removeAllViews(R.id.appwidget_transition);

        RemoteViews exitTile = buildCard(EAnimation.DEFAULT_OUT);

        widgetData.setCardType(ECardType.REFRESH);
        widgetData.setErrorMessage(null);

        RemoteViews enterTile = buildCard(EAnimation.DEFAULT_IN);
        transView.addView(R.id.appwidget_transition, enterTile);
        transView.addView(R.id.appwidget_transition, exitTile);

        transView.setViewVisibility(R.id.appwidget_button_next, View.INVISIBLE);

        updateWidgetView(transView);

        downloadArticles(widgetData.getLastRefreshed(), true, true, "manual trigger");
    }

    /**
     * Called to refresh the content displayed in an app widget.
     * <p>
     * Depending on the state the widget is in a different tile type may be displayed:
     * <ul>
     * <li>A {@link ECardType#PROMO} tile stays a promo tile.</li>
     * <li>While entries are downloading or loaded, an {@link ECardType#ARTICLE} tile is displayed
     * if visible entries exist, or a retry-able {@link ECardType#MESSAGE} tile if there are no
     * entries.</li>
     * <li>After a download failure, a retry-able {@link ECardType#MESSAGE} tile is displayed unless
     * visible entries exist.</li>
     * <li>Account errors are displayed as {@link ECardType#MESSAGE} tiles.</li>
     * </ul>
     */
    private void refresh(boolean animate) {
        FeedlyWidgetData widgetData = FeedlyWidgetData.getWidgetData(fContext, fWidgetId);
        List<FeedlyEntry> oldFeedlyEntries = widgetData.getFeedlyEntries();
        EWidgetState state = widgetData.getState();

        sLog.i("refreshing, state = ", state, " animate=", animate);

        ECardType type = null;

        String msg = null;
        boolean retry = false;

        if (widgetData.getCardType() == ECardType.PROMO) {
            sLog.d("promo card");
            animate = false;
            type = ECardType.PROMO;
        } else if (state == EWidgetState.ENTRIES_DOWNLOADING || state == EWidgetState.DATA_LOADED) {
            // Downloading or loaded with no entries shows a retry message. Otherwise type stays
            // null only if no entry is visible, and then nothing is redrawn.
            if (oldFeedlyEntries == null || oldFeedlyEntries.isEmpty()) {
                msg = fContext.getString(R.string.appwidget_err_no_articles);
                type = ECardType.MESSAGE;
                retry = true;
            } else if (widgetData.getCardType() != ECardType.ARTICLE) {
                for (FeedlyEntry entry : oldFeedlyEntries) {
                    if (entry.getState().visible()) {
                        type = ECardType.ARTICLE;
                        break;
                    }
                }
            } else {
                type = ECardType.ARTICLE;
            }
        } else if (state == EWidgetState.DOWNLOAD_FAILURE) {
            // A download failure shows the error only when no visible entry exists. Otherwise the
            // state is moved back to loaded and the current card is kept.
            boolean showError = oldFeedlyEntries == null;
            if (oldFeedlyEntries != null) {
                showError = true;
                for (FeedlyEntry entry : oldFeedlyEntries) {
                    if (entry.getState().visible()) {
                        showError = false;
                        break;
                    }
                }
            }
            if (showError) {
                type = ECardType.MESSAGE;
                msg = fContext.getString(R.string.appwidget_err_download);
                retry = true;
            } else {
                type = widgetData.getCardType();
                widgetData.setState(EWidgetState.DATA_LOADED);
            }
        } else if (state == EWidgetState.ACCOUNT_MISSING) {
            msg = fContext.getString(R.string.appwidget_err_bad_account);
            type = ECardType.MESSAGE;

        } else if (state == EWidgetState.AUTH_TOKEN_FAILURE) {
            msg = fContext.getString(R.string.appwidget_err_account_access);
            type = ECardType.MESSAGE;
            retry = true;
        } else {
            sLog.e("widget[", fWidgetId, "] unrecognized state " + state);
            // An unknown state wipes the widget data and leaves type null, so nothing is drawn.
            widgetData.delete(fContext);
        }

        if (type != null) {
            // Animating is skipped when the same error message is already showing, so a repeated
            // failure does not replay the transition.
            animate = animate && (msg == null || !msg.equals(widgetData.getErrorMessage()));

            // The exit tile must be built before the card type and message change, because
            // buildCard reads the stored card type.
            RemoteViews exitTile = null;
            if (animate) {
                exitTile = buildCard(EAnimation.DEFAULT_OUT);
            }

            widgetData.setCardType(type);
            widgetData.setErrorMessage(msg);

            RemoteViews enterTile = buildCard(animate ? EAnimation.DEFAULT_IN : EAnimation.NONE);

            RemoteViews transView = new RemoteViews(fContext.getPackageName(), R.layout.appwidget_transition);
            transView.removeAllViews(R.id.appwidget_transition);
            transView.addView(R.id.appwidget_transition, enterTile);

            // The enter tile is added first and the exit tile second, so the exit tile sits above
            // the enter tile in the container.
            if (animate && exitTile != null) {
                transView.addView(R.id.appwidget_transition, exitTile);
            }

            transView.setViewVisibility(R.id.appwidget_button_next, View.INVISIBLE);

            if (retry) {
                PendingIntent pendingIntent = FeedlyWidgetUtils.buildPendingIntent(fContext, fWidgetId,
                        FeedlyWidgetUtils.INTENT_TRIGGER_REFRESH);
                transView.setOnClickPendingIntent(R.id.appwidget_transition, pendingIntent);
            }

            String clickAction = null;
            if (type == ECardType.PROMO)
                clickAction = FeedlyWidgetUtils.INTENT_OPEN_PROMO;
            else if (type == ECardType.ARTICLE) {
                clickAction = FeedlyWidgetUtils.INTENT_OPEN;
            }
            if (clickAction != null) {
                PendingIntent pendingIntent = FeedlyWidgetUtils.buildPendingIntent(fContext, fWidgetId,
                        clickAction);
                transView.setOnClickPendingIntent(R.id.appwidget_transition, pendingIntent);
            }

            updateWidgetView(transView);
        }
    }

    /**
     * Called to transition to the next relevant card. Card selection is based on the state of the
     * currently-rendered tile.
     * <p>
     * If an article tile is displayed then the next visible {@link ECardType#ARTICLE} is displayed.
     * If no remaining relevant entries exist the refresh tile is displayed.
     * <p>
     * Otherwise the first visible article will be displayed.
     * 
     * @param userInitiated
     *            when true, the transition is being done as the result of a {@link FeedlyWidgetUtils#INTENT_NEXT}.
     *            Under continuous scroll conditions a userInitiated transition may display a
     *            promotion card instead of a regular article.
     */
    private void transitionToNextArticle(boolean userInitiated) {
        RemoteViews transView = new RemoteViews(fContext.getPackageName(), R.layout.appwidget_transition);

        transView.removeAllViews(R.id.appwidget_transition);

        FeedlyWidgetData widgetData = FeedlyWidgetData.getWidgetData(fContext, fWidgetId);
        LinkedList<FeedlyEntry> feedlyEntries = widgetData.getFeedlyEntries();
        int numEntries = feedlyEntries.size();
        PowerManager pwm = (PowerManager) fContext.getSystemService(Context.POWER_SERVICE);
        int promoNum = -1;

        if (widgetData.getCardType() == ECardType.ARTICLE) {
            int currPos = widgetData.getCurrentArticlePos();
            // A stale position past the end shows the refresh card and resets the position to 0.
            if (currPos >= feedlyEntries.size()) {
                RemoteViews enterTile;
                widgetData.setCardType(ECardType.REFRESH);
                widgetData.setCurrentArticlePos(0);
                enterTile = buildCard(EAnimation.NONE);
                transView.addView(R.id.appwidget_transition, enterTile);
                updateWidgetView(transView);
                return;
            }
            sLog.i("widget[", fWidgetId, "]: curr=", currPos, " of total ", feedlyEntries.size());

            FeedlyEntry currEntry = feedlyEntries.get(currPos);
            FeedlyEntry nextEntry = null;
            int nextPos = -1;

            for (int i = 0; i < numEntries; i++) {
                nextPos = (currPos + i + 1) % numEntries;
                nextEntry = feedlyEntries.get(nextPos);
                if (nextEntry.getState().visible()) {
                    break;
                }
                nextEntry = null;
            }

            RemoteViews exitTile = null;
            // Animation layouts are used only while the screen is on; otherwise the card is drawn
            // without an exit tile.
            if (pwm.isScreenOn()) {
                exitTile = buildCard(EAnimation.DEFAULT_OUT);
            }

            if (nextEntry != null) {
                sLog.w("widget[", fWidgetId, "]: transitioning from ", currEntry.getTitle(), "[",
                        currEntry.getId(), "][", currEntry.getPublished().getTime(), " to ",
                        nextEntry.getTitle(), "[", nextEntry.getId(), "][",
                        nextEntry.getPublished().getTime(), "] to  (", nextEntry.score(), ")");
                widgetData.setCardType(ECardType.ARTICLE);
                widgetData.setCurrentArticlePos(nextPos);

            } else {
                sLog.w("widget[", fWidgetId, "]: transitioning from ", currEntry.getId(),
                        " to <refresh>");
                widgetData.setCardType(ECardType.REFRESH);
            }
            LinkedList<String> viewedList = widgetData.getViewedEntryIds();
            if (viewedList == null) {
                viewedList = new LinkedList<String>();
            }
            viewedList.remove(currEntry.getId());
            viewedList.add(currEntry.getId());
            // remove followed by add moves a re-viewed id to the end. The list holds at most 50
            // ids, and the oldest is dropped first.
            if (viewedList.size() > FeedlyWidgetUtils.ENTRY_READ_HISTORY_SIZE) {
                viewedList.remove(0);
            }
            widgetData.setViewedEntryIds(viewedList);

            long now = System.currentTimeMillis();

            // -- display promos only on user-initiated scrolls of site widgets, fewer than 3 in a row
            if (userInitiated && FeedlyWidgetUtils.isSiteWidget(fContext) && FeedlyWidgetData.getPromotionNum(fContext) < 3
            // -- user has scrolled 3 times within the last 10 minutes
                    && now - sScrollHistory[0] < 600000
                    // -- it has been at least 5 days since we last displayed a promo
                    && now - FeedlyWidgetData.getLastPromotionDate(fContext).getTime() > FeedlyWidgetUtils.PROMO_INTERVAL) {

                widgetData.setCardType(ECardType.PROMO);

                promoNum = FeedlyWidgetData.getPromotionNum(fContext) + 1;
                sLog.i("displaying promotion[", promoNum, "]");
                // The stored number selects the next promo's text and action. The gate above stops
                // further promos once it reaches 3.
                FeedlyWidgetData.setPromotionNum(fContext, promoNum % 4);
                FeedlyWidgetData.setLastPromotionDate(fContext, new Date(now));
            }

            RemoteViews enterTile = buildCard(pwm.isScreenOn() ? EAnimation.DEFAULT_IN : EAnimation.NONE);
            transView.addView(R.id.appwidget_transition, enterTile);
            if (exitTile != null) {
                transView.addView(R.id.appwidget_transition, exitTile);
            }

        } else {
            RemoteViews exitTile = null;
            if (pwm.isScreenOn()) {
                exitTile = buildCard(EAnimation.DEFAULT_OUT);
            }

            int currPos = widgetData.getCurrentArticlePos();
            if (currPos < 0 || currPos >= feedlyEntries.size() || !feedlyEntries.get(currPos).getState().visible()) {
                for (int i = 0; i < feedlyEntries.size(); i++) {
                    FeedlyEntry entry = feedlyEntries.get(i);
                    if (entry.getState().visible()) {
                        widgetData.setCurrentArticlePos(i);
                        break;
                    }
                }
            }
            widgetData.setCardType(ECardType.ARTICLE);
            RemoteViews enterTile = buildCard(pwm.isScreenOn() ? EAnimation.DEFAULT_IN
                    : EAnimation.NONE);

            transView.addView(R.id.appwidget_transition, enterTile);
            if (exitTile != null) {
                transView.addView(R.id.appwidget_transition, exitTile);
            }
        }

        Date lastRefresh = widgetData.getLastRefreshed();
        if (System.currentTimeMillis() - lastRefresh.getTime() > FeedlyWidgetUtils.CARD_REFRESH_INTERVAL) {
            String msg = "NEXT button: fetching additional entries due to last refresh";
            downloadArticles(lastRefresh, false, false, msg);
        }

        String clickAction = promoNum < 0 ? FeedlyWidgetUtils.INTENT_OPEN
                : FeedlyWidgetUtils.INTENT_OPEN_PROMO;

        PendingIntent pendingIntent = FeedlyWidgetUtils.buildPendingIntent(fContext, fWidgetId,
                clickAction);
        transView.setOnClickPendingIntent(R.id.appwidget_transition, pendingIntent);

        updateWidgetView(transView);

        if (userInitiated) {
            trackEvent("scroll", widgetData.getCategory());
        }
    }

    /**
     * Initiate an async fetch of articles. This method returns immediately but the
     * FeedlyWidgetService will quickly be kicked off to perform the download.
     * 
     * @param lastRefresh
     *            the date the feedly entries were last retrieved from the service (logged only).
     * @param forceDownload
     *            when true, the service is asked to force the download.
     * @param autoTransition
     *            whether the widget should auto-transition to the downloaded entries.
     * @param reason
     *            the reason for the download, used for logging.
     */
    private void downloadArticles(Date lastRefresh, boolean forceDownload, boolean autoTransition,
            String reason) {
        sLog.w("widget[", fWidgetId, "]:triggering refresh last refreshed [", reason,
                "] - last refreshed:", lastRefresh, " - auto=", autoTransition);
        Intent serviceIntent = FeedlyWidgetUtils.buildIntent(FeedlyWidgetService.class, fContext,
                fWidgetId, FeedlyWidgetUtils.INTENT_REFRESH);
        serviceIntent.putExtra(FeedlyWidgetUtils.EXTRA_AUTO_TRANSITION, autoTransition);
        if (forceDownload) {
            serviceIntent.putExtra(FeedlyWidgetUtils.EXTRA_FORCE_DOWNLOAD, true);
        }
        fContext.startService(serviceIntent);
    }

    /**
     * Updates the view with the given remote views and triggers drawing of any card-type-specific
     * features or actions. This method also enables the next button if the card draw is an article
     * tile.
     * 
     * @param remoteViews
     *            the remote view to render into the widget.
     */
    private void updateWidgetView(RemoteViews remoteViews) {
        FeedlyWidgetData widgetData = FeedlyWidgetData.getWidgetData(fContext, fWidgetId);
        ECardType type = widgetData.getCardType();

        if (type == ECardType.ARTICLE || type == ECardType.PROMO) {
            remoteViews.setViewVisibility(R.id.appwidget_button_next, View.VISIBLE);
            PendingIntent pendingIntent = FeedlyWidgetUtils.buildPendingIntent(fContext, fWidgetId,
                    FeedlyWidgetUtils.INTENT_NEXT);
            remoteViews.setOnClickPendingIntent(R.id.appwidget_button_next, pendingIntent);

        } else {
            remoteViews.setViewVisibility(R.id.appwidget_button_next, View.INVISIBLE);
        }

        if (type != ECardType.SPLASH) {
            PendingIntent pendingIntent = FeedlyWidgetUtils.buildPendingIntent(fContext, fWidgetId,
                    FeedlyWidgetUtils.INTENT_OPEN_APP);
            remoteViews.setOnClickPendingIntent(R.id.appwidget_icon, pendingIntent);
        }

        sLog.i("widget[", fWidgetId, "]: updating view to type ", type);
        fRemoteViewPublisher.publish(fMgr, remoteViews);
    }

    /**
     * Default {@link IRemoteViewPublisher} implementation, publishing to the widget manager.
     */
    @Override
    public void publish(AppWidgetManager appWidgetManager, RemoteViews remoteViews) {
        fMgr.updateAppWidget(fWidgetId, remoteViews);
    }

    // ----------------------------------------------------------------------
    // Card Builders

    /**
     * Called to build a card to be rendered into the widget. This method uses the card type data
     * stored with the widget to decide which card type should be built for display.
     * 
     * @param animation
     *            the animation to use. This value is passed to the card generation methods to
     *            pick the card layout.
     * @return a fully complete {@link RemoteViews} card.
     */
    private RemoteViews buildCard(EAnimation animation) {
        FeedlyWidgetData widgetData = FeedlyWidgetData.getWidgetData(fContext, fWidgetId);
        RemoteViews enterTile;

        switch (widgetData.getCardType()) {
            case SPLASH:
                enterTile = buildSplashCard(animation);
                break;

            case ARTICLE:
                enterTile = buildArticleCard(animation);
                break;

            case MESSAGE:
                enterTile = buildErrorCard(animation);
                break;

            case REFRESH:
                enterTile = buildRefreshCard(animation);
                break;

            case PROMO:
                enterTile = buildPromotionCard(animation);
                break;

            default:
                throw new IllegalStateException("unrecognized type " + widgetData.getCardType());
        }

        return enterTile;
    }

    /**
     * Generates a waiting tile for display while articles are downloading.
     * 
     * @param animation
     *            the animation the card layout is picked for.
     * @return a fully complete {@link RemoteViews} card.
     */
    private RemoteViews buildRefreshCard(EAnimation animation) {
        sLog.i("widget[", fWidgetId, "]: building refresh card");

        int layoutId;
        if (animation == EAnimation.DEFAULT_IN) {
            layoutId = R.layout.appwidget_refresh_enter;
        } else if (animation == EAnimation.DEFAULT_OUT) {
            layoutId = R.layout.appwidget_refresh_exit;
        } else {
            layoutId = R.layout.appwidget_refresh;
        }

        return new RemoteViews(fContext.getPackageName(), layoutId);
    }

    /**
     * Generates a promotional tile.
     * 
     * @param animation
     *            the animation the card layout is picked for.
     * @return a fully complete {@link RemoteViews} card.
     */
    private RemoteViews buildPromotionCard(EAnimation animation) {
        sLog.i("widget[", fWidgetId, "]: building promotion card");

        int layoutId;
        int tileHeight = FeedlyWidgetUtils.getTileHeight(fContext, fWidgetId);

        switch (tileHeight) {
            case 1:
                layoutId = animation == EAnimation.DEFAULT_IN ? R.layout.appwidget_promo_4_1_enter
                        : animation == EAnimation.DEFAULT_OUT ? R.layout.appwidget_promo_4_1_exit : R.layout.appwidget_promo_4_1;
                break;
            case 2:
                layoutId = animation == EAnimation.DEFAULT_IN ? R.layout.appwidget_promo_enter
                        : animation == EAnimation.DEFAULT_OUT ? R.layout.appwidget_promo_exit : R.layout.appwidget_promo;
                break;

            default:
                layoutId = animation == EAnimation.DEFAULT_IN ? R.layout.appwidget_promo_4_3_enter
                        : animation == EAnimation.DEFAULT_OUT ? R.layout.appwidget_promo_4_3_exit : R.layout.appwidget_promo_4_3;
                break;
        }

        RemoteViews remoteViews = new RemoteViews(fContext.getPackageName(), layoutId);

        int iconId = R.drawable.appwidget_promo_logo;
        String text;
        String button;

        // The stored promo number selects the message, button text and icon. One-row tiles use the
        // short text and show no button.
        switch (FeedlyWidgetData.getPromotionNum(fContext)) {
            case 0:
                text = fContext.getString(tileHeight > 1 ? R.string.appwidget_promo_rate
                        : R.string.appwidget_promo_rate_short);
                button = fContext.getString(R.string.appwidget_promo_btn_rate);
                iconId = R.drawable.appwidget_promo_star;
                break;

            case 1:
                text = fContext.getString(tileHeight > 1 ? R.string.appwidget_promo_share
                        : R.string.appwidget_promo_share_short);
                button = fContext.getString(R.string.appwidget_promo_btn_share);
                iconId = R.drawable.appwidget_promo_heart;
                break;

            case 2:
                text = fContext.getString(tileHeight > 1 ? R.string.appwidget_promo_find_more
                        : R.string.appwidget_promo_find_more_short);
                button = fContext.getString(R.string.appwidget_promo_btn_find_more);
                break;

            default:
                text = fContext.getString(tileHeight > 1 ? R.string.appwidget_promo_try_feedly
                        : R.string.appwidget_promo_try_feedly_short);
                button = fContext.getString(R.string.appwidget_promo_btn_try_feedly);
                break;
        }

        remoteViews.setImageViewResource(R.id.appwidget_promo_image, iconId);
        remoteViews.setTextViewText(R.id.appwidget_promo_message, text);
        if (tileHeight > 1) {
            remoteViews.setTextViewText(R.id.appwidget_promo_button_text, button);
        }

        return remoteViews;
    }

    /**
     * Generates a tile appears when a widget is created. This tile will be removed as soon as it is
     * determined that transition process is complete.
     * 
     * @param animation
     *            the animation the card layout is picked for.
     * @return a fully complete {@link RemoteViews} card.
     */
    private RemoteViews buildSplashCard(EAnimation animation) {
        sLog.i("widget[", fWidgetId, "]: building splash card");

        int layout = R.layout.appwidget_splash;
        if (animation == EAnimation.DEFAULT_OUT) {
            layout = R.layout.appwidget_splash_exit;
        }

        return new RemoteViews(fContext.getPackageName(), layout);
    }

    /**
     * Generates a tile with an error message intended to be displayed to the user.
     * 
     * @param animation
     *            the animation the card layout is picked for.
     * @return a fully complete {@link RemoteViews} card.
     */
    private RemoteViews buildErrorCard(EAnimation animation) {
        sLog.i("widget[", fWidgetId, "]: building error card");

        int layoutId;
        if (animation == EAnimation.DEFAULT_IN) {
            layoutId = R.layout.appwidget_error_enter;
        } else if (animation == EAnimation.DEFAULT_OUT) {
            layoutId = R.layout.appwidget_error_exit;
        } else {
            layoutId = R.layout.appwidget_error;
        }

        RemoteViews enterTile = new RemoteViews(fContext.getPackageName(), layoutId);

        FeedlyWidgetData widgetData = FeedlyWidgetData.getWidgetData(fContext, fWidgetId);
        String errorMessage = widgetData.getErrorMessage();

        enterTile.setTextViewText(R.id.appwidget_error_message, errorMessage);
        return enterTile;
    }

    /**
     * Create an article tile whose content depends on the content detected. Specifically if an
     * image is present it will be used for the primary background, otherwise a color-treatment
     * will be applied to one of the individual views in the tile.
     * 
     * @param animation
     *            the animation the card layout is picked for.
     * @return a fully complete {@link RemoteViews} card.
     */
    private RemoteViews buildArticleCard(EAnimation animation) {
        sLog.i("widget[", fWidgetId, "]: building article card");

        FeedlyWidgetData widgetData = FeedlyWidgetData.getWidgetData(fContext, fWidgetId);
        LinkedList<FeedlyEntry> feedlyEntries = widgetData.getFeedlyEntries();
        int currPos = widgetData.getCurrentArticlePos();
        FeedlyEntry entry = feedlyEntries.get(currPos);
        boolean hasImage = entry.getImageLocation() != null;

        if (hasImage) {
            File file = new File(entry.getImageLocation());
            // An image that is missing or unreadable falls back to a color card. A background is
            // assigned and the entries are saved so later draws stay consistent.
            if (!file.exists() || !file.isFile() || !file.canRead()) {
                sLog.w("*** image files is missing: ", file.getAbsolutePath());
                entry.setImageLocation(null);
                assignTextBackground(entry, feedlyEntries);
                widgetData.setGoogleEntries(feedlyEntries);
                hasImage = false;
            }
        }

        int layoutId;
        int tileHeight = FeedlyWidgetUtils.getTileHeight(fContext, fWidgetId);

        String title = entry.getTitle();
        boolean hideSeparator = false;
        int maxTitleLength = Integer.MAX_VALUE;

        // -- determine layoutId, max title length and, when hide title is enabled, whether the
        // separator should also be hidden
        if (hasImage) {
            // Boolean.valueOf is true only for "true", ignoring case. Any other resource text
            // keeps the title.
            boolean hide = Boolean.valueOf(fContext.getResources().getString(R.string.appwidget_title_hide));
            if (hide) {
                // The separator is hidden only on one-row image tiles when the title is hidden.
                hideSeparator = tileHeight == 1;
                title = "";
            }

            maxTitleLength = tileHeight == 1 ? Integer.MAX_VALUE
                    : FeedlyWidgetUtils.MAX_DEFAULT_IMAGE_TITLE_LEN;

            sLog.w("building image card, height = ", tileHeight, "max title len = ", maxTitleLength);
            if (animation == EAnimation.DEFAULT_IN) {
                layoutId = tileHeight == 1 ? R.layout.appwidget_article_image_4_1_enter
                        : R.layout.appwidget_article_image_enter;
            } else if (animation == EAnimation.DEFAULT_OUT) {
                layoutId = tileHeight == 1 ? R.layout.appwidget_article_image_4_1_exit
                        : R.layout.appwidget_article_image_exit;
            } else {
                layoutId = tileHeight == 1 ? R.layout.appwidget_article_image_4_1
                        : R.layout.appwidget_article_image;
            }

        } else {
            boolean longTitle = title.length() > FeedlyWidgetUtils.LONG_TWO_TILE_NOIMAGE_TITLE_LEN;
            boolean enter = animation == EAnimation.DEFAULT_IN;
            boolean exit = animation == EAnimation.DEFAULT_OUT;

            switch (tileHeight) {
                case 1:
                    layoutId = enter ? R.layout.appwidget_article_noimage_4_1_enter
                            : exit ? R.layout.appwidget_article_noimage_4_1_exit
                                    : R.layout.appwidget_article_noimage_4_1;
                    break;

                case 2:
                    maxTitleLength = FeedlyWidgetUtils.MAX_TWO_TILE_NOIMAGE_TITLE_LEN;
                    layoutId = longTitle ? enter ? R.layout.appwidget_article_noimage_long_enter
                            : exit ? R.layout.appwidget_article_noimage_long_exit
                                    : R.layout.appwidget_article_noimage_long
                            : enter ? R.layout.appwidget_article_noimage_enter
                                    : exit ? R.layout.appwidget_article_noimage_exit
                                            : R.layout.appwidget_article_noimage;
                    break;
                default:
                    maxTitleLength = FeedlyWidgetUtils.MAX_THREE_TILE_NOIMAGE_TITLE_LEN;
                    layoutId = enter ? R.layout.appwidget_article_noimage_4_3_enter
                            : exit ? R.layout.appwidget_article_noimage_4_3_exit
                                    : R.layout.appwidget_article_noimage_4_3;
            }
            sLog.w("building text card, height = ", tileHeight, "max title len = ", maxTitleLength);
        }

        // -- truncate the title, preferably at a whitespace within the last quarter
        if (title.length() > maxTitleLength) {
            // The title is cut at the last whitespace within the final quarter of the limit. With
            // a limit of 40, indexes 40 down to 30 are searched; if none is whitespace, the cut is
            // made at 40. An ellipsis is then appended.
            int wbSearch = (int) (maxTitleLength * 0.75);
            int index = maxTitleLength;

            while (index >= wbSearch && !Character.isWhitespace(title.charAt(index))) {
                --index;
            }
            if (index < wbSearch) {
                index = -1;
            }

            title = title.substring(0, index == -1 ? maxTitleLength : index);
            title += "\u2026";
        }

        RemoteViews enterTile = new RemoteViews(fContext.getPackageName(), layoutId);

        enterTile.setTextViewText(R.id.appwidget_article_title, title);
        enterTile.setViewVisibility(R.id.appwidget_separator, hideSeparator ? View.INVISIBLE
                : View.VISIBLE);

        // The exit tile keeps the stored meta date so its age text matches what is already on
        // screen. Enter and static tiles stamp the current time.
        Date lastMeta;
        if (animation == EAnimation.DEFAULT_OUT) {
            lastMeta = widgetData.getArticleLastUpdated();
        } else {
            lastMeta = new Date();
            widgetData.setArticleLastUpdated(lastMeta);
        }

        // -- handle author / origin
        if (FeedlyWidgetUtils.isSiteWidget(fContext)) {
            enterTile.setViewVisibility(R.id.appwidget_site_icon, View.VISIBLE);
        }
        enterTile.setTextViewText(R.id.appwidget_article_source, articleMetaText(entry, lastMeta));

        if (entry.getEngagement() > 0) {
            int engageId;
            if (FeedlyWidgetUtils.isSiteWidget(fContext)) {
                engageId = R.id.appwidget_article_site_shares;
                enterTile.setViewVisibility(R.id.appwidget_article_source_spacer, View.VISIBLE);
                if (hasImage) {
                    String color = fContext.getString(R.string.appwidget_shares_color);
                    enterTile.setTextColor(engageId, Color.parseColor(color));
                }
            } else {
                engageId = R.id.appwidget_article_app_shares;
                enterTile.setViewVisibility(R.id.appwidget_article_source_spacer, View.GONE);
            }
            enterTile.setViewVisibility(engageId, View.VISIBLE);
            CharSequence engagement = engagementText(entry.getEngagement());
            enterTile.setTextViewText(engageId, engagement);
        } else {
            int engageId;
            if (FeedlyWidgetUtils.isSiteWidget(fContext)) {
                engageId = R.id.appwidget_article_site_shares;
                enterTile.setViewVisibility(R.id.appwidget_article_source_spacer, View.VISIBLE);
            } else {
                engageId = R.id.appwidget_article_app_shares;
                enterTile.setViewVisibility(R.id.appwidget_article_source_spacer, View.VISIBLE);
            }
            enterTile.setTextViewText(engageId, "");
            enterTile.setViewVisibility(engageId, View.GONE);
        }

        if (hasImage) {
            // -- handle image background. On API 19+ load the bitmap and set it directly, otherwise
            // point the view at the image file.
            if (FeedlyWidgetUtils.sIsApi19) {
                // On API 19+ the bitmap is decoded and embedded. Any exception, including a null
                // bitmap from decodeFile, falls back to a file URI.
                try {
                    Bitmap bitmap = BitmapFactory.decodeFile(entry.getImageLocation());
                    enterTile.setImageViewBitmap(R.id.appwidget_article_image, bitmap);
                    sLog.i("widget[", fWidgetId, "]: showing image for ", title,
                            " bitmap loaded from ", entry.getImageLocation(), " with size ", bitmap.getByteCount());

                } catch (Exception e) {
                    enterTile.setImageViewUri(R.id.appwidget_article_image, Uri.parse("file://"
                            + entry.getImageLocation()));
                    sLog.i("widget[", fWidgetId, "]: error showing image for ", title);
                }

            } else {
                enterTile.setImageViewUri(R.id.appwidget_article_image, Uri.parse("file://"
                        + entry.getImageLocation()));
                sLog.i("widget[", fWidgetId, "]: showing image " + entry.getImageLocation() + " for " + title);
            }

        } else {
            // -- handle background color
            int backgroundColor = entry.getTextBackground();
            sLog.i("drawing backgroundColor ", Integer.toHexString(backgroundColor));
            // One 1x1 bitmap per color is cached on this instance and stretched by the view.
            Bitmap bitmap = fBackgroundBitmaps.get(backgroundColor);
            if (bitmap == null) {
                sLog.d("creating bitmap for ", backgroundColor);
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                Canvas newCanvas = new Canvas(bitmap);
                newCanvas.drawColor(backgroundColor);
                fBackgroundBitmaps.put(backgroundColor, bitmap);
            }

            enterTile.setImageViewBitmap(R.id.appwidget_article_text_background, bitmap);
            sLog.i("widget[", fWidgetId, "]: text only article card for " + title);
        }

        return enterTile;
    }

    /**
     * Builds the text information for the secondary line of a text tile. This will be in the format
     * org/time - for example "original content / 4 days ago". Shares are not displayed in this
     * version of the meta display.
     * <p>
     * If the origin data is larger than 25 characters for tiles with no shown share count or 20
     * characters for tiles with a share count the string will be truncated with an ellipsis.
     * 
     * @param entry
     *            the entry data to use
     * @param metaDate
     *            the date to use as the 'now' for the meta string
     * @return the text that should be displayed next to the icon.
     */
    private CharSequence articleMetaText(FeedlyEntry entry, Date metaDate) {
        StringBuilder buf = new StringBuilder();
        // The share count takes room on the same line, so the origin gets 20 characters instead of
        // 25.
        int max = entry.getEngagement() > 0 ? 20 : 25;
        String txt = null;

        if (FeedlyWidgetUtils.isSiteWidget(fContext)) {
            txt = authorText(entry.getAuthor());
        }
        if (txt == null) {
            txt = entry.getOrigin().getTitle();
            if (txt == null) {
                txt = fContext.getString(R.string.appwidget_title_unknown);
            }
        }
        // Over-long origin text keeps max - 3 characters plus an ellipsis. For example, 25 becomes
        // 22 characters and "…".
        if (txt.length() > max) {
            max -= 3;
            buf.append(txt.substring(0, max));
            buf.append("\u2026");
        } else {
            buf.append(txt);
        }

        // -- add time
        if (entry.getPublished() != null) {
            buf.append(" / ");

            // -- use the largest fitting unit: moments, minutes, hours, days, months, years
            long diff = metaDate.getTime() - entry.getPublished().getTime();
            int quantity;

            // Units go moments (under 5 min), minutes, hours, days, months of 30 days (2592000000
            // ms) and years of 365 days (31536000000 ms). Each count is truncated, so 90 minutes
            // reads as 1 hour.
            if (diff < 300000) { // under 5 minutes
                buf.append("moments ago");

            } else if (diff < 3600000) {// under an hour
                quantity = (int) (diff / 60000);
                buf.append(fContext.getResources().getQuantityString(R.plurals.appwidget_minutes_ago,
                        quantity, quantity));
            } else if (diff < 86400000) {// less than a day
                quantity = (int) (diff / 3600000);
                buf.append(fContext.getResources().getQuantityString(R.plurals.appwidget_hours_ago,
                        quantity, quantity));
            } else if (diff < 2592000000L) {// less than a month
                quantity = (int) (diff / 86400000);
                buf.append(fContext.getResources().getQuantityString(R.plurals.appwidget_days_ago,
                        quantity, quantity));
            } else if (diff < 31536000000L) {// less than a year
                quantity = (int) (diff / 2592000000L);
                buf.append(fContext.getResources().getQuantityString(R.plurals.appwidget_months_ago,
                        quantity, quantity));
            } else {
                quantity = (int) (diff / 31536000000L);
                buf.append(fContext.getResources().getQuantityString(R.plurals.appwidget_years_ago,
                        quantity, quantity));
            }
        }

        return buf;
    }

    /**
     * Optionally mutate the author text that will appear in the meta data for a text card. This is
     * used to change "By John Doe" to simply "John Doe" and is configurable via a string resource.
     * 
     * @param author
     *            the author string from the feed (if present)
     * @return the author string to publish
     */
    private String authorText(String author) {
        String override = fContext.getResources().getString(R.string.appwidget_author_override);
        // A non-empty override replaces every author, even a null one.
        if (override != null && override.length() > 0) {
            return override;
        }

        if (author == null) {
            return null;
        }

        // Only the three listed casings of a leading "by " are stripped.
        if (author.startsWith("by ") || author.startsWith("BY ") || author.startsWith("By ")) {
            author = author.substring(3);
        }

        String asLowercase = fContext.getResources().getString(R.string.appwidget_author_lowercase);
        boolean lower = Boolean.valueOf(asLowercase);
        if (lower) {
            StringBuilder buf = new StringBuilder();
            boolean wasLetterOrDigit = true;
            int len = author.length();

            for (int i = 0; i < len; i++) {
                char c = author.charAt(i);
                // A letter is capitalised when it follows a non-alphanumeric character or starts
                // the string; everything else is lowercased. "JOHN O'DOE" becomes "John O'Doe".
                if (wasLetterOrDigit && Character.isLetter(c)) {
                    buf.append(Character.toUpperCase(c));
                    wasLetterOrDigit = false;
                } else {
                    buf.append(Character.toLowerCase(c));
                    wasLetterOrDigit = !Character.isLetterOrDigit(c);
                }
            }
            return buf.toString();
        }

        return author;
    }

    /**
     * Optionally mutate the engagement value to something other than a raw integer. For example,
     * this method can convert 5000 to "5k"
     * 
     * @param engagement
     *            the raw engagement value
     * @return the engagement string to insert into the meta data.
     */
    private String engagementText(int engagement) {
        // Values over 1000 are shown in thousands: 5000 is passed as 5 to the format. 101 to 1000
        // all read "100+", and 100 or less is shown as is.
        if (engagement > 1000) {
            return fContext.getResources().getString(R.string.appwidget_thousand_shares,
                    engagement / 1000);
        }

        if (engagement > 100) {
            return "100+";
        }

        return String.valueOf(engagement);
    }

    // ----------------------------------------------------------------------

    private void trackEvent(String action, String label) {
        if (FeedlyWidgetUtils.isSiteWidget(fContext)) {
            String feedId = fContext.getResources().getString(R.string.appwidget_feedId);
            FeedlyWidgetAnalyticsTracker.getInstance().trackEvent(feedId, action, label, 0, fContext);
        }
    }

    private void openApp() {
        // The install check runs once per provider instance; a miss is cached as false.
        if (fAppInstalled == null) {
            List<ApplicationInfo> apps = fContext.getPackageManager().getInstalledApplications(0);
            for (ApplicationInfo app : apps) {
                if (app.packageName.equals("com.welvavia.feedly")) {
                    fAppInstalled = true;
                    break;
                }
            }
        }
        if (fAppInstalled == null) {
            fAppInstalled = false;
        }

        Intent intent;
        if (fAppInstalled) {
            intent = fContext.getPackageManager().getLaunchIntentForPackage("com.welvavia.feedly");
            trackEvent("open_app", null);

        } else {
            String uri = "market://details?id=com.welvavia.feedly&referrer=utm_source%3Dwidget_icon%26utm_medium%3D"
                    + fContext.getPackageName() + "%26utm_campaign%3Dwidget";
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            trackEvent("open_store", null);
        }

        try {
            fContext.startActivity(intent);
        } catch (Exception e) {
            sLog.w("widget[", fWidgetId, "]: can't open the app ", intent, e);
        }
    }

    private void openPromo() {
        Intent intent;
        String label;

        switch (FeedlyWidgetData.getPromotionNum(fContext)) {
            default:
            // Promo numbers outside 0 to 2 fall through to the try-app case.
            case 3:
                label = "try_feedly";
                String uri = "market://details?id=com.welvavia.feedly&referrer=utm_source%3Dwidget_promo%26utm_medium%3D"
                        + fContext.getPackageName() + "%26utm_campaign%3Dwidget";
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                break;

            case 2:
                label = "explore_widgets";
                uri = "market://search?q=feedly widget&referrer=utm_source%3Dwidget_promo%26utm_medium%3D"
                        + fContext.getPackageName() + "%26utm_campaign%3Dwidget";
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                break;

            case 1:
                label = "share_widget";
                uri = "http://play.google.com/store/apps/details?id=" + fContext.getPackageName()
                        + "&referrer=utm_source%3Dwidget_promo%26utm_medium%3Dwidget%26utm_campaign%3Dwidget";

                intent = new Intent(Intent.ACTION_SEND);
                String message = fContext.getString(R.string.appwidget_share,
                        fContext.getString(R.string.app_name), uri);
                intent.putExtra(Intent.EXTRA_TEXT, message);
                intent.setType("text/plain");
                break;

            case 0:
                label = "rate_widget";
                uri = "market://details?id=" + fContext.getPackageName();
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                break;
        }

        trackEvent("open_promotion", label);

        try {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            fContext.startActivity(intent);
        } catch (Exception e) {}
    }

    // ----------------------------------------------------------------------
    // android life cycle methods

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        for (int id : appWidgetIds) {
            FeedlyWidgetData widgetData = FeedlyWidgetData.getWidgetData(context, id);
            widgetData.delete(context);
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        sLog.w("onDisabled");

        unregisterArticleAgeAlarm(context);
        FeedlyWidgetAnalyticsTracker.getInstance().dispatch();
        FeedlyWidgetAnalyticsTracker.getInstance().stop();

        if (sSessionObserver != null) {
            context.getContentResolver().unregisterContentObserver(sSessionObserver);
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        sLog.w("onEnabled: ", context.getPackageName());

        registerArticleAgeAlarm(context);
        if (sSessionObserver == null) {
            sSessionObserver = new SessionObserver(context);
        }
        context.getContentResolver().registerContentObserver(RemoteViewUtils.SESSION_URI, false, sSessionObserver);

        HttpUtil.init(context);
    }

    private void registerArticleAgeAlarm(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, FeedlyWidgetProvider.class);
        intent.setAction(FeedlyWidgetUtils.INTENT_ARTICLE_AGE_ALARM);
        // The same action and request code are used for registering and cancelling, so cancel
        // matches the same pending intent.
        PendingIntent pendingIntent = FeedlyWidgetUtils.buildPendingIntent(context, 0, intent);

        long execute = System.currentTimeMillis() + 5000;
        int[] widgetIds = FeedlyWidgetData.getConfiguredWidgetIds(context);

        // -- delay the first alarm by a full interval if there are no widgets
        if (widgetIds.length == 0) {
            execute += FeedlyWidgetUtils.ARTICLE_AGE_REFRESH_INTERVAL;
        }
        alarmMgr.setInexactRepeating(AlarmManager.RTC, execute,
                FeedlyWidgetUtils.ARTICLE_AGE_REFRESH_INTERVAL, pendingIntent);

        sLog.i("article age alarm set for ", new Date(execute));
    }

    private void unregisterArticleAgeAlarm(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, FeedlyWidgetProvider.class);
        intent.setAction(FeedlyWidgetUtils.INTENT_ARTICLE_AGE_ALARM);
        PendingIntent pendingIntent = FeedlyWidgetUtils.buildPendingIntent(context, 0, intent);
        alarmMgr.cancel(pendingIntent);

        sLog.i("article age alarm disbled ");
    }

    @SuppressLint("NewApi")
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId, Bundle newOptions) {
        // Option changes are handled only on API 16+.
        if (!FeedlyWidgetUtils.sIsApi16) {
            sLog.w("options can't be updated pre v16!");
            return;
        }

        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        fWidgetId = appWidgetId;
        fMgr = appWidgetManager;
        fContext = context;

        FeedlyWidgetData widgetData = FeedlyWidgetData.getWidgetData(fContext, appWidgetId);
        // A missing card type is rebuilt from stored data: article if a position is set, otherwise
        // splash. A refresh is requested unless a download is already running.
        if (widgetData.getCardType() == null) {
            if (widgetData.getState() != EWidgetState.ENTRIES_DOWNLOADING) {
                downloadArticles(widgetData.getLastRefreshed(), true, true, "options changed");
            }
            if (widgetData.getCurrentArticlePos() >= 0) {
                widgetData.setCardType(ECardType.ARTICLE);
            } else {
                widgetData.setCardType(ECardType.SPLASH);
            }
        }
        RemoteViews transView = new RemoteViews(fContext.getPackageName(), R.layout.appwidget_transition);

        transView.removeAllViews(R.id.appwidget_transition);

        RemoteViews enterTile = buildCard(EAnimation.NONE);
        transView.addView(R.id.appwidget_transition, enterTile);

        updateWidgetView(transView);
    }

    // ----------------------------------------------------------------------
    // private data types

    private enum EAnimation {
        DEFAULT_IN, DEFAULT_OUT, NONE
    }

    // ----------------------------------------------------------------------

    private static class SessionObserver extends ContentObserver {
        private final Context fCtx;
        private long fLastSession = 0;

        public SessionObserver(Context ctx) {
            super(new Handler());
            fCtx = ctx;
        }

        @Override
        public void onChange(boolean selfChange) {
            long now = System.currentTimeMillis();
            // Changes arriving within 5 seconds of the last handled one are ignored, so one app
            // session sends a single download broadcast.
            if (now - fLastSession > 5000) {
                fLastSession = now;
                sLog.i("app session complete, requesting download");
                Intent intent = new Intent(fCtx, FeedlyWidgetProvider.class);
                intent.setAction(FeedlyWidgetUtils.INTENT_SESSON_DONE);
                fCtx.sendBroadcast(intent);
            } else {
                sLog.w("duplicate download requested after app session complete, ignoring");
            }
        }
    }
}
