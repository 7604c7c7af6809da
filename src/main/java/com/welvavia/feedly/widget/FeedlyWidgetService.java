/*
 * Handles widget intents one at a time on the IntentService worker thread. For each configured
 * widget id it schedules the next alarm to FeedlyWidgetProvider when a refresh interval is set. It
 * then requests an entry download, unless the download is unforced and the last refresh is too
 * recent. downloadArticles saves the previous refresh time in the download extra and stamps the
 * widget as refreshed now. It also registers the shared FeedlyWidgetDataReceiver before asking
 * RemoteViewDataService for entries, so the result broadcast can reach it.
 */
package com.welvavia.feedly.widget;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.welvavia.feedlyremotelib.EntryDownloadOptions;
import com.welvavia.feedlyremotelib.HttpUtil;
import com.welvavia.feedlyremotelib.Logger;
import com.welvavia.feedlyremotelib.RemoteViewDataService;
import com.welvavia.feedlyremotelib.RemoteViewUtils;

import java.util.Date;

public class FeedlyWidgetService extends IntentService {
    /**
     * One receiver instance serves every widget; each broadcast overwrites its context and
     * widget-id fields.
     */
    static final FeedlyWidgetDataReceiver sDataReceiver = new FeedlyWidgetDataReceiver();
    private static final Logger sLog = Logger.getLogger("widget.service");
    private final RemoteViewDataService fDataService = new RemoteViewDataService();

    public FeedlyWidgetService() {
        super("widget.service");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so HTTP setup is done before the first
        // download.
        HttpUtil.init(this);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        sLog.i("service starting");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sLog.i("service stopping");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final int[] appWidgetIds = FeedlyWidgetUtils.getAppWidgetIds(intent);
        if (appWidgetIds == null) {
            return;
        }
        for (final int appWidgetId : appWidgetIds) {

            final FeedlyWidgetData data = FeedlyWidgetData.getWidgetData(getApplicationContext(), appWidgetId);

            //check validity
            if (!isWidgetIdValid(data, appWidgetId)) {
                sLog.w("widget[", appWidgetId, "] does not exist!");
                continue;
            }

            final AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

            // alarm indicates times to auto transition
            final Intent refresh = FeedlyWidgetUtils.buildIntent(FeedlyWidgetProvider.class, getApplicationContext(), appWidgetId, FeedlyWidgetUtils.INTENT_ALARM);

            // for use later on
            refresh.putExtra(FeedlyWidgetUtils.EXTRA_AUTO_TRANSITION, true);

            final long alarmInterval = data.getRefreshInterval();

            // A zero or negative interval schedules nothing. RTC alarms do not wake a sleeping
            // device. For example, a 30-minute interval fires at now + 1,800,000 ms.
            if (alarmInterval > 0) {
                PendingIntent pendingRefresh = FeedlyWidgetUtils.buildPendingIntent(this, appWidgetId, refresh);

                final long refreshTime = System.currentTimeMillis() + alarmInterval;
                // next alarm
                alarmManager.set(AlarmManager.RTC, refreshTime, pendingRefresh);
                sLog.i("alarm set for ", new Date(refreshTime));
            } else {
                sLog.d("no periodic refresh");
            }

            if (!intent.hasExtra(FeedlyWidgetUtils.EXTRA_AUTO_TRANSITION)) {
                sLog.w("no auto-transition extra on intent!");
            }
            // An intent without the extra is treated as auto-transition false.
            boolean autoTransition = intent.getBooleanExtra(FeedlyWidgetUtils.EXTRA_AUTO_TRANSITION, false);
            boolean force = intent.getBooleanExtra(FeedlyWidgetUtils.EXTRA_FORCE_DOWNLOAD, false);

            // download articles
            sLog.i("downloading articles, auto=", autoTransition);

            if (!force) {
                long timeSinceRefresh = System.currentTimeMillis() - data.getLastRefreshed().getTime();
                // Equal counts as too soon: if the elapsed time is exactly the interval, the
                // refresh is skipped.
                if (timeSinceRefresh <= FeedlyWidgetUtils.CARD_REFRESH_INTERVAL) {
                    sLog.d("cancelling refresh, last refresh was ", data.getLastRefreshed());
                } else {
                    downloadArticles(force, autoTransition, appWidgetId);
                }
            } else {
                downloadArticles(force, autoTransition, appWidgetId);
            }
        }
    }


    /**
     * Downloads articles for the given widget
     */
    private void downloadArticles(boolean forced, final boolean autoTransition, final int widgetId) {
        final FeedlyWidgetData widgetData = FeedlyWidgetData.getWidgetData(this, widgetId);

        final EntriesDownloadExtra extra = new EntriesDownloadExtra();
        // This must be read before the stamp below overwrites it; the receiver restores it if the
        // download fails.
        extra.setPrevLastRefreshed(widgetData.getLastRefreshed().getTime());
        extra.setWidgetId(widgetId);
        extra.setAutoTransition(autoTransition);

        // Stamping now, before any result arrives, means another unforced intent within the
        // interval is skipped even while this download is still pending.
        widgetData.setLastRefreshed(new Date());

        final EntryDownloadOptions opt = new EntryDownloadOptions();
        opt.setCount(FeedlyWidgetUtils.NUM_DOWNLOAD_ENTRIES);
        opt.setDownloadCategory("homescreen_widget");
        opt.setExtra(extra);
        opt.setMix(false);

        // A site widget streams a fixed feed id with read entries included and no session. A
        // category widget streams its stored category, unread entries only, with the app session.
        if (FeedlyWidgetUtils.isSiteWidget(this)) { // site widget
            opt.setStreamId(getResources().getString(R.string.appwidget_feedId));
            opt.setUnreadOnly(false);
        } else { // category widget
            opt.setStreamId(widgetData.getCategory());
            opt.setSession(RemoteViewUtils.getSession(getApplicationContext()));
            opt.setUnreadOnly(true);
        }

        // Registration happens before the download starts, so the result broadcast has a receiver.
        registerDataReceiver(this.getApplicationContext());
        // download entries
        fDataService.downloadEntries(this, opt);
    }

    /**
     * Registers the data receiver for the widget
     */
    static void registerDataReceiver(Context context) {
        sLog.w("registering ", sDataReceiver);
        IntentFilter f = new IntentFilter();
        f.addAction(RemoteViewUtils.INTENT_REMOTE_DATA);
        f.addCategory("homescreen_widget");

        LocalBroadcastManager r = LocalBroadcastManager.getInstance(context);
        // Unregistering first means repeated calls leave a single registration, which matters
        // because every download calls this.
        r.unregisterReceiver(sDataReceiver);
        r.registerReceiver(sDataReceiver, f);
    }

    /**
     * True only when the id appears in the configured widget ids; a null list gives false.
     */
    private boolean isWidgetIdValid(final FeedlyWidgetData data, final int appWidgetId) {
        boolean valid = false;

        // check if widget id is valid
        int[] currentWidgetIds = FeedlyWidgetData.getConfiguredWidgetIds(getApplicationContext());
        if (currentWidgetIds != null) {
            for (int currentId : currentWidgetIds) {
                if (currentId == appWidgetId) {
                    valid = true;
                    break;
                }
            }
        }

        return valid;
    }
}
