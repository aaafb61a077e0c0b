package com.briteto.stillguard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.time.Duration;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Does Android's part, and the web layer's, for the tests and the example: launches the app from
 * its manifest, calls StillGuardNative by name, answers the permission request, runs the service
 * from the intents the app sends, feeds the accelerometer and moves the clock.
 */
final class AndroidHost {
  static final String PLUGIN = "StillGuardNative";

  final Application app = RuntimeEnvironment.getApplication();
  final Sensor accelerometer = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build();
  final MainActivity activity;
  ServiceController<StillGuardService> service;
  private JSObject result;
  private int startId;

  AndroidHost() {
    sensors().addSensor(accelerometer);
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
  }

  /** Returns what the call resolved, or null while it waits for a permission answer. */
  JSObject call(String method, JSObject options) {
    result = null;
    activity.callPluginMethod(PLUGIN, method, new PluginCall(options, resolved -> result = resolved));
    return result;
  }

  /** Answers the last permission request with "allow" and returns what the waiting call resolved. */
  JSObject allowPermission() {
    PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    int[] grants = new int[request.requestedPermissions.length];
    Arrays.fill(grants, PackageManager.PERMISSION_GRANTED);
    shadowOf(app).grantPermissions(request.requestedPermissions);
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
    return result;
  }

  /** Starts, commands and stops the service as Android does with the intents the app sent. */
  void runServiceIntents() {
    ShadowApplication shadowApp = shadowOf(app);
    for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
      if (service == null) service = Robolectric.buildService(StillGuardService.class, intent).create();
      service.withIntent(intent).startCommand(0, ++startId);
    }
    if (shadowApp.getNextStoppedService() != null && service != null) {
      service.destroy();
      service = null;
    }
  }

  ShadowSensorManager sensors() {
    return shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
  }

  void sense(float x, float y, float z) {
    sensors().sendSensorEventToListeners(
      SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {x, y, z})
        .setTimestamp(System.nanoTime()).build());
  }

  void pass(Duration time) {
    shadowOf(Looper.getMainLooper()).idleFor(time);
  }

  SharedPreferences prefs() {
    return app.getSharedPreferences(StillGuardService.PREFS, Context.MODE_PRIVATE);
  }

  Notification notification(int id) {
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
  }

  String monitorText() {
    Notification monitor = notification(41);
    return monitor == null ? null : String.valueOf(monitor.extras.getCharSequence(Notification.EXTRA_TEXT));
  }

  /** Whether the service opened the alarm page since the last look. */
  boolean alarmPageOpened() {
    boolean opened = false;
    for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
      opened |= started.getComponent() != null && AlarmActivity.class.getName().equals(started.getComponent().getClassName());
    }
    return opened;
  }
}
