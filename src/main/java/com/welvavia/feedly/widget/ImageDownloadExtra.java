package com.welvavia.feedly.widget;

import java.io.Serializable;

/**
 * Identifies the widget and entry an image download belongs to.
 */
public class ImageDownloadExtra implements Serializable {

	private int fWidgetId;
	private String fEntryId;

	public int getWidgetId() {
		return fWidgetId;
	}

	public void setWidgetId(int widgetId) {
		fWidgetId = widgetId;
	}

	public String getEntryId() {
		return fEntryId;
	}

	public void setEntryId(String entryId) {
		fEntryId = entryId;
	}

}
