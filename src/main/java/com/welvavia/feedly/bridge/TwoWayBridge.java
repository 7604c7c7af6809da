/*
 * Lets the browser call into native code: js2java takes a JS id, a method name and JSON argument
 * text. It resolves the id to the controller or to a cached Command built by reflection, then
 * finds a public method of that name taking Object[]. Execution is always asynchronous, on the
 * inherited handler or on a named Tasker lane chosen by the @Execution annotation. object and
 * onPark are synchronized on the bridge because both touch the command cache.
 */
package com.welvavia.feedly.bridge;

import android.webkit.WebView;

import com.welvavia.feedly.Controller;
import com.welvavia.feedly.FeedlyPreferences;
import com.welvavia.feedly.command.Command;
import com.welvavia.feedly.command.Null;
import com.welvavia.feedly.streets.Tasker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge implementation that enables the browser to invoke native code
 */
public class TwoWayBridge extends Bridge {
  /**
   * The id is appended as is, so id "Share" loads class com.welvavia.feedly.command.Share.
   */
  private static final String COMMAND_PKG = new StringBuilder("com")
      .append(".").append("welvavia").append(".").append("feedly").append(".")
      .append("command").append(".").toString();
  /**
   * Shared zero-length result, returned when argument text cannot be parsed.
   */
  static Object[] EMPTY = new Object[] {};
  /**
   * Command cache keyed by JS id; reached only from synchronized methods.
   */
  private final Map<String, Command> fDispatch = new HashMap<String, Command>(8,
      0.95f);
  private Controller fController;
  private FeedlyPreferences fPrefs;

  public TwoWayBridge(Controller controller, WebView browser) {
    super(browser, controller.getGivenName());
    fController = controller;
    fPrefs = FeedlyPreferences.INSTANCE;
  }
  @Override
  JSONObject getMainJSON() {
    return fController.getMainJson();
  };
  /**
   * Override to add web specific settings and the main json
   */
  @Override
  void userSettings(JSONObject data) {
    fPrefs.push(data, 1);
    if (fController != null) {
      fController.contributeUserSettings(data);
    }
  }

  public synchronized void onPark() {
    // Later lookups rebuild every command by reflection, with fresh state.
    fDispatch.clear();
  }

  @Override
  Object js2java(String id, String name, String args) {
    return invokeNative(object(id), name, args);
  }

  /**
   * Converts the json array into normal java objects array.
   */
  Object[] args(String text) {
    Object[] args = EMPTY;
    try {
      JSONArray array = new JSONArray(text);
      args = new Object[array.length()];
      for (int i = 0; i < args.length; i++) {
        // Elements keep their org.json types, such as JSONObject, JSONArray, String, Number or
        // Boolean.
        args[i] = array.get(i);
      }
    } catch (JSONException e) {
      fLog.e("cannot convert arguments from json array ", text, e);
    }
    return args;
  }

  /**
   * Looks up an object by its JS id. "self" is the controller itself, any
   * other id is matched with a command class of the same name, created on
   * first use and cached
   */
  synchronized Object object(String id) {
    if ("self".equals(id)) {
      return fController;
    }

    Command command = fDispatch.get(id);
    String classname = null;
    if (command == null) {
      // A missing class, a class that is not a Command or one without a public no-arg constructor
      // all fall back to Null(id). That fallback is cached too, so the failure is not retried
      // until onPark.
      try {
        classname = COMMAND_PKG + id;
        Class<?> clazz = Class.forName(classname);
        command = (Command) clazz.newInstance();
      } catch (Throwable t) {
        fLog.w("cannot create: ", id, " because ", t);
        command = new Null(id);
      }
      if (fController != null) {
        command.setMain(fController.getMain());
      }
      command.setSelf(fController);
      fDispatch.put(id, command);
    }
    return command;
  }

  private Object invokeNative(Object object, String name, String args) {
    // invoke this async, on the main thread unless annotated otherwise
    Method method = null;
    int delay = 0; // no delay
    String thread = "main"; // main
    try {
      // Only a public method whose single parameter is Object[] is found; inherited public methods
      // also match.
      method = object.getClass().getMethod(name, Object[].class);
    } catch (Throwable t) {
      fLog.e("cannot find method: ", name, " in object ", object, t);
      return null;
    }
    Execution exec = method.getAnnotation(Execution.class);
    if (exec != null) {
      thread = exec.thread();
      delay = exec.delay();
    }
    Exec e = new Exec(method, object, args);
    if ("main".equals(thread)) {
      if (delay > 0) {
        fHandler.postDelayed(e, delay);
      } else {
        fHandler.post(e);
      }
    } else {
      Tasker tasker = Tasker.getInstance(thread, 1);
      tasker.execute(e);
    }
    // The call has only been scheduled, so no result ever returns to the browser.
    return null;
  }

  class Exec implements Runnable {
    final Method m;
    final Object target;
    Object[] args;
    Object result;
    String argsJson;

    Exec(Method m, Object target, String args) {
      this.m = m;
      this.target = target;
      this.args = null;
      this.argsJson = args;
    }

    public void run() {
      try {
        if (argsJson != null) {
          // Parsing happens on the executing thread; with null argsJson the method receives a null
          // array.
          args = args(argsJson);
        }
        // Wrapping keeps the array as the single Object[] parameter instead of spreading its
        // elements as separate arguments.
        result = m.invoke(target, new Object[] { args });
      } catch (InvocationTargetException e) {
        fLog.e("invocation problem when running \"", m.getName(), "\" ...",
            e.getTargetException());
      } catch (IllegalArgumentException e) {
        fLog.e("argument problem when running \"", m.getName(), "\" ...", e);
      } catch (Throwable t) {
        fLog.e("unexpected problem when running \"", m.getName(), "\" ...", t);
      }
    }

    /**
     * Holds a value only after run has finished, and stays null if invocation failed.
     */
    Object getResult() {
      return result;
    }
  }
}
