/*
 * Runs as the configuration screen for a newly placed widget and reads the single widget id from
 * the launching intent. For the site widget it goes straight to a refresh-interval list. Otherwise
 * an AsyncTask builds a category list from the user's category ordering and subscriptions, and the
 * user picks a category and then an interval. Each pick is written to the widget's stored data.
 * The result stays RESULT_CANCELED until finishAndRefreshWidget sets RESULT_OK and fSuccess; the
 * overridden finish then either starts the refresh service or deletes the widget's stored data.
 */
package com.welvavia.feedly.widget;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.welvavia.feedlyremotelib.HttpUtil;
import com.welvavia.feedlyremotelib.Logger;
import com.welvavia.feedlyremotelib.RemoteRequest;
import com.welvavia.feedlyremotelib.RemoteViewUtils;
import com.welvavia.feedlyremotelib.SessionInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedlyWidgetConfigure extends ListActivity {

    private static final Logger sLog = Logger
            .getLogger("widget.cfg");

    /**
     * Id of the widget being configured; stays INVALID_APPWIDGET_ID when the intent does not carry
     * exactly one id.
     */
    private int fWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * Set only by finishAndRefreshWidget, and read by finish to choose between refreshing and
     * deleting.
     */
    private boolean fSuccess;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        HttpUtil.init(this);

        // Set first, so leaving the screen any other way reports cancellation to the widget host.
        setResult(RESULT_CANCELED);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        fWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        if (extras != null) {
            int[] widgetIds = FeedlyWidgetUtils.getAppWidgetIds(intent);
            // Zero ids, or more than one, are treated as missing.
            fWidgetId = (null == widgetIds || widgetIds.length != 1) ? AppWidgetManager.INVALID_APPWIDGET_ID
                    : widgetIds[0];
        }

        // If they gave us an intent without the widget id, just bail.
        if (fWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // finish does not end onCreate, so the layout below is still set up; with fSuccess
            // false and no valid id, the overridden finish only logs.
            finish();
        }
        final boolean isSiteWidget = FeedlyWidgetUtils.isSiteWidget(this);
        // If this is the site widget, show the dialog but don't download, else
        // if this is the app widget, show the dialog and download, cause it
        // requires selection.
        setContentView(R.layout.appwidget_configure);
        getListView().setTextFilterEnabled(true);
        if (isSiteWidget) {
            configureSiteWidget();
        } else {
            // Without a session the toast is shown, but the loader still runs and returns only the
            // "all" entry.
            if (RemoteViewUtils.getSession(getApplicationContext()) == null)
                Toast.makeText(getApplicationContext(), "Please login in the app first", Toast.LENGTH_SHORT).show();
            configureAppWidget();
        }
    }

    public void configureSiteWidget() {
        // The site widget downloads nothing, so the spinner is hidden before the interval list
        // appears.
        findViewById(R.id.appwidget_progressBar).setVisibility(View.GONE);
        collectRefreshInterval();
    }

    public void configureAppWidget() {
        setTitle(getString(R.string.appwidget_cfg_select_category));
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                    long id) {
                // update the info
                FeedlyWidgetData widgetData = FeedlyWidgetData.getWidgetData(
                        getApplicationContext(), fWidgetId);
                // Stores the id of the tapped category, not its label.
                widgetData.setCategory(((Category)parent.getAdapter().getItem(position)).fId);
                collectRefreshInterval();
            }
        });
        // Passing true allows one silent retry if loading fails.
        loadSubscriptions(true);
    }

    private void collectRefreshInterval() {
        ListView listView = getListView();
        // Values are in milliseconds, with -1 for never; daily is 60000 * 60 * 24 = 86,400,000,
        // which fits in an int.
        final RefreshIntervalOption[] intervals = new RefreshIntervalOption[] {
                new RefreshIntervalOption(getString(R.string.appwidget_cfg_never), -1),
                new RefreshIntervalOption(getString(R.string.appwidget_cfg_30_min), 60000 * 30),
                new RefreshIntervalOption(getString(R.string.appwidget_cfg_1_hour), 60000 * 60),
                new RefreshIntervalOption(getString(R.string.appwidget_cfg_daily), 60000 * 60 * 24)
        };
        setListAdapter(new ArrayAdapter<RefreshIntervalOption>(this, R.layout.appwidget_configure_li,
                intervals));
        getListView().setVisibility(View.VISIBLE);
        setTitle(getString(R.string.appwidget_cfg_select_refresh_interval));

        // Replaces the category click listener, since both steps reuse the same ListView; position
        // indexes intervals directly because the adapter holds that array in order.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                    long id) {
                // update the info
                FeedlyWidgetData widgetData = FeedlyWidgetData.getWidgetData(
                        getApplicationContext(), fWidgetId);
                widgetData.setRefreshInterval(intervals[position].millis());
                finishAndRefreshWidget();
            }
        });
    }

    private void loadSubscriptions(boolean performRetry) {
        // Each call creates a new task, because an AsyncTask instance can be executed only once.
        new SubscriptionLoader(performRetry).execute();
    }

    @Override
    public void finish() {
        // On success the widget service is asked to refresh this widget. On cancellation with a
        // valid id, the widget's stored data is deleted. With an invalid id neither happens.
        if (fSuccess) {
            // start the widget service to refresh the newly configured widget
            Intent intent = FeedlyWidgetUtils.buildIntent(FeedlyWidgetService.class,
                    getApplicationContext(), fWidgetId, FeedlyWidgetUtils.INTENT_REFRESH);

            // Marks this first refresh with the auto-transition extra.
            intent.putExtra(FeedlyWidgetUtils.EXTRA_AUTO_TRANSITION, true);
            startService(intent);
        } else if (fWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // clear the widget data
            FeedlyWidgetData.getWidgetData(getApplicationContext(), fWidgetId)
                    .delete(getApplicationContext());
        }
        sLog.i("finished configuration of widget[", fWidgetId, "], success = ",
                fSuccess);
        super.finish();
    }

    private void finishAndRefreshWidget() {
    	// The widget starts on the splash card in the downloading state before its id is
    	// registered as configured.
    	FeedlyWidgetData widgetData = FeedlyWidgetData.getWidgetData(getApplicationContext(), fWidgetId);
    	widgetData.setCardType(ECardType.SPLASH);
    	widgetData.setState(EWidgetState.ENTRIES_DOWNLOADING);
    	
    	FeedlyWidgetData.addConfiguredWidgetId(this, fWidgetId);
    	
        // initialise the promotion date if it was never set
        if (FeedlyWidgetData.getLastPromotionDate(this).getTime() == 0) {
           FeedlyWidgetData.setLastPromotionDate(this, new Date());
        }
        
    	final Intent resultValue = new Intent();
        // RESULT_OK with the widget id tells the host to keep the widget.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, fWidgetId);
        setResult(RESULT_OK, resultValue);
        
        // Must be set before finish, which reads it to choose the refresh over deletion.
        fSuccess = true;
        finish();
    }

    /**
     * Builds the category list on a background thread and shows it in onPostExecute; a null result
     * means loading failed.
     */
    private class SubscriptionLoader extends
            AsyncTask<Void, Void, List<Category>> {

        /**
         * Whether a failed load may be retried once.
         */
        private final boolean fRetry;

        public SubscriptionLoader(boolean performRetry) {
            fRetry = performRetry;
        }

        protected List<Category> doInBackground(Void... params) {
            SessionInfo session = RemoteViewUtils.getSession(getApplicationContext());
            List<Category> categories = null;
            try {
                categories = new ArrayList<Category>();
                if (session != null) {
                    final RemoteRequest request = new RemoteRequest();
                    request.setAuthRequired(true);
                    request.setMethod(RemoteRequest.EMethod.GET);
                    request.setOutputFormat(RemoteRequest.EOutputFormat.STRING);
                    request.setSession(session);

                    Set<Category> seenCategories = new HashSet<Category>();
                    Set<Category> unseenCategories = new HashSet<Category>();

                    // first, get the category order
                    Object catOrder = null;
                    String jsonOrder;
                    try {
                        // The ck parameter holds the current time, so each request URL is
                        // distinct.
                        request.setUrl("https://cloud.feedly.com/v3/preferences"
                                + "?ck=" + System.currentTimeMillis());
                        jsonOrder = HttpUtil.doRequest(request).getString();
                        catOrder = new JSONObject(jsonOrder)
                                .opt("categoriesOrdering");
                    } catch (Exception e) {
                        // A failed ordering fetch is only logged; the list is then built from
                        // subscriptions alone.
                        sLog.w("error reading category order", e);
                    }
                    JSONArray array = null;
                    if (catOrder != null) {
                        // The ordering may arrive as a JSON array or as a string holding one; any
                        // other type is ignored.
                        if (catOrder instanceof String) {
                            array = new JSONArray((String)catOrder);
                        } else if (catOrder instanceof JSONArray) {
                            array = (JSONArray)catOrder;
                        }
                    }
                    if (array != null) {
                        int maxSize = array.length();
                        for (int i = 0; i < maxSize; ++i) {
                            String catId = array.getString(i);
                            // Ids with the prefix checked here are skipped; the others become ids
                            // under "user/-/" whose label is the raw entry.
                            if (catId.startsWith("feedly."))
                                continue;
                            Category cat = new Category("user/-/" + catId,
                                    catId);
                            categories.add(cat);
                        }
                    }
                    final String subUri = "https://cloud.feedly.com/v3/subscriptions"
                            + "?ck=" + System.currentTimeMillis();
                    request.setUrl(subUri);
                    // Unlike the ordering fetch, a failure here reaches the outer catch and makes
                    // the whole result null.
                    array = new JSONArray(
                            HttpUtil.doRequest(request).getString());
                    sLog.i("fetched ", array.length());
                    int maxSize = array.length();
                    // Both loops walk backwards, but the results go into sets, so their order does
                    // not matter here.
                    for (int i = maxSize - 1; i >= 0; --i) {
                        JSONObject tag = array.getJSONObject(i);
                        JSONArray subCategories = tag
                                .optJSONArray("categories");
                        if (subCategories != null) {
                            int categorySize = subCategories.length();
                            for (int catIndex = categorySize - 1; catIndex >= 0; --catIndex) {
                                JSONObject cat = subCategories
                                        .getJSONObject(catIndex);
                                // Entries missing either a label or an id are skipped.
                                if (cat.has("label") && cat.has("id")) {
                                    Category category = new Category(
                                            cat.getString("id"),
                                            cat.getString("label"));
                                    seenCategories.add(category);
                                    // A category is unseen when the ordering did not list it; the
                                    // comparison is by id.
                                    if (!categories.contains(category)) {
                                        unseenCategories.add(category);
                                    }
                                }

                            }
                        }
                    }
                    // remove categories that aren't part of the subscriptions
                    categories.retainAll(seenCategories);
                    // add any new subscriptions (those that haven't been
                    // reordered)
                    if (!unseenCategories.isEmpty()) {
                        List<Category> unseenCategoryList = new ArrayList<Category>(
                                unseenCategories);
                        // Unordered categories are appended after the ordered ones, sorted by
                        // label with case ignored.
                        Collections.sort(unseenCategoryList,
                                new Comparator<Category>() {
                                    @Override
                                    public int compare(Category cat1,
                                            Category cat2) {
                                        return cat1.fLabel
                                                .compareToIgnoreCase(cat2.fLabel);
                                    }
                                });
                        categories.addAll(unseenCategoryList);
                    }
                }
                // "All" always goes first, with or without a session or an ordering.
                categories.add(0, new Category("user/-/category/global.all",
                        getString(R.string.appwidget_cfg_all)));
            } catch (Exception e) {
                // Any exception, including a JSON parsing error, yields null, which onPostExecute
                // treats as a failure.
                sLog.e("error configuring widget", e);
                categories = null;
            }
            return categories;
        }

        protected void onPostExecute(List<Category> result) {
            if (result == null || result.isEmpty()) {
                // With retry set, a failed or empty result loads once more without retry, so a
                // second failure shows the error. Because "all" is always added, an empty list
                // cannot happen; only null can.
                if (fRetry) {
                    loadSubscriptions(false);
                    return;
                }
                Toast.makeText(FeedlyWidgetConfigure.this,
                        getString(R.string.appwidget_cfg_err_cat),
                        Toast.LENGTH_LONG).show();
                // This runs the overridden finish with fSuccess false, which deletes the widget's
                // stored data.
                FeedlyWidgetConfigure.this.finish();
            } else {
                // A tap on a category reaches the listener set in configureAppWidget.
                setListAdapter(new ArrayAdapter<Category>(
                        FeedlyWidgetConfigure.this,
                        R.layout.appwidget_configure_li, result));
                getListView().setVisibility(View.VISIBLE);
                findViewById(R.id.appwidget_progressBar).setVisibility(
                        View.GONE);
                setTitle(getString(R.string.appwidget_cfg_select_category));
            }
        }
    }

    /**
     * Equality and hash use the id only, so contains, retainAll and the sets match categories by
     * id whatever their labels; toString supplies the text the list adapter shows.
     */
    private class Category {

        public Category(String catId, String catLabel) {
            fId = catId;
            fLabel = catLabel;
        }

        String fId;

        String fLabel;

        @Override
        public String toString() {
            return fLabel;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Category) {
                return fId.equals(((Category)obj).fId);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return fId.hashCode();
        }
    }

    /**
     * Pairs a label, shown by the adapter through toString, with an interval in milliseconds.
     */
    private static class RefreshIntervalOption {

        private final String fLabel;

        private final int fMSec;

        public RefreshIntervalOption(String label, int millisecond) {
            fLabel = label;
            fMSec = millisecond;
        }

        public int millis() {
            return fMSec;
        }

        @Override
        public String toString() {
            return fLabel;
        }
    }

}
