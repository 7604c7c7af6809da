package com.welvavia.feedly.bridge;

import org.json.JSONObject;

/**
 * Contract for a bridge between the native implementation running in the VM
 * and/or NDK and the managed DOM running in a Browser implementation
 */
public interface IBridge {
  // execute some javascript on the browser side
  void exec(String funcString);

  // execute some function on the browser
  void exec(String functionName, Object args);

  // sync execution
  Object eval(String funcString);

  // notify browser of some events
  void onevent(JSONObject evt);

  // notify the app itself of an internal event
  void onappevent(JSONObject evt);

  // will prepare a browser for working. Called before the app initially
  // calls back into the browser
  void setupBridge();
}
