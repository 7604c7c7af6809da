/*
 * Holds fixed JSON event messages, each naming its event in a "type" field and built once, when
 * the interface is first initialized. Each constant is one shared, mutable JSONObject, so a caller
 * that adds fields to it changes it for every later user.
 */
package com.welvavia.feedly.bridge;

import com.welvavia.feedly.utils.Json;

import org.json.JSONObject;

public interface Events {
  
  JSONObject WM_GESTURE_START = Json.parse("{\"type\": \"wmstartgesture\"}");
  JSONObject WM_GESTURE_END = Json.parse("{\"type\": \"wmendgesture\"}");
  JSONObject ON_EVENT_SHOWN = Json.parse("{ type:\"visibility\", visible: \"visible\" }");
  JSONObject ON_EVENT_HIDDEN = Json.parse("{ type:\"visibility\", visible: \"hidden\" }");
  JSONObject ON_EVENT_WMBEFOREHIDE = Json.parse("{ type:\"wmbeforehide\"}");
  JSONObject ON_EVENT_WMSHOW = Json.parse("{ type:\"wmshow\"}");
  JSONObject ON_EVENT_WMHIDE = Json.parse("{ type:\"wmhide\"}");
  JSONObject ON_EVENT_HIGHLIGHT = Json.parse("{ type:\"highlight\"}");
  /**
   * Both volume constants share the "navigate" type and differ only in their direction field.
   */
  JSONObject ON_VOLUME_UP = Json.parse("{ type: \"navigate\", direction: \"up\" }");
  JSONObject ON_VOLUME_DOWN = Json.parse("{ type: \"navigate\", direction: \"down\" }");
  JSONObject MEMORY_WARNING = Json.parse("{type:\"memoryWarning\"}");
  JSONObject DEHYDRATE = Json.parse("{type:\"dehydrate\"}");
  JSONObject PARK = Json.parse("{type: \"park\"}");
  JSONObject FACEBOOK_OPEN = Json.parse("{type: \"facebook\", session: \"open\"}");
}
