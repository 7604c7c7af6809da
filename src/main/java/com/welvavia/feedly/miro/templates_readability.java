package com.welvavia.feedly.miro;

/**
 * templates.readability: scripts run in an article's page.
 */
public final class templates_readability {

	public static final templates_readability T = new templates_readability();

	/** shows the page's title and its amount of text in an alert */
	public final String alert() {
		// A page without a body reports 0 characters instead of throwing.
		return "alert(document.title + ': ' + (document.body ? document.body.innerText.length : 0) + ' characters')";
	}
}
