package com.welvavia.feedly;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: the feedly_* user settings of res/xml/prefs.xml.
 */
public class Prefs extends PreferenceActivity {

	/**
	 * addPreferencesFromResource is deprecated on PreferenceActivity, which this screen still
	 * uses.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
	}
}
