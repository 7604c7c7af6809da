/*
 * Inherits all widget provider behavior from FeedlyWidgetProvider unchanged.
 */
package com.welvavia.feedly.widget;

public class FeedlyWidgetProvider_4_1 extends FeedlyWidgetProvider {
}
