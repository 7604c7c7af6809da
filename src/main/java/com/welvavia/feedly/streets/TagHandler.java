/*
 * Replaces img tags met during HTML parsing with the literal text IMG REMOVED, appending it on
 * every call whatever the opening flag says.
 */
package com.welvavia.feedly.streets;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

public class TagHandler implements Html.TagHandler {
  @Override
  public void handleTag(boolean opening, String tag, Editable output,
      XMLReader xmlReader) {
    if ("img".equalsIgnoreCase(tag)) {
      output.append("IMG REMOVED");
    }
  }

}
