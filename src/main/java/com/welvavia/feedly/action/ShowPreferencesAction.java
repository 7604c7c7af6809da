package com.welvavia.feedly.action;

import android.content.Intent;

import com.welvavia.feedly.Main;
import com.welvavia.feedly.Prefs;
import com.welvavia.feedly.R;

/**
 * Opens the preferences screen with request code 1, which comes back through onActivityResult.
 */
public class ShowPreferencesAction extends Action {
	public static final int REQUEST_CODE = 1;

	@Override
	public void run(Main main) {
		main.startActivityForResult(new Intent(main, Prefs.class), REQUEST_CODE);
		// Must follow startActivityForResult, since it sets the animation of the transition just
		// started.
		main.overridePendingTransition(R.anim.from_bottom, R.anim.empty);
	}
}
