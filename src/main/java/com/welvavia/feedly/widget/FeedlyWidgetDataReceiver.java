/*
 * Handles remote data broadcasts for the home screen widget and keeps each widget's stored entry
 * list up to date. An entries message is merged into the stored list, then image downloads are
 * requested for the entries picked for display. An image message is handed to an ImageWriter on an
 * executor. onReceive writes the context and widget id into fields before calling either handler,
 * because both handlers read those fields rather than parameters. Every entries message, whatever
 * its status, ends by updating the widget state and broadcasting a refresh to
 * FeedlyWidgetProvider.
 */
package com.welvavia.feedly.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.welvavia.feedlyremotelib.ImageDownloadOptions;
import com.welvavia.feedlyremotelib.Logger;
import com.welvavia.feedlyremotelib.RemoteViewDataService;
import com.welvavia.feedlyremotelib.RemoteViewUtils;
import com.welvavia.feedlyremotelib.entry.EFeedlyEntryState;
import com.welvavia.feedlyremotelib.entry.FeedlyEntry;
import com.welvavia.feedlyremotelib.entry.FeedlyEntryAlternate;
import com.welvavia.feedlyremotelib.message.EntriesDownloadedMessage;
import com.welvavia.feedlyremotelib.message.IRemoteViewMessage;
import com.welvavia.feedlyremotelib.message.ImageDownloadedMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class FeedlyWidgetDataReceiver extends BroadcastReceiver {
    private static final Logger sLog = Logger.getLogger("widget.data.receiver");
    private final RemoteViewDataService fDataService = new RemoteViewDataService();
    private Context fContext;
    private int fWidgetId;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        sLog.i( getClass().getName(), " onReceive: ", action );

        // Only remote data broadcasts are processed; any other action is logged and then ignored.
        if (action.equals(RemoteViewUtils.INTENT_REMOTE_DATA)) {
            IRemoteViewMessage msg = (IRemoteViewMessage) intent.getSerializableExtra(RemoteViewUtils.INTENT_EXTRA_MSG);
            fContext = context;

            // The extra must match the message type: type 0 carries an EntriesDownloadExtra and
            // type 1 an ImageDownloadExtra. Messages of any other type are dropped.
            if (msg.type() == 0) { // EntryDownloadEvent
                EntriesDownloadExtra extra = (EntriesDownloadExtra)
                        intent.getSerializableExtra(RemoteViewUtils.INTENT_EXTRA_EXTRA);
                // The field is set before the handler runs because the handlers and their logging
                // take the widget id from it.
                fWidgetId = extra.getWidgetId();
                onEntriesDownloaded((EntriesDownloadedMessage) msg, extra);
            } else if (msg.type() == 1) { // Image Downloaded event
                ImageDownloadExtra extra = (ImageDownloadExtra)
                        intent.getSerializableExtra(RemoteViewUtils.INTENT_EXTRA_EXTRA);
                fWidgetId = extra.getWidgetId();
                onImageDownloaded((ImageDownloadedMessage) msg, extra);
            }
        }
    }

    /**
     * The image may be null; that case is logged and still passed on to the writer.
     */
    private void onImageDownloaded(final ImageDownloadedMessage msg, final ImageDownloadExtra extra) {
        sLog.i(fWidgetId, ": received image event for ", extra.getEntryId(), ". image exists == ", (msg.getImage() != null));

        new ImageWriter(fContext, fWidgetId, extra.getEntryId(), msg.getImage()).executeOnExecutor(FeedlyWidgetUtils.EXECUTOR_IMAGE_WRITER);
    }

    /**
     * The message status decides the widget state, and only a successful load changes the stored
     * entries. On a successful load, the new list and current position are saved and image
     * downloads are started for the chosen entries.
     */
    private void onEntriesDownloaded(final EntriesDownloadedMessage msg, final EntriesDownloadExtra extra) {
        sLog.i( "onEntriesDownloaded");

        LinkedList<FeedlyEntry> oldEntries = null;
        List<FeedlyEntry> newEntries = null;

        // get widget
        final FeedlyWidgetData widgetData = FeedlyWidgetData.getWidgetData(fContext, fWidgetId);
        int curPos = -1;

        EWidgetState state;

        // Status 2 maps to an auth token failure and 0 to loaded data. Any other value counts as a
        // download failure.
        if (msg.getStatus() == 2) {
            state = EWidgetState.AUTH_TOKEN_FAILURE;
        } else if (msg.getStatus() == 0) {
            state = EWidgetState.DATA_LOADED;
        } else {
            state = EWidgetState.DOWNLOAD_FAILURE;
        }

        // Failure states skip all entry handling and go straight to the state update at the end.
        if (state == EWidgetState.DATA_LOADED) {
            oldEntries = widgetData.getFeedlyEntries();
            List<FeedlyEntry> downloadedEntries = msg.getEntries();

            final List<FeedlyEntry> filteredEntries = new ArrayList<>();

            Set<String> oldEntryIdSet = new HashSet<>();

            // ids of the old entries; after filtering, only those no longer unread in the app remain
            Set<String> unreadInAppIdSet = new HashSet<>();

            // Null when nothing has been stored for this widget yet; both id sets then stay empty.
            List<FeedlyEntry> storedEntries = widgetData.getFeedlyEntries();
            if (storedEntries != null) {
                for (FeedlyEntry entry : storedEntries) {
                    oldEntryIdSet.add(entry.getId());
                    unreadInAppIdSet.add(entry.getId());
                }
            }

            // Every downloaded entry is marked LOADING, and the merge below picks its candidates
            // by that state. Stored ids that reappear are taken out of unreadInAppIdSet. For
            // example, stored {a,b,c} and downloaded {b,d} leave the set as {a,c}.
            for (FeedlyEntry entry : downloadedEntries) {
                entry.setState(EFeedlyEntryState.LOADING);

                final String entryId = entry.getId();

                if (unreadInAppIdSet.remove(entryId)) {
                    sLog.d("entry unread in app ", metaInfo(entry));
                } else {
                    sLog.d("entry read in app or new" ,  metaInfo(entry));
                }

                // Only keep this entry if we haven't seen it before
                if (oldEntryIdSet.contains(entryId)) {
                    sLog.d("discarding entry - already read " , metaInfo(entry));
                } else {
                    filteredEntries.add(entry);
                    sLog.v( "keeping entry for category " , widgetData.getCategory() , ": ", metaInfo(entry));
                }
            }

            // First load with no stored list: scoring gets no previous entry, and its flag is true
            // unless this is a site widget. If the download is empty, newEntries stays null and
            // nothing is saved below.
            if (oldEntries == null) {
                newEntries = null;
                sLog.i("widget[", fWidgetId, "]: new entries");
                if (!downloadedEntries.isEmpty()) {
                    FeedlyWidgetUtils.scoreEntries(downloadedEntries, null, (!FeedlyWidgetUtils.isSiteWidget(fContext)));
                    List<FeedlyEntry> tmp = downloadedEntries;
                    // The cut comes after scoring, so it keeps the first entries in whatever order
                    // scoreEntries leaves. For example, with 5 entries and a limit of 3, entries
                    // 0–2 are kept and 3–4 are only logged.
                    if (downloadedEntries.size() > FeedlyWidgetUtils.NUM_VISIBLE_CARDS) {
                        tmp = downloadedEntries.subList(0, FeedlyWidgetUtils.NUM_VISIBLE_CARDS);
                    }
                    for (FeedlyEntry entry : tmp) {
                        sLog.d("adding ", metaInfo(entry));
                    }
                    for (int i = tmp.size(); i < downloadedEntries.size(); i++) {
                        sLog.d("not adding " , metaInfo(downloadedEntries.get(i)));
                    }
                    // fill in all cards we can
                    oldEntries = new LinkedList<>(tmp);
                    // set next article
                    newEntries = tmp;
                }
            } else if (downloadedEntries != null) {
                sLog.i("widget[", fWidgetId, "]: merging entries");
                // The saved position indexes the stored list, which the loop below shrinks.
                curPos = widgetData.getCurrentArticlePos();

                // The loop runs backwards so that removing an item does not shift the indexes
                // still to be visited. Each removal before curPos moves curPos down one so it
                // keeps pointing at the same article. For example, with curPos 3 and a hidden
                // entry at index 1, curPos becomes 2. Removing the current entry itself moves
                // curPos to the entry before it (-1 if none).
                for (int i = oldEntries.size() - 1; i >= 0; i--) {
                    FeedlyEntry entry = oldEntries.get(i);
                    if (!entry.getState().visible()) {
                        entry = oldEntries.remove(i);
                        sLog.d("discarding stale entry ", metaInfo(entry));
                        if (i <= curPos) {
                            curPos--;
                        }
                    } else if (unreadInAppIdSet.contains(entry.getId())) {
                        // Mark this entry locally as having been read, but only if it is
                        // not one of the new entries about to be downloaded.
                        sLog.d("mark entry as read ", metaInfo(entry));
                        entry.setRead(true);
                    }
                }
                // Stored entries that survive come first, in their order, followed by downloaded
                // entries whose ids are not among them. For example, surviving [a,b] and
                // downloaded [b,d,e] give merged [a,b,d,e] and allEntryIds {a,b,d,e}.
                List<FeedlyEntry> mergedEntries = new ArrayList<>();

                final Set<String> oldEntryIds = new HashSet<>();

                for (FeedlyEntry entry : oldEntries) {
                    mergedEntries.add(entry);
                    oldEntryIds.add(entry.getId());
                }

                // ids of all entries we know about, old and just downloaded
                final Set<String> allEntryIds = new HashSet<>(oldEntryIds);

                for (FeedlyEntry entry : downloadedEntries) {
                    if (!oldEntryIds.contains(entry.getId())) {
                        mergedEntries.add(entry);
                        allEntryIds.add(entry.getId());
                    }
                }

                // remove stale images from disk
                widgetData.removeStaleImages(fContext, allEntryIds);

                // This must come after the pruning loop so that curPos indexes the pruned list. A
                // position of -1 means there is no previous entry.
                final FeedlyEntry prevEntry = curPos < 0 ? null : oldEntries.get(curPos);
                FeedlyWidgetUtils.scoreEntries(mergedEntries, prevEntry, (!FeedlyWidgetUtils.isSiteWidget(fContext)));
                List<FeedlyEntry> tmp = new ArrayList<>();
                // n counts every merged entry examined, not only the ones added, so only the first
                // NUM_VISIBLE_CARDS merged entries are looked at. For example, with a limit of 3
                // and merged [a(stored state), d, e, f(LOADING)], only a, d and e are checked, and
                // d and e are added.
                int n = 0;
                for (FeedlyEntry entry : mergedEntries) {
                    if (entry.getState() == EFeedlyEntryState.LOADING) {
                        tmp.add(entry);
                        sLog.d("adding ", metaInfo(entry));
                    }
                    n++;
                    if (n == FeedlyWidgetUtils.NUM_VISIBLE_CARDS) {
                        break;
                    }
                }
                newEntries = tmp;
                // Each entry is added at the same index, so the block ends up reversed. For
                // example, [a,b,c] with curPos 1 and new [d,e] becomes [a,b,d,c] and then
                // [a,b,e,d,c].
                int insertPos = curPos + 1;

                sLog.w("widget[", fWidgetId, "]: insertion pos = ", insertPos, " adding ", newEntries.size(), " new entries");

                for (FeedlyEntry entry : newEntries) {
                    sLog.w("widget[", fWidgetId, "]:inserting ", entry.getId(), " ", entry.getTitle());
                    oldEntries.add(insertPos, entry);
                }
            }

            // In the merge branch newEntries is never null. In the first-load branch it is null
            // only when nothing was downloaded.
            if (newEntries != null) {
                widgetData.setGoogleEntries(oldEntries);

                widgetData.setCurrentArticlePos(curPos);
                if (!newEntries.isEmpty()) {
                    // The auto-transition flag from the request extra goes only to the first entry
                    // of the new list.
                    final FeedlyEntry lastEntry = newEntries.get(0);
                    lastEntry.setAutoTransition(extra.getAutoTransition());
                }

                float pixelDensity = fContext.getResources().getDisplayMetrics().density;

                // begin downloading images
                int imageWidth = (int) (304.0f * pixelDensity - 5.0f);
                int imageHeight = (int) ((88 * Math.max(2, FeedlyWidgetUtils.getTileHeight(fContext, fWidgetId)) + 8) * pixelDensity - 11.0f);

                // download images for the new entries
                for (FeedlyEntry entry : newEntries) {
                    sLog.d("downloading image for ", metaInfo(entry));

                    // Takes the first alternate whose type contains "html". It stays null when
                    // there are no alternates or none match.
                    String link = null; // full article url
                    // get entry url
                    if (entry.getAlternate() != null) {
                        for (FeedlyEntryAlternate alternate : entry.getAlternate()) {
                            if (alternate.getType().contains("html")) {
                                link = alternate.getHref();
                                break;
                            }
                        }
                    }

                    final ImageDownloadExtra imageExtra = new ImageDownloadExtra();
                    imageExtra.setEntryId(entry.getId());
                    imageExtra.setWidgetId(fWidgetId);

                    ImageDownloadOptions opt = new ImageDownloadOptions();

                    opt.setDownloadCategory("homescreen_widget");
                    opt.setEntryId(entry.getId());
                    opt.setEntryUrl(link);
                    opt.setImageUrls(entry.getImageUrls());
                    opt.setExtra(imageExtra);

                    // use high resolution images
                    if (pixelDensity > 1.0f) {
                        opt.setFlex(0.5f);
                    }
                    opt.setHeight(imageHeight);

                    // This list replaces the URLs set on the options above. A visual with no
                    // edge-cache URL contributes its plain URL. A visual with an edge-cache URL
                    // sets that URL separately and leaves the list empty. With no visual, the
                    // entry's image URLs are used.
                    List<String> tmpImageUrls = new ArrayList<>();

                    // set visual url
                    if (entry.getVisual() != null) {
                        if (TextUtils.isEmpty(entry.getVisual().getEdgeCacheUrl())) {
                            tmpImageUrls.add(entry.getVisual().getUrl());
                        } else {
                            opt.setEdgeCacheUrl(entry.getVisual().getEdgeCacheUrl());
                        }
                    } else if (entry.getImageUrls() != null) {
                        tmpImageUrls.addAll(entry.getImageUrls());
                    }
                    opt.setImageUrls(tmpImageUrls);

                    opt.setSession(null);
                    opt.setWidth(imageWidth);

                    // Each request carries an ImageDownloadExtra holding the entry and widget ids,
                    // which is the extra onReceive reads for image broadcasts.
                    fDataService.downloadImage(fContext, opt);
                }

            }
        }

        // On failure, the refresh time is put back to the value saved before the download started,
        // so a failed attempt does not count as a refresh.
        widgetData.setState(state);
        if (state != EWidgetState.DATA_LOADED) {
            // set last refreshed
            widgetData.setLastRefreshed(new Date(extra.getPrevLastRefreshed()));
        }

        // broadcast
        Intent refresh = FeedlyWidgetUtils.buildIntent(FeedlyWidgetProvider.class, fContext, fWidgetId, FeedlyWidgetUtils.INTENT_REFRESH);
        // Sent for every outcome, including failures, so the provider always redraws with the new
        // state.
        fContext.sendBroadcast(refresh);
    }

    /**
     * Builds log text of title, age and id. Any exception stops the text early instead of
     * interrupting entry processing.
     */
    private String metaInfo(FeedlyEntry e) {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append(e.getTitle());
            sb.append(" ");
            sb.append(ageInfo(e.getPublished()));
            sb.append(" ");
            sb.append(e.getId());
        } catch (Exception ex) {
            // log info only, partial output is fine
        }
        return sb.toString();
    }

    /**
     * Buckets the age of a date: under 5 minutes, whole minutes under an hour, hours under a day,
     * days under 30 days, 30-day months under 365 days, then years. For example, 90 minutes gives
     * "1h" and 45 days gives "1mon". Future dates give a negative age and so "moments ago".
     */
    private String ageInfo(Date date) {
        if (date == null) {
            return "null";
        }
        final long now = System.currentTimeMillis();
        final long ms = now - date.getTime();
        final String ret;
        if (ms < 1000L * 60 * 5) {
            ret = "moments ago";
        } else if (ms < 1000L * 60 * 60) {
            ret = ((int) (ms / (1000L * 60))) + "min";
        } else if (ms / (1000L * 60 * 60 * 24) < 1) {
            ret = ((int) (ms / (1000L * 60 * 60))) + "h";
        } else if (ms / (1000L * 60 * 60 * 24 * 30) < 1) {
            ret = ((int) (ms / (1000L * 60 * 60 * 24))) + "d";
        } else if (ms / (1000L * 60 * 60 * 24 * 365) < 1) {
            ret = ((int) (ms / (1000L * 60 * 60 * 24 * 30))) + "mon";
        } else {
            ret = ((int) (ms / (1000L * 60 * 60 * 24 * 365))) + "y";
        }
        return ret;
    }
}
