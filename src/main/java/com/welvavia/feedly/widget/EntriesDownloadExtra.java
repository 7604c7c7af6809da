package com.welvavia.feedly.widget;

import java.io.Serializable;

/**
 * Serializable payload for an entries download: the target widget id, the previous last-refresh
 * time, and whether the widget should auto transition afterwards.
 */
public class EntriesDownloadExtra implements Serializable {

    private int fWidgetId;

    private long fPrevLastRefreshed;

    private boolean fAutoTransition = false;

    /**
     * @return the widgetId
     */
    public int getWidgetId() {
        return fWidgetId;
    }

    /**
     * @param widgetId the widgetId to set
     */
    public void setWidgetId(int widgetId) {
        fWidgetId = widgetId;
    }

    /**
     * @return the prevLastRefreshed
     */
    public long getPrevLastRefreshed() {
        return fPrevLastRefreshed;
    }

    /**
     * @param prevLastRefreshed the prevLastRefreshed to set
     */
    public void setPrevLastRefreshed(long prevLastRefreshed) {
        fPrevLastRefreshed = prevLastRefreshed;
    }

    /**
     * @return the autoTransition
     */
    public boolean getAutoTransition() {
        return fAutoTransition;
    }

    /**
     * @param autoTransition the autoTransition to set
     */
    public void setAutoTransition(boolean autoTransition) {
        fAutoTransition = autoTransition;
    }
}
