package com.welvavia.feedly.style;

/**
 * The effect a window is shown and hidden with. Pages name the effect in their style JSON
 * ("effectName"), e.g. "fadein", "zoom", "slideup" or "none".
 */
public enum VisibilityAnimationType {
	FADE, ZOOM, SLIDER, SLIDE_UP, SLIDE_DOWN, SLIDE_LEFT, SLIDE_RIGHT, NONE;

	/**
	 * The effect for a page's effect name; null for a null or unknown name.
	 */
	public static VisibilityAnimationType fromName(String name) {
		if (name == null) {
			return null;
		}
		// Matching ignores case: "FadeIn" and "SLIDE_UP" both work.
		String n = name.toLowerCase();
		if ("fade".equals(n) || "fadein".equals(n)) {
			return FADE;
		} else if ("zoom".equals(n)) {
			return ZOOM;
		} else if ("slider".equals(n)) {
			// "slider" is its own effect, separate from the four directional slides.
			return SLIDER;
		} else if ("slideup".equals(n) || "slide_up".equals(n)) {
			return SLIDE_UP;
		} else if ("slidedown".equals(n) || "slide_down".equals(n)) {
			return SLIDE_DOWN;
		} else if ("slideleft".equals(n) || "slide_left".equals(n)) {
			return SLIDE_LEFT;
		} else if ("slideright".equals(n) || "slide_right".equals(n)) {
			return SLIDE_RIGHT;
		} else if ("none".equals(n)) {
			return NONE;
		}
		// Unknown names give null rather than a default effect.
		return null;
	}
}
