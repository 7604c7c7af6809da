package com.welvavia.feedly;

/**
 * Some constants used around in the app
 */
public interface IConstants 
{
	/**
	 * View type codes; each must stay distinct.
	 */
	public static final int ARTICLE_VIEW = 1;

	public static final int POPUP_VIEW = 2;
	
	public static final int TWITTER_VIEW = 3;
		
	/** result code the main activity returns to finalize a cascading transition back to the entry activity like shortcut */
	public static final int ACTIVITY_DONE = 25;

	/** result code the main activity returns to finalize a cascading transition back to the selector activity */
	public static final int SELECTOR_DONE = 16;

	/** result code for finishing with an error */
	public static final int DONE_WITH_ERROR = 32;
	
	
	/** used to direct a reload on the next resume */
	public static final String RELOAD_ON_REHYDRATE = "relaod.on.rehydrate";
	
	/** our app package prefix */
	public static final String INTENT_PREFIX = "com.welvavia.feedly.";

	/** where our app runs from */
	public static final String INTENT_EXTRA_SOURCE = INTENT_PREFIX + "source";
	/**
	 * All extras share the package prefix, so they do not clash with extras from other apps.
	 */
	public static final String INTENT_EXTRA_FEEDLY_START = INTENT_PREFIX + "feedly_start";
	public static final String INTENT_EXTRA_RELOAD = INTENT_PREFIX + "RELOAD";
	public static final String INTENT_EXTRA_STREAM_ID = INTENT_PREFIX + "stream_id";
	public static final String INTENT_EXTRA_RESOURCE_ID = INTENT_PREFIX + "resource_id";	
	public static final String INTENT_EXTRA_PREFERENCE = INTENT_PREFIX + "preference";	//NOPMD
	
	/** action to launch the app from notification */
	public static final String INTENT_ACTION_SHOW = INTENT_PREFIX + "SHOW";	//NOPMD

	public static final String INTENT_SOURCE_WATCH = "watch";
	public static final String INTENT_SOURCE_SHORTCUT = "shortcut";
	public static final String INTENT_SOURCE_WIDGET = "widget";
	
	public static final String HTML_MIME_TYPE = "text/html";
	
	public static final String HTML_ENCODING = "UTF-8";
	
	public static final String ASSETS_INDEX_ROOT_FILE = "/android_asset/www";
	
	public static final String ASSETS_INDEX_ROOT = "file://" + ASSETS_INDEX_ROOT_FILE + "/index.html";
	
	public static final String ASSETS_JSON_ROOT = "file:///android_asset/json/";
	
	/**
	 * Points at a local HTTP server on port 8011, which must be running for this root to load.
	 */
	public static final String HTTP_ASSETS_INDEX_ROOT = "http://localhost:8011/assets/www/index.html";
	
	/**
	 * Shared empty array; returned instead of null where no strings are present.
	 */
	public static final String[] EMPTY_STRING_LIST = new String[]{};	//NOPMD
}
