/*
 * Exposes start, stop, status and alarmStop to the web layer as StillGuardNative. start writes the
 * settings into the shared "stillguard" preferences and launches StillGuardService, which reads
 * them back. status reports the values the service writes into the same file. On Android 13 and
 * later, start may first ask for notification permission and then finish in notificationsCallback.
 */
package com.briteto.stillguard;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
  name = "StillGuardNative",
  permissions = {
    @Permission(alias = "notifications", strings = {Manifest.permission.POST_NOTIFICATIONS})
  }
)
public class StillGuardPlugin extends Plugin {
  static final int NOTIFICATION_PERMISSION = 7401;

  @PluginMethod
  public void start(PluginCall call) {
    // The default limit of 28800000 ms is 480 minutes. The threshold is how far, in m/s², the
    // acceleration magnitude must move away from gravity before the service treats a reading as
    // motion.
    long limitMs = call.getLong("limitMs", 28800000L);
    double threshold = call.getDouble("threshold", 2.5);
    String label = call.getString("label", "StillGuard is watching");
    String contacts = call.getString("contacts", "");

    // Only API 33 and later need the POST_NOTIFICATIONS runtime grant. Below that, or once it is
    // granted, the service starts at once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      // Capacitor keeps this call and hands it to notificationsCallback after the user answers, so
      // the call's options can still be read there.
      requestPermissionForAlias("notifications", call, "notificationsCallback");
      return;
    }

    launchService(limitMs, threshold, label, contacts);
    JSObject result = new JSObject();
    result.put("started", true);
    call.resolve(result);
  }

  @PermissionCallback
  private void notificationsCallback(PluginCall call) {
    // Runs once the permission dialog is answered, without checking the result, and reads the same
    // options with the same defaults as start.
    launchService(
      call.getLong("limitMs", 28800000L),
      call.getDouble("threshold", 2.5),
      call.getString("label", "StillGuard is watching"),
      call.getString("contacts", "")
    );
    JSObject result = new JSObject();
    result.put("started", true);
    call.resolve(result);
  }

  private void launchService(long limitMs, double threshold, String label, String contacts) {
    // The service reads limitMs and threshold from this file and not from the intent. apply()
    // writes to disk asynchronously, but the in-memory values are visible at once within the same
    // process.
    SharedPreferences prefs = getContext().getSharedPreferences(StillGuardService.PREFS, Context.MODE_PRIVATE);
    prefs.edit()
      .putLong("limitMs", limitMs)
      .putFloat("threshold", (float) threshold)
      .putString("label", label)
      .putString("contacts", contacts)
      .apply();

    Intent intent = new Intent(getContext(), StillGuardService.class);
    intent.setAction(StillGuardService.ACTION_START);
    // From API 26 a service started from the background must use startForegroundService, and the
    // service then calls startForeground in onStartCommand.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      getContext().startForegroundService(intent);
    } else {
      getContext().startService(intent);
    }
  }

  @PluginMethod
  public void stop(PluginCall call) {
    // Stopping the service runs its onDestroy, which clears any alarm and sets "running" to false.
    getContext().stopService(new Intent(getContext(), StillGuardService.class));
    JSObject result = new JSObject();
    result.put("stopped", true);
    call.resolve(result);
  }

  @PluginMethod
  public void status(PluginCall call) {
    SharedPreferences prefs = getContext().getSharedPreferences(StillGuardService.PREFS, Context.MODE_PRIVATE);
    JSObject result = new JSObject();
    // lastMotionAt is in epoch milliseconds and is 0 if the service has never started. steps is
    // the count the service last saved.
    result.put("running", prefs.getBoolean("running", false));
    result.put("lastMotionAt", prefs.getLong("lastMotionAt", 0L));
    result.put("steps", prefs.getInt("steps", 0));
    call.resolve(result);
  }

  @PluginMethod
  public void alarmStop(PluginCall call) {
    StillGuardService.stopAlarm(getContext());
    JSObject result = new JSObject();
    result.put("stopped", true);
    call.resolve(result);
  }
}
