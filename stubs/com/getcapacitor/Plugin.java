/*
 * Stand-in for Capacitor's bridge (not Capacitor's code): the base of a plugin. It gives the
 * plugin its activity as context and carries a permission request to the activity, keeping the
 * call until the answer comes back to the named @PermissionCallback method.
 */
package com.getcapacitor;

import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Plugin {
  private BridgeActivity bridge;
  private int requestCode;
  private PluginCall savedCall;
  private String savedCallbackName;

  void load(BridgeActivity bridge, int requestCode) {
    this.bridge = bridge;
    this.requestCode = requestCode;
  }

  public Context getContext() {
    return bridge;
  }

  public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
    for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
      if (permission.alias().equals(alias)) {
        savedCall = call;
        savedCallbackName = callbackName;
        bridge.requestPermissions(permission.strings(), requestCode);
        return;
      }
    }
    throw new IllegalArgumentException("No permission alias " + alias);
  }

  void permissionAnswered() {
    PluginCall call = savedCall;
    savedCall = null;
    if (call == null) return;
    try {
      Method callback = getClass().getDeclaredMethod(savedCallbackName, PluginCall.class);
      callback.setAccessible(true);
      callback.invoke(this, call);
    } catch (InvocationTargetException e) {
      throw new RuntimeException(e.getCause());
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
