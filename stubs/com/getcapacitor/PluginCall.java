/*
 * Stand-in for Capacitor's bridge (not Capacitor's code): one call from the web layer, with its
 * options, that hands what the plugin resolves back to the caller.
 */
package com.getcapacitor;

import java.util.function.Consumer;

public class PluginCall {
  private final JSObject data;
  private final Consumer<JSObject> caller;

  public PluginCall(JSObject data, Consumer<JSObject> caller) {
    this.data = data;
    this.caller = caller;
  }

  public Long getLong(String name, Long defaultValue) {
    return data.optLong(name, defaultValue);
  }

  public Double getDouble(String name, Double defaultValue) {
    return data.optDouble(name, defaultValue);
  }

  public String getString(String name, String defaultValue) {
    return data.optString(name, defaultValue);
  }

  public void resolve(JSObject result) {
    caller.accept(result);
  }
}
