/*
 * Stand-in for Capacitor's bridge (not Capacitor's code). The real bridge runs the web layer in a
 * WebView; this activity only creates each registered plugin and routes a call from the web layer
 * to it by plugin name and method name.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {
  private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
  private final List<Plugin> plugins = new ArrayList<>();
  private final Map<String, Plugin> pluginsByName = new LinkedHashMap<>();

  public void registerPlugin(Class<? extends Plugin> pluginClass) {
    pluginClasses.add(pluginClass);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    for (Class<? extends Plugin> pluginClass : pluginClasses) {
      try {
        Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
        plugin.load(this, plugins.size());
        plugins.add(plugin);
        pluginsByName.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create " + pluginClass.getName(), e);
      }
    }
  }

  /** What the web layer does: calls a @PluginMethod of a registered plugin by their names. */
  public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
    Plugin plugin = pluginsByName.get(pluginName);
    if (plugin == null) throw new IllegalArgumentException("No plugin " + pluginName);
    try {
      Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
      if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
      method.invoke(plugin, call);
    } catch (InvocationTargetException e) {
      throw new RuntimeException(e.getCause());
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("No method " + methodName + " in " + pluginName, e);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode >= 0 && requestCode < plugins.size()) plugins.get(requestCode).permissionAnswered();
  }
}
