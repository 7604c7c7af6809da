/*
 * A single callback that takes an AppWidgetManager and a RemoteViews tree to publish.
 */
package com.welvavia.feedly.widget;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

public interface IRemoteViewPublisher {

	public void publish(AppWidgetManager mgr, RemoteViews views);

}
