package com.welvavia.feedly;

import android.view.animation.Animation;

/**
 * An animation listener that does nothing; subclasses override the calls they need.
 */
public class DefAnimListener implements Animation.AnimationListener {

	/**
	 * Empty bodies let a subclass override only the callbacks it uses.
	 */
	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
