/*
 * An image getter that returns null for every source it is asked for.
 */
package com.welvavia.feedly.streets;

import android.graphics.drawable.Drawable;
import android.text.Html;

public class NullImageFetcher implements Html.ImageGetter {
  @Override
  public Drawable getDrawable(String source) {
    return null;
  }
}
