package com.welvavia.feedly.style;

import android.view.View;

/**
 * Told when a window's show, hide or close has completed.
 */
public interface IStyleChangedListener {
	/**
	 * type says which of show, hide or close finished.
	 */
	void onStyleChangeComplete(StyleEventType type, View contentView);
}
