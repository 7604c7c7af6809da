package com.welvavia.feedly.widget;

/**
 * Represents widget states.
 * @see FeedlyWidgetData
 */
public enum EWidgetState {
   /**
    * Entries are downloading; a downloading view should be shown until
    * entries are loaded.
    */
   ENTRIES_DOWNLOADING,
   /**
    * No account is available for the widget.
    */
   ACCOUNT_MISSING,
   /**
    * An auth token could not be obtained.
    */
   AUTH_TOKEN_FAILURE,
   /**
    * Downloading entries failed.
    */
   DOWNLOAD_FAILURE,
   /**
    * Instructs the widget to load entries into the view.
    */
   DATA_LOADED;
}
